/*
 * Turns the server's order DTOs into OrderModel objects, splits them into a processing list and a
 * completed list, and keeps totals for completed orders in a caller-supplied ProfileModel. setData
 * rebuilds everything and notifies all three listeners. changeOrderState, cancelOrder and
 * calculateRemainingTime then change the processing list in place, by index, and notify only some
 * listeners. These indexes refer to processingOrders, as returned by getOrderIndexByNumber.
 * mProfileModel must be assigned before setData, or before a state change that delivers an order,
 * because calculateCompleted writes to it without a null check.
 */
package com.evlenor.logistic;

import android.util.Log;

import com.evlenor.logistic.dtos.InvoiceInfoDto;
import com.evlenor.logistic.dtos.OrderDto;
import com.evlenor.logistic.dtos.TakePlaceDto;
import com.evlenor.logistic.models.InvoiceInfo;
import com.evlenor.logistic.models.OrderItemModel;
import com.evlenor.logistic.models.OrderModel;
import com.evlenor.logistic.models.ProfileModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;

public class Workflow {
    /**
     * Each slot holds at most one listener; a setter replaces the previous one and null stops
     * notifications for that slot. setData notifies all three, changeOrderState only profile and
     * details on delivery, cancelOrder data and details, and calculateRemainingTime only data.
     */
    private OnDataChangedListener mOnDataChangedListener;
    private OnDataChangedListener mOnProfileDataChangedListener;
    private OnDataChangedListener mOnOrderDetailsDataChangedListener;
    /**
     * It is public and never assigned in this class, so the owner must set it before
     * calculateCompleted runs.
     */
    public ProfileModel mProfileModel;

    /*
        Observable objects
    */
    public ArrayList<OrderModel> processingOrders = new ArrayList<>();
    /**
     * The lists are public and the getters return them directly, so callers and this class see
     * each other's changes.
     */
    public ArrayList<OrderModel> completedOrders = new ArrayList<>();
    public ArrayList<OrderModel> awaitingConfirmationOrders = new ArrayList<>();

    /**
     * Callback interface for when the order data has changed
     */
    public interface OnDataChangedListener extends EventListener {
        public void onDataChanged();
    }

