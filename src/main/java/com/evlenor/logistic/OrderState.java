/*
 * Maps order status strings from the server to the app's local order states and back, and answers
 * questions about a state: whether it still needs confirmation or is in progress, which state
 * follows it, and which color to draw it with. Each constant carries a string resource id for its
 * display label. The two conversions are not exact inverses, because RECEIVED and OTHER both go
 * out as "Unknown".
 */
package com.evlenor.logistic;

import android.graphics.Color;

public enum OrderState {
    RECEIVED(R.string.received),
    CONFIRMED(R.string.confirmed),
    TAKEN(R.string.taken),
    DELIVERED(R.string.deliverd),
    CANCELED(R.string.cenceled),
    OTHER(R.string.other);
    
    public static final String SERVER_CANCELLED_BY_DRIVER = "cancelled_by_driver";
    /**
     * Android string resource id for the state's label, boxed once in the constructor.
     */
    private Integer value;

    private OrderState(int valueRes) {
        this.value = Integer.valueOf(valueRes);
    }

    public Integer getValue() {
        return this.value;
    }

    /**
     * Only exact, case-sensitive matches count; null or any unmatched string, such as "Picked_Up",
     * falls through to OTHER.
     */
    public static OrderState convertFromServerState(String orderState) {
        if (orderState != null) {
            if (orderState.equals("waiting_for_approval_by_driver")) {
                return RECEIVED;
            }
            if (orderState.equals("approved_by_place_and_driver")) {
                return CONFIRMED;
            }
            if (orderState.equals("picked_up")) {
                return TAKEN;
            }
            if (orderState.equals("delivered")) {
                return DELIVERED;
            }
            if (orderState.equals(SERVER_CANCELLED_BY_DRIVER)) {
                return CANCELED;
            }
        }
        return OTHER;
    }

    public static String convertToServerState(OrderState localState) {
        String serverState;
        // Switching on a null state throws NullPointerException before any case is tried.
        switch (localState) {
            case CONFIRMED:
                serverState = "approved_by_place_and_driver";
                break;
            case TAKEN:
                serverState = "picked_up";
                break;
            case DELIVERED:
                serverState = "delivered";
                break;
            case CANCELED:
                serverState = SERVER_CANCELLED_BY_DRIVER;
                break;
            default:
                serverState = "Unknown";
                break;
        }
        return serverState;
    }

    public static boolean isAwaitingConfirmationOrder(OrderState state) {
        return state == RECEIVED;
    }

    public static boolean isProcessingOrder(OrderState state) {
        return state == RECEIVED || state == CONFIRMED || state == TAKEN;
    }

    public static boolean isDeliveredOrder(OrderState state) {
        return state == DELIVERED;
    }

    /**
     * Steps through RECEIVED, CONFIRMED, TAKEN, DELIVERED in that order; DELIVERED, CANCELED and
     * OTHER all wrap back to RECEIVED.
     */
    public static OrderState getNextState(OrderState currentState) {
        switch (currentState) {
            case RECEIVED:
                return CONFIRMED;
            case CONFIRMED:
                return TAKEN;
            case TAKEN:
                return DELIVERED;
            default:
                return RECEIVED;
        }
    }

    /**
     * A time difference of zero or below turns CONFIRMED or TAKEN pure red, so takeTimeDiff 0
     * gives red while 5 gives (17,168,171). Delivered orders shown from progress use (17,168,171)
     * only for cash on delivery; a null or any other payment method gives (252,177,80). CANCELED
     * and OTHER are transparent.
     */
    public static int getColorForState(OrderState orderState, int takeTimeDiff, int deliverTimeDiff, boolean fromProgress, String paymentMethod) {
        switch (orderState) {
            case RECEIVED:
                return Color.rgb(74, 191, 98);
            case CONFIRMED:
                return takeTimeDiff <= 0 ? Color.rgb(255, 0, 0) : Color.rgb(17, 168, 171);
            case TAKEN:
                return deliverTimeDiff <= 0 ? Color.rgb(255, 0, 0) : Color.rgb(252, 177, 80);
            case DELIVERED:
                if (fromProgress) {
                    return (paymentMethod == null || !paymentMethod.equals("cash_on_delivery")) ? Color.rgb(252, 177, 80) : Color.rgb(17, 168, 171);
                }
                return Color.rgb(17, 168, 171);
            default:
                return Color.TRANSPARENT;
        }
    }
}
