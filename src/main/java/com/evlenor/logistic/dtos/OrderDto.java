/*
 * Carries one delivery order as plain data: the drop-off place, an array of pickup places,
 * optional invoice details, money amounts, timing strings and delays, and payment and status
 * flags. Most fields have a getter and setter that only read or assign the field, and a few have
 * getters alone. Nothing here computes or checks a value.
 */
package com.evlenor.logistic.dtos;

public class OrderDto {
    private DeliveryPlaceDto deliveryPlace;
    /**
     * Pickup places are held as an array, and its getter and setter pass the same array reference,
     * so changing an element through either side changes this order.
     */
    private TakePlaceDto[] takePlaces;
    /**
     * Invoice details sit next to requireInvoice, but the class does not tie the two together, so
     * either can be set without the other.
     */
    private InvoiceInfoDto invoiceInfo;
    /**
     * The four money values are stored separately as doubles, and no total is derived from them
     * here.
     */
    private double amount;
    private double deliveryPrice;
    private double surcharge;
    private double donation;
    /**
     * Times are kept as strings exactly as set, with no parsing or format check, while the two
     * delays are separate ints.
     */
    private String takeTime;
    private String deliveryTime;
    private String comment;
    /**
     * paymentMethod and paymentMethodStr are independent strings, so setting one leaves the other
     * unchanged.
     */
    private String paymentMethod;
    private String paymentMethodStr;
    private int receiptType;
    private boolean needBigChange;
    private boolean requireInvoice;
    /**
     * orderId, displayOrderId and orderCode are three separate identifiers, and none is derived
     * from another.
     */
    private int orderId;
    private int displayOrderId;
    private String orderCode;
    private int takeDelay;
    private int deliveryDelay;
    private String status_delivery_time;
    private boolean has_options;
    private  double courier_place_pay;
    private double courier_place_receipt;
    private double courier_delivery_get_paid;
    private double courier_delivery_receipt;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getDisplayOrderId() {
        return displayOrderId;
    }

    public void setDisplayOrderId(int displayOrderId) {
        this.displayOrderId = displayOrderId;
    }

    public String getOrderCode() {

        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public DeliveryPlaceDto getDeliveryPlace() {
        return deliveryPlace;
    }

    public void setDeliveryPlace(DeliveryPlaceDto deliveryPlace) {
        this.deliveryPlace = deliveryPlace;
    }

    public TakePlaceDto[] getTakePlaces() {
        return takePlaces;
    }

    public void setTakePlaces(TakePlaceDto[] takePlaces) {
        this.takePlaces = takePlaces;
    }

    public InvoiceInfoDto getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(InvoiceInfoDto invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDeliveryPrice() {
        return deliveryPrice;
    }

    public void setDeliveryPrice(double deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }

    public double getDonation() {
        return donation;
    }

    public void setDonation(double donation) {
        this.donation = donation;
    }

    public String getTakeTime() {
        return takeTime;
    }

    public void setTakeTime(String takeTime) {
        this.takeTime = takeTime;
    }

    public int getTakeDelay() {
        return takeDelay;
    }

    public void setTakeDelay(int takeDelay) {
        this.takeDelay = takeDelay;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public int getDeliveryDelay() {
        return deliveryDelay;
    }

    public void setDeliveryDelay(int deliveryDelay) {
        this.deliveryDelay = deliveryDelay;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentMethodStr() {
        return paymentMethodStr;
    }

    public void setPaymentMethodStr(String paymentMethodStr) {
        this.paymentMethodStr = paymentMethodStr;
    }

    public boolean isNeedBigChange() {
        return needBigChange;
    }

    public void setNeedBigChange(boolean needBigChange) {
        this.needBigChange = needBigChange;
    }

    public boolean isRequireInvoice() {
        return requireInvoice;
    }

    public void setRequireInvoice(boolean requireInvoice) {
        this.requireInvoice = requireInvoice;
    }

    /**
     * The getter keeps the field's underscore in its name, isHas_options, so callers must use that
     * exact spelling.
     */
    public boolean isHas_options() {
        return has_options;
    }

    public void setHas_options(boolean has_options) {
        this.has_options = has_options;
    }

    /**
     * The courier_* amounts, receiptType and status_delivery_time have getters but no setters, so
     * through this class they keep their defaults (0.0, 0 or null) unless their fields are written
     * directly.
     */
    public double getCourier_place_pay(){return this.courier_place_pay;}

    public double getCourier_place_receipt() {
        return  this.courier_place_receipt;
    }

    public double getCourier_delivery_get_paid(){return this.courier_delivery_get_paid;}

    public double getCourier_delivery_receipt() {
        return  this.courier_delivery_receipt;
    }

    public int getReceiptType() { return this.receiptType; }

    public String getStatus_delivery_time() {
        return status_delivery_time;
    }
}
