/*
 * Holds one delivery order as it moves through the courier's workflow. The fields ending in 1 and
 * 2 form two matching sets of coordinates, delay, delivery time, time left, name and address.
 * Amounts shown to the user are BigDecimal, while the courier pay and receipt figures are plain
 * doubles. The state starts at RECEIVED and only moves forward through setNextState, which asks
 * OrderState for the next value. DELIVERED together with a positive courierDeliveryReceipt decides
 * whether a fiscal receipt is printed. Orders sort by deliveryTime1, so that field must be set on
 * every order before sorting.
 */
package com.evlenor.logistic.models;

import com.evlenor.logistic.OrderState;
import com.evlenor.logistic.Utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The natural ordering is by first delivery time only, so two orders due at the same moment
 * compare as equal even when every other field differs.
 */
public class OrderModel implements Comparable<OrderModel> {

    public double latitude1;
    public double longitude1;
    public double latitude2;
    public double longitude2;
    public int delay1;
    public int delay2;
    public GregorianCalendar deliveryTime1;
    public GregorianCalendar deliveryTime2;
    public int timeLeft1;
    public int timeLeft2;
    /**
     * Both constructors leave this at RECEIVED, so a new order never starts in a later state
     * unless setState is called.
     */
    private OrderState state = OrderState.RECEIVED;
    public String destinationName1;
    public String destinationName2;
    public String address1;
    public String address2;
    public boolean requireInvoice;
    public String comment;
    public String addressComment;
    public String paymentMethod;
    public String deliveryPhone;
    public boolean has_options;
    private String number;
    public BigDecimal price;
    public BigDecimal restaurantTotal;
    public BigDecimal totalDiscount;
    public BigDecimal packingPrice;
    public BigDecimal deliveryPrice;
    public boolean needBigChange;
    /**
     * Both constructors create this list, so it starts empty rather than null; being public,
     * callers can still replace it.
     */
    public ArrayList<OrderItemModel> items;
    private String restaurantPhone;
    private InvoiceInfo invoiceInfo;
    private String paymentMethodString;
    private String displayOrderId;
    private String orderCode;
    private boolean isVip;
    private boolean isProblematic;
    /**
     * These courier figures are doubles rather than BigDecimal, so any sums built from them carry
     * binary rounding.
     */
    private double courierPlacePay;
    private double courierPlaceReceipt;
    private double courierDeliveryGetPaid;
    private double courierDeliveryReceipt;
    private int receiptType;
    /**
     * Starts null, which isOrderDeliveryTypeSpecificDate treats as not a specific-date order.
     */
    private String deliveryTimeStatus;
    private double foodValue;

    private static final String DELIVERY_STATUS_SPECIFIC_DATE = "specific_date";
    private static final String DELIVERY_STATUS_ASAP = "asap";

    /**
     * The number, price and every BigDecimal amount stay null here, so the string getters that
     * call toString on an amount throw until it is set.
     */
    public OrderModel() {
        items = new ArrayList<>();
    }

    public OrderModel(final String number, final BigDecimal price) {
        this.number = number;
        this.price = price;
        items = new ArrayList<>();
    }

    public boolean get_has_options() { return has_options; }

    public void setHas_options(boolean has_options) { this.has_options = has_options; }

    /**
     * The check reads courierDeliveryReceipt and not deliveryPrice, so an order with a delivery
     * price but a zero or negative receipt figure returns false.
     */
    public boolean hasDeliveryPrice() {
        return courierDeliveryReceipt > 0;
    }