    /**
     * Each DTO yields one OrderModel. An order whose state is neither processing nor delivered is
     * built but added to no list. Every DTO must have at least one take place, since only index 0
     * is read.
     */
    public void setData(OrderDto[] model) {
        processingOrders.clear();
        completedOrders.clear();
        awaitingConfirmationOrders.clear();

        for (int i = 0; i < model.length; i++) {
            OrderModel order = new OrderModel();

            OrderDto orderModel = model[i];
            TakePlaceDto takePlace = model[i].getTakePlaces()[0]; // Get first take place.

            order.setNumber(Integer.toString(orderModel.getOrderId()));
            order.setOrderCode(orderModel.getOrderCode());

            order.setDisplayOrderId(String.valueOf(orderModel.getDisplayOrderId()));

            // Order state.
            order.setState(OrderState.convertFromServerState(takePlace.getStatus()));

            // Cash on delivery.
            order.setPrice(BigDecimal.valueOf(orderModel.getCourier_delivery_get_paid()));

            // Delays.
            order.delay1 = orderModel.getTakeDelay();
            order.delay2 = orderModel.getDeliveryDelay();

            // Times go through DeserializeDate, so an unparsable string leaves the current time
            // and a remaining time of about 0 minutes.
            order.deliveryTime1 = Utilities.DeserializeDate(orderModel.getTakeTime());
            order.deliveryTime2 = Utilities.DeserializeDate(orderModel.getDeliveryTime());

            order.timeLeft1 = Utilities.GetRemainingTime(order.deliveryTime1);
            order.timeLeft2 = Utilities.GetRemainingTime(order.deliveryTime2);

            // Restaurant name.
            order.destinationName1 = takePlace.getName();
            order.destinationName2 = orderModel.getDeliveryPlace().getFirstName() + " " + orderModel.getDeliveryPlace().getLastName();

            // Restaurant address.
            order.address1 = (takePlace.getNeighbourhood() != null ? takePlace.getNeighbourhood() : "") + " " + (takePlace.getStreet() != null ? takePlace.getStreet() : "") + " " + (takePlace.getStreetNumber() != null ? takePlace.getStreetNumber() : "");
            order.address2 = orderModel.getDeliveryPlace().getAddress();
            order.deliveryPhone = orderModel.getDeliveryPlace().getPhone();
            order.setRestaurantPhone(takePlace.getManagerPhone() != null ? takePlace.getManagerPhone() : "");

            // Total amount.
            order.price = BigDecimal.valueOf(orderModel.getCourier_delivery_get_paid());
            order.deliveryPrice = BigDecimal.valueOf(orderModel.getDeliveryPrice());
            // restaurantTotal starts from the packing price, and each item's subtotal is added
            // below; packing 1.50 plus items of 10.00 and 4.25 gives 15.75.
            order.restaurantTotal = BigDecimal.valueOf(takePlace.getPackingPrice());
            order.packingPrice = BigDecimal.valueOf(takePlace.getPackingPrice());
            order.totalDiscount = BigDecimal.valueOf(takePlace.getTotalDiscount());

            // Other params
            order.comment = orderModel.getComment();
            order.addressComment = orderModel.getDeliveryPlace().getAddressComment();
            order.paymentMethod = orderModel.getPaymentMethod();
            order.setPaymentMethodString(orderModel.getPaymentMethodStr());
            order.needBigChange = orderModel.isNeedBigChange();
            order.requireInvoice = orderModel.isRequireInvoice();

            order.latitude1 = takePlace.getLat();
            order.longitude1 = takePlace.getLng();
            order.latitude2 = orderModel.getDeliveryPlace().getLat();
            order.longitude2 = orderModel.getDeliveryPlace().getLng();
            order.setReceiptType(orderModel.getReceiptType());
            order.setCourierPlacePay(orderModel.getCourier_place_pay());
            order.setCourierPlaceReceipt(orderModel.getCourier_place_receipt());
            order.setCourierDeliveryGetPaid(orderModel.getCourier_delivery_get_paid());
            order.setCourierDeliveryReceipt(orderModel.getCourier_delivery_receipt());
            order.setVip(orderModel.getDeliveryPlace().is_vip());
            order.setProblematic(orderModel.getDeliveryPlace().is_problematic());
            order.setHas_options(false);
            order.setFoodValue(takePlace.getSubtotal());
            order.setDeliveryTimeStatus(orderModel.getStatus_delivery_time());

            InvoiceInfoDto invoiceInfoDto = orderModel.getInvoiceInfo();

            if (invoiceInfoDto != null) {
                InvoiceInfo invoiceInfo = new InvoiceInfo(invoiceInfoDto.companyName, invoiceInfoDto.companyCity,
                        invoiceInfoDto.companyAddress, invoiceInfoDto.companyMol, invoiceInfoDto.companyEik);
                order.setInvoiceInfo(invoiceInfo);
            }

            // Generate items.
            for (int j = 0; j < takePlace.getItems().length; j++) {
                OrderItemModel itemModel = new OrderItemModel();

                itemModel.name = takePlace.getItems()[j].getItemName();
                itemModel.quantity = BigDecimal.valueOf(takePlace.getItems()[j].getQuantity());
                itemModel.total = BigDecimal.valueOf(takePlace.getItems()[j].getSubtotal());
                order.restaurantTotal = order.restaurantTotal.add(itemModel.total);

                // The unit price is derived from the line total and rounded half up to two places,
                // so a total of 10 with quantity 3 gives 3.33; a zero quantity makes divide throw
                // ArithmeticException.
                itemModel.price = itemModel.total.divide(itemModel.quantity, 2, RoundingMode.HALF_UP);
                itemModel.options = takePlace.getItems()[j].getOptions();

                String itemComment = takePlace.getItems()[j].getComment();
                itemModel.setComment(itemComment != null ? itemComment : "");

                order.items.add(itemModel);

                // One item with any option is enough to flag the whole order.
                if (takePlace.getItems()[j].getOptions().length > 0)
                    order.setHas_options(true);
            }

            // Inserting at the front puts later DTOs first, but the sort below reorders both lists
            // by OrderModel's natural ordering.
            if (OrderState.isProcessingOrder(order.getState()))
                processingOrders.add(0, order);
            else if (OrderState.isDeliveredOrder(order.getState()))
                completedOrders.add(0, order);
        }

        Collections.sort(processingOrders);
        Collections.sort(completedOrders);

        // Totals are computed after sorting and before the listeners fire, so profile listeners
        // read current figures.
        calculateCompleted();

        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onDataChanged();
        }

        if (mOnProfileDataChangedListener != null) {
            mOnProfileDataChangedListener.onDataChanged();
        }

