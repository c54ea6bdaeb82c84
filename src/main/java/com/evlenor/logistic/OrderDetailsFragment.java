/*
 * Shows one order of the Workflow's processing list and sends the driver's actions on it to the
 * backend. onCreateView wires the delay form, the status bar, the buttons and the swipe gestures
 * to small listener classes, each of which calls back into the fragment. showCurrentOrder redraws
 * from the Workflow whenever its data changes or the user moves to another order. Backend calls go
 * through sendOrderCall, whose success step changes the Workflow or reloads orders only while the
 * fragment is still added. The Workflow listener set in onCreateView is cleared again in
 * onDestroyView.
 */
package com.evlenor.logistic;

import android.app.Fragment;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlenor.logistic.compoundcontrols.DelayCompound;
import com.evlenor.logistic.compoundcontrols.OrderDetailsTabsSectionCompound;
import com.evlenor.logistic.compoundcontrols.OrderStatusCompound;
import com.evlenor.logistic.models.OrderModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One processing order: its status, delays and details, with swipes and buttons to the previous
 * and next order.
 */
public class OrderDetailsFragment extends Fragment {
    /**
     * Argument key for the number of the order to show first.
     */
    static final String ARG_NUMBER = "number";
    DelayCompound mDelayCompound;
    GestureDetector mGestureDetector;
    private OrderStatusCompound mOrderStatusCompound;
    private OrderDetailsTabsSectionCompound mTabsSection;
    private Workflow mWorkflow;
    private OrderModel mOrder;
    /**
     * Position of the shown order in the processing list. When that order leaves the list,
     * showCurrentOrder shows the order now at this position, or the last one.
     */
    private int mIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        mDelayCompound = (DelayCompound) view.findViewById(R.id.delayCompound);
        mOrderStatusCompound = (OrderStatusCompound) view.findViewById(R.id.orderStatusCompound);
        mTabsSection = (OrderDetailsTabsSectionCompound) view.findViewById(R.id.orderDetailsTabs);
        mDelayCompound.setOnCanceledListener(new DelayCanceledListener(this));
        mDelayCompound.setOnPostDelayListener(new PostDelayListener(this));
        view.findViewById(R.id.pickupDelayButton).setOnClickListener(new PickupDelayClickListener(this));
        view.findViewById(R.id.deliveryDelayButton).setOnClickListener(new DeliveryDelayClickListener(this));
        view.findViewById(R.id.previousOrderButton).setOnClickListener(new PreviousOrderClickListener(this));
        view.findViewById(R.id.nextOrderButton).setOnClickListener(new NextOrderClickListener(this));
        mOrderStatusCompound.setOnCanceledListener(new StatusCanceledListener(this));
        mOrderStatusCompound.setOnNextListener(new NextStatusListener(this));
        // The root view and the tab contents feed this one detector, so a swipe over any of them
        // moves between orders.
        mGestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener(this));
        view.setOnTouchListener(new SwipeTouchListener(this));
        // The tab contents take the touches first: they show them to the detector and keep scrolling.
        View.OnTouchListener swipes = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return false;
            }
        };
        for (int id : new int[] {R.id.tab1Content, R.id.tab2Content, R.id.tab3Content}) {
            view.findViewById(id).setOnTouchListener(swipes);
        }
        mWorkflow = LogisticApp.getInstance().getWorkflow();
        // Redraws on every Workflow change until onDestroyView removes the listener.
        mWorkflow.setOnOrderDetailsDataChangedListener(new Workflow.OnDataChangedListener() {
            public void onDataChanged() {
                showCurrentOrder();
            }
        });
        // Only the number is passed. The order is looked up in the Workflow, and showCurrentOrder
        // looks it up again on each redraw so it shows the Workflow's current data.
        mOrder = mWorkflow.getOrderByNumber(getArguments().getString(ARG_NUMBER));
        showCurrentOrder();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Keeps the Workflow from redrawing this fragment after its views are gone.
        mWorkflow.setOnOrderDetailsDataChangedListener(null);
        super.onDestroyView();
    }

    /**
     * Shows the order on screen as the Workflow now holds it; one that left the processing list
     * gives its place to the order after it, and with none left the list comes back.
     */
    private void showCurrentOrder() {
        ArrayList<OrderModel> orders = mWorkflow.getProcessingOrders();
        // The order is looked up again by number, since the Workflow may have replaced or dropped
        // it since the last redraw.
        OrderModel order = mOrder != null ? mWorkflow.getOrderByNumber(mOrder.getNumber()) : null;
        if (order == null && !orders.isEmpty()) {
            // Example: mIndex is 2 and the shown order left a list of three, leaving two.
            // Math.min(2, 1) picks the order at index 1.
            order = orders.get(Math.min(mIndex, orders.size() - 1));
        }
        if (order == null) {
            // With no order left to show, the fragment leaves the back stack and the previous
            // screen returns.
            getFragmentManager().popBackStack();
            return;
        }
        mOrder = order;
        mIndex = orders.indexOf(order);
        // Every redraw, including one caused by moving to another order, closes an open delay
        // form.
        mDelayCompound.setVisibility(View.GONE);
        mOrderStatusCompound.updateView(order.getState(), OrderState.getNextState(order.getState()));
        mTabsSection.setData(order, this);
    }

    void showPreviousOrder() {
        showOrderAt(mIndex - 1);
    }

    void showNextOrder() {
        showOrderAt(mIndex + 1);
    }

    private void showOrderAt(int index) {
        // An index out of range does nothing, so "previous" on the first order or "next" on the
        // last one leaves the screen as it is.
        if (index >= 0 && index < mWorkflow.getProcessingOrders().size()) {
            mOrder = mWorkflow.getProcessingOrders().get(index);
            showCurrentOrder();
        }
    }

    void showTakeDelayContainer() {
        // PostDelayListener reads this type back when the form is posted.
        mDelayCompound.setDelayType("takeDelay");
        mDelayCompound.setVisibility(View.VISIBLE);
    }

    void postDelay(int minutes, String delayType, String comment) {
        Map<String, String> params = new HashMap<>();
        params.put("minutes", String.valueOf(minutes));
        params.put("type", delayType);
        params.put("reason", comment);
        // After the backend accepts, all orders are reloaded through the host, which must be a
        // MainActivity for this cast.
        sendOrderCall(mOrder, "order/delay", params, new Runnable() {
            public void run() {
                mDelayCompound.setVisibility(View.GONE);
                ((MainActivity) getActivity()).getAllOrders();
            }
        });
    }

    void cancelClicked() {
        // The index is taken at click time, so moving to another order before the reply does not
        // change which entry the Workflow cancels.
        final int index = mIndex;
        Map<String, String> params = new HashMap<>();
        params.put("status", OrderState.SERVER_CANCELLED_BY_DRIVER);
        sendOrderCall(mOrder, "order/status", params, new Runnable() {
            public void run() {
                mWorkflow.cancelOrder(index);
            }
        });
    }

    /**
     * Moves an order to its next state on the backend, then locally. -1 means the order on screen.
     */
    void changeStatusToNext(int orderIndex) {
        // -1 picks mIndex, the order on screen. Any other value must be a valid index into the
        // processing list.
        final int index = orderIndex < 0 ? mIndex : orderIndex;
        final OrderModel order = mWorkflow.getProcessingOrders().get(index);
        Map<String, String> params = new HashMap<>();
        // Sends the server's name for the state that follows the order's current one.
        params.put("status", OrderState.convertToServerState(OrderState.getNextState(order.getState())));
        sendOrderCall(order, "order/status", params, new Runnable() {
            public void run() {
                // The local state moves on only after the backend accepted the change.
                mWorkflow.changeOrderState(index);
                // A delivered order is handled by the Workflow's listener.
                if (OrderState.isProcessingOrder(order.getState())) {
                    showCurrentOrder();
                }
            }
        });
    }

    private void sendOrderCall(OrderModel order, String path, Map<String, String> params, final Runnable onSuccess) {
        // Adds orderId into the caller's map, so every call names its order.
        params.put("orderId", order.getNumber());
        LogisticApp.getInstance().send(Request.Method.POST, path, params, new Response.Listener<String>() {
            public void onResponse(String response) {
                // The reply can arrive after the fragment was removed, when getActivity would give
                // null. In that case nothing runs.
                if (isAdded()) {
                    onSuccess.run();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    // Shows the HTTP status code when the server answered. Otherwise it shows the
                    // error itself, for example on a timeout with no response.
                    Toast.makeText(getActivity(), getString(R.string.order_call_failed, String.valueOf(error.networkResponse != null ? error.networkResponse.statusCode : error)), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Hides the delay form with GONE, so it stops taking layout space.
     */
    static class DelayCanceledListener implements DelayCompound.OnCanceledListener {
        final OrderDetailsFragment fragment;

        DelayCanceledListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public void onCanceled() {
            this.fragment.mDelayCompound.setVisibility(View.GONE);
        }
    }

    static class PostDelayListener implements DelayCompound.OnPostDelayListener {
        final OrderDetailsFragment fragment;

        PostDelayListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public void onPostDelay(int minutes, String comment) {
            // The type is whatever the button that opened the form set: "takeDelay" or
            // "deliverDelay".
            this.fragment.postDelay(minutes, this.fragment.mDelayCompound.getDelayType(), comment);
        }
    }

    static class PickupDelayClickListener implements View.OnClickListener {
        final OrderDetailsFragment fragment;

        PickupDelayClickListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            // Fills the spinner with pickup reasons. showTakeDelayContainer then sets the type to
            // "takeDelay".
            this.fragment.mDelayCompound.initSpinner(Arrays.asList(this.fragment.getResources().getStringArray(R.array.pickup_delay_reasons)));
            this.fragment.showTakeDelayContainer();
        }
    }

    static class DeliveryDelayClickListener implements View.OnClickListener {
        final OrderDetailsFragment fragment;

        DeliveryDelayClickListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Refills the spinner with delivery reasons and sets the type before showing the form, so a
         * posted delay reports "deliverDelay".
         */
        public void onClick(View v) {
            this.fragment.mDelayCompound.initSpinner(Arrays.asList(this.fragment.getResources().getStringArray(R.array.deliver_delay_reasons)));
            this.fragment.mDelayCompound.setDelayType("deliverDelay");
            this.fragment.mDelayCompound.setVisibility(View.VISIBLE);
        }
    }

    static class PreviousOrderClickListener implements View.OnClickListener {
        final OrderDetailsFragment fragment;

        PreviousOrderClickListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            this.fragment.showPreviousOrder();
        }
    }

    static class NextOrderClickListener implements View.OnClickListener {
        final OrderDetailsFragment fragment;

        NextOrderClickListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View v) {
            this.fragment.showNextOrder();
        }
    }

    static class StatusCanceledListener implements OrderStatusCompound.OnCanceledListener {
        final OrderDetailsFragment fragment;

        StatusCanceledListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public void onCanceled() {
            this.fragment.cancelClicked();
        }
    }

    static class NextStatusListener implements OrderStatusCompound.OnNextListener {
        final OrderDetailsFragment fragment;

        NextStatusListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public void onNext() {
            // -1 selects the order on screen.
            this.fragment.changeStatusToNext(-1);
        }
    }

    static class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        final OrderDetailsFragment fragment;

        SwipeGestureListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Returning true on the down event makes the detector follow the gesture. Without it,
         * onFling is never called.
         */
        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Example: a fling from x 300 to x 250 gives 50 > 20 and shows the previous order. A
            // horizontal move of 20 pixels or less does nothing.
            if (event1.getX() - event2.getX() > 20.0f) {
                this.fragment.showPreviousOrder();
            } else if (event2.getX() - event1.getX() > 20.0f) {
                this.fragment.showNextOrder();
            }
            // Returns the base result, so the fling is not reported as consumed.
            return super.onFling(event1, event2, velocityX, velocityY);
        }
    }

    static class SwipeTouchListener implements View.OnTouchListener {
        final OrderDetailsFragment fragment;

        SwipeTouchListener(OrderDetailsFragment fragment) {
            this.fragment = fragment;
        }

        public boolean onTouch(View view, MotionEvent event) {
            // Because the detector returns true on the down event, the root view receives the rest
            // of the gesture.
            return this.fragment.mGestureDetector.onTouchEvent(event);
        }
    }
}