    /**
     * Both conditions must hold: a DELIVERED order whose courierDeliveryReceipt is 0 prints
     * nothing.
     */
    public boolean shouldPrintFiscalReceipt() {
        return this.state == OrderState.DELIVERED && hasDeliveryPrice();
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public boolean getNeedBigChange() {
        return needBigChange;
    }

    public void setNeedBigChange(final boolean needBigChange) {
        this.needBigChange = needBigChange;
    }

    public boolean getRequireInvoice() {
        return requireInvoice;
    }

    public void setRequireInvoice(final boolean requireInvoice) {
        this.requireInvoice = requireInvoice;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public String getAddressComment() {
        return addressComment;
    }

    public void setAddressComment(final String addressComment) {
        this.addressComment = addressComment;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(final String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public OrderState getState() {
        return this.state;
    }

    public void setState(final OrderState state) {
        this.state = state;
    }


    /**
     * The transition rules live in OrderState.getNextState; this method only stores whatever that
     * returns.
     */
    public void setNextState() {
        this.state = OrderState.getNextState(this.state);
    }

    /**
     * String.valueOf on a null price yields the text "null" instead of throwing, unlike the
     * delivery, packing and discount getters below.
     */
    public String getPriceString() {
        return String.valueOf(price);
    }
    public BigDecimal getPrice() {
        return price;
    }

    public String getPriceForHeaderAsString() {
        return String.valueOf(price);
    }

    public void setPrice(final BigDecimal price) {
        this.price = price;
    }

    /**
     * Throws NullPointerException when deliveryPrice was never set.
     */
    public String getDeliveryPriceAsString() { return deliveryPrice.toString(); }
    /**
     * Divides by 1.2 and keeps two decimals, rounding half up: 12.00 gives 10.00, and 10.00 gives
     * 8.333…, which becomes 8.33.
     */
    public String getDeliveryPriceWithoutDdsAsString() {
        return deliveryPrice.divide(BigDecimal.valueOf(1.2), 2, RoundingMode.HALF_UP).toString();
    }

    /**
     * Subtracts the rounded quotient from the full price, so the two strings always add back to
     * deliveryPrice: 10.00 gives 10.00 minus 8.33, which is 1.67.
     */
    public String getDeliveryPriceDdsAsString() {
        BigDecimal dwd = deliveryPrice.divide(BigDecimal.valueOf(1.2), 2, RoundingMode.HALF_UP);
        BigDecimal dds = deliveryPrice.subtract(dwd);
        return dds.toString();
    }

    public String getPackagePriceAsString() { return packingPrice.toString(); }

    public String getTotalDiscountPriceAsString() { return totalDiscount.toString(); }
    public BigDecimal getdDeliveryPrice() { return deliveryPrice; }

    public void setDeliveryPrice(final BigDecimal deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    /**
     * Each delay is rendered as its plain decimal integer, so an unset delay shows as "0".
     */
    public String getDelay1() {
        return Integer.toString(delay1);
    }
    public String getDelay2() {
        return Integer.toString(delay2);
    }
    public String getTimeLeft1AsString() { return Integer.toString(timeLeft1); }
    public int getTimeLeft1() { return timeLeft1; }
    public String getTimeLeft2AsString() { return Integer.toString(timeLeft2); }
    public int getTimeLeft2() { return timeLeft2; }
    /**
     * The hour and minute formatting is left to Utilities.GetHoursMinutes.
     */
    public String getDeliveryTime1() { return Utilities.GetHoursMinutes(deliveryTime1); }
    public String getDeliveryTime2() { return Utilities.GetHoursMinutes(deliveryTime2); }
    public String getAddress1() { return address1; }
    public String getAddress2() { return address2;
    }

    public void setDestinationName1(final String destinationName) {
        this.destinationName1 = destinationName;
    }

    public String getDestinationName1() { return destinationName1; }

    public void setDestinationName2(final String destinationName) {
        this.destinationName2 = destinationName;
    }
    public String getDestinationName2() { return destinationName2; }

    /**
     * Uses the same DELIVERED test that shouldPrintFiscalReceipt starts with.
     */
    public boolean isCompleted() { return state == OrderState.DELIVERED; }

    public String getRestaurantPhone() {
        return restaurantPhone;
    }

    public void setRestaurantPhone(final String phone) {
        this.restaurantPhone = phone;
    }

    public InvoiceInfo getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(InvoiceInfo invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public String getPaymentMethodString() {
        return paymentMethodString;
    }

    public void setPaymentMethodString(String paymentMethodString) {
        this.paymentMethodString = paymentMethodString;
    }


    public String getDisplayOrderId() {
        return displayOrderId;
    }

    public void setDisplayOrderId(String displayOrderId) {
        this.displayOrderId = displayOrderId;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public boolean isProblematic() {
        return isProblematic;
    }

    public void setProblematic(boolean problematic) {
        isProblematic = problematic;
    }

    public double getCourierPlacePay() {
        return courierPlacePay;
    }

    public void setCourierPlacePay(double courierPlacePay) {
        this.courierPlacePay = courierPlacePay;
    }

    public double getCourierPlaceReceipt() {
        return courierPlaceReceipt;
    }

    public void setCourierPlaceReceipt(double courierPlaceReceipt) {
        this.courierPlaceReceipt = courierPlaceReceipt;
    }

    public double getCourierDeliveryGetPaid() {
        return courierDeliveryGetPaid;
    }

    public void setCourierDeliveryGetPaid(double courierDeliveryGetPaid) {
        this.courierDeliveryGetPaid = courierDeliveryGetPaid;
    }

    public double getCourierDeliveryReceipt() {
        return courierDeliveryReceipt;
    }

    public void setCourierDeliveryReceipt(double courierDeliveryReceipt) {
        this.courierDeliveryReceipt = courierDeliveryReceipt;
    }

    public int getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(int receiptType) {this.receiptType = receiptType; }

    public double getFoodValue() {
        return foodValue;
    }

    public void setFoodValue(double foodValue) {
        this.foodValue = foodValue;
    }

    public void setDeliveryTimeStatus(final String deliveryTimeStatus) {
        this.deliveryTimeStatus = deliveryTimeStatus;
    }

    /**
     * Null or empty means false; otherwise the match ignores case, so "SPECIFIC_DATE" counts while
     * "asap" does not.
     */
    public boolean isOrderDeliveryTypeSpecificDate() {
        return (deliveryTimeStatus == null || deliveryTimeStatus.isEmpty()) ? false : deliveryTimeStatus.equalsIgnoreCase(DELIVERY_STATUS_SPECIFIC_DATE);
    }

    @Override
    public int compareTo(final OrderModel orderModel) {
        // Calendar.compareTo compares the instants in milliseconds, so an order due at 10:00 sorts
        // before one due at 11:30. It throws if either deliveryTime1 is null.
        return deliveryTime1.compareTo(orderModel.deliveryTime1);
    }
}