        if (mOnOrderDetailsDataChangedListener != null) {
            mOnOrderDetailsDataChangedListener.onDataChanged();
        }
    }

    /**
     * Sums, over completed orders, what is collected on delivery minus what is paid at the take
     * place, each rounded half up to two places (25.00 collected and 18.50 paid adds 6.50). It
     * also sums the delivery prices, parsed back from their string form, and sets the completed
     * count to the list size.
     */
    private void calculateCompleted() {
        BigDecimal total = BigDecimal.ZERO;
        for (OrderModel model : completedOrders) {
            BigDecimal totalPrice = BigDecimal.valueOf(model.getCourierDeliveryGetPaid() - model.getCourierPlacePay()).setScale(2, BigDecimal.ROUND_HALF_UP);
            total = total.add(totalPrice);
        }

        BigDecimal total_delivery_cost = BigDecimal.ZERO;
        for (OrderModel model : completedOrders) {
            total_delivery_cost = total_delivery_cost.add(BigDecimal.valueOf(Double.valueOf(model.getDeliveryPriceAsString())));
        }

        mProfileModel.setTotalMoney(total);
        mProfileModel.setTotalDeliveryMoney(total_delivery_cost);
        mProfileModel.setNumberCompletedOrders(completedOrders.size());
    }

    /*
        Getters
    */

    public ArrayList<OrderModel> getProcessingOrders() {
        return processingOrders;
    }

    public ArrayList<OrderModel> getCompletedOrders() {
        return completedOrders;
    }

    public ArrayList<OrderModel> getAwaitingConfirmationOrders() {
        return awaitingConfirmationOrders;
    }

    /*
        Other methods
    */

    public ProfileModel getProfile() {
        return mProfileModel;
    }

    /**
     * Matches null to null as well as equal strings; the returned index points into
     * processingOrders and is what confirmOrder, changeOrderState and cancelOrder expect.
     */
    public int getOrderIndexByNumber(String orderNumber) {
        for (int i = 0; i < processingOrders.size(); i++) {
            String number = processingOrders.get(i).getNumber();
            if (number == orderNumber || (number != null && number.equals(orderNumber)))
                return i;
        }

        // A miss returns -1, so callers can tell it from a match at the first position.
        return -1;
    }

    // Get an order by its number.
    public OrderModel getOrderByNumber(String orderNumber) {
        // Uses the same matching as getOrderIndexByNumber, but returns the model itself or null.
        for (int i = 0; i < processingOrders.size(); i++) {
            OrderModel model = processingOrders.get(i);
            String number = model.getNumber();
            if (number == orderNumber || (number != null && number.equals(orderNumber)))
                return model;
        }

        return null;
    }

    // Confirms order and set it's next state
    public void confirmOrder(int index) {
        OrderModel order = processingOrders.get(index);
        order.setNextState();
    }

    /**
     * Only the upper bound is checked, so a negative index still throws from get.
     */
    public void changeOrderState(int index) {
        if (processingOrders == null || index >= processingOrders.size())
            return;

        OrderModel order = processingOrders.get(index);
        order.setNextState();

        // Reaching DELIVERED moves the order to the front of completedOrders. The count is
        // incremented first, but calculateCompleted then sets it to completedOrders.size(), and
        // that value is what remains. The data listener is not notified here.
        if (order.getState() == OrderState.DELIVERED) {
            processingOrders.remove(order);
            completedOrders.add(0, order);

            int number = mProfileModel.getNumberCompletedOrders();
            number++;

            mProfileModel.setNumberCompletedOrders(number);

            calculateCompleted();

            if (mOnProfileDataChangedListener != null) {
                mOnProfileDataChangedListener.onDataChanged();
            }

            if (mOnOrderDetailsDataChangedListener != null) {
                mOnOrderDetailsDataChangedListener.onDataChanged();
            }
        }
    }

    /**
     * remove(int) removes by position. An index out of range is caught and only logged, and the
     * listeners are notified only when the removal succeeds.
     */
    public void cancelOrder(int orderIndex) {
        try {
            processingOrders.remove(orderIndex);

            if (mOnDataChangedListener != null) {
                mOnDataChangedListener.onDataChanged();
            }

            if (mOnOrderDetailsDataChangedListener != null) {
                mOnOrderDetailsDataChangedListener.onDataChanged();
            }
        } catch (Exception e) {
            Log.d("Cancel order", e.getMessage());
        }
    }

    /**
     * Refreshes the minutes left only for processing orders, from the times parsed in setData, and
     * notifies only the data listener.
     */
    public void calculateRemainingTime() {
        for (int i = 0; i < processingOrders.size(); i++) {
            OrderModel order = processingOrders.get(i);
            order.timeLeft1 = Utilities.GetRemainingTime(order.deliveryTime1);
            order.timeLeft2 = Utilities.GetRemainingTime(order.deliveryTime2);
        }

        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onDataChanged();
        }
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        mOnDataChangedListener = listener;
    }

    public void setOnProfileDataChangedListener(OnDataChangedListener listener) {
        mOnProfileDataChangedListener = listener;
    }

    public void setOnOrderDetailsDataChangedListener(OnDataChangedListener listener) {
        mOnOrderDetailsDataChangedListener = listener;
    }
}
