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
import java.util.HashMap;
import java.util.Map;

/**
 * One processing order: its status, delays and details, with swipes and buttons to the previous
 * and next order.
 */
public class OrderDetailsFragment extends Fragment {
    static final String ARG_NUMBER = "number";
    DelayCompound mDelayCompound;
    GestureDetector mGestureDetector;
    private OrderStatusCompound mOrderStatusCompound;
    private OrderDetailsTabsSectionCompound mTabsSection;
    private Workflow mWorkflow;
    private OrderModel mOrder;
    private int mIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        mDelayCompound = (DelayCompound) view.findViewById(R.id.delayCompound);
        mOrderStatusCompound = (OrderStatusCompound) view.findViewById(R.id.orderStatusCompound);
        mTabsSection = (OrderDetailsTabsSectionCompound) view.findViewById(R.id.orderDetailsTabs);
        mDelayCompound.setOnCanceledListener(new OrderDetailsFragment$1(this));
        mDelayCompound.setOnPostDelayListener(new OrderDetailsFragment$2(this));
        view.findViewById(R.id.pickupDelayButton).setOnClickListener(new OrderDetailsFragment$3(this));
        view.findViewById(R.id.deliveryDelayButton).setOnClickListener(new OrderDetailsFragment$4(this));
        view.findViewById(R.id.previousOrderButton).setOnClickListener(new OrderDetailsFragment$5(this));
        view.findViewById(R.id.nextOrderButton).setOnClickListener(new OrderDetailsFragment$6(this));
        mOrderStatusCompound.setOnCanceledListener(new OrderDetailsFragment$7(this));
        mOrderStatusCompound.setOnNextListener(new OrderDetailsFragment$8(this));
        mGestureDetector = new GestureDetector(getActivity(), new OrderDetailsFragment$9(this));
        view.setOnTouchListener(new OrderDetailsFragment$10(this));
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
        mWorkflow.setOnDataChangedListener3(new Workflow.OnDataChangedListener() {
            public void onDataChanged() {
                showCurrentOrder();
            }
        });
        mOrder = mWorkflow.getOrderByNumber(getArguments().getString(ARG_NUMBER));
        showCurrentOrder();
        return view;
    }

    @Override
    public void onDestroyView() {
        mWorkflow.setOnDataChangedListener3(null);
        super.onDestroyView();
    }

    /**
     * Shows the order on screen as the Workflow now holds it; one that left the processing list
     * gives its place to the order after it, and with none left the list comes back.
     */
    private void showCurrentOrder() {
        ArrayList<OrderModel> orders = mWorkflow.getProcessingOrders();
        OrderModel order = mOrder != null ? mWorkflow.getOrderByNumber(mOrder.getNumber()) : null;
        if (order == null && !orders.isEmpty()) {
            order = orders.get(Math.min(mIndex, orders.size() - 1));
        }
        if (order == null) {
            getFragmentManager().popBackStack();
            return;
        }
        mOrder = order;
        mIndex = orders.indexOf(order);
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
        if (index >= 0 && index < mWorkflow.getProcessingOrders().size()) {
            mOrder = mWorkflow.getProcessingOrders().get(index);
            showCurrentOrder();
        }
    }

    void showTakeDelayContainer() {
        mDelayCompound.setDelayType("takeDelay");
        mDelayCompound.setVisibility(View.VISIBLE);
    }

    void postDelay(int minutes, String delayType, String comment) {
        Map<String, String> params = new HashMap<>();
        params.put("minutes", String.valueOf(minutes));
        params.put("type", delayType);
        params.put("reason", comment);
        sendOrderCall(mOrder, "order/delay", params, new Runnable() {
            public void run() {
                mDelayCompound.setVisibility(View.GONE);
                ((MainActivity) getActivity()).getAllOrders();
            }
        });
    }

    void cancelClicked() {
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
        final int index = orderIndex < 0 ? mIndex : orderIndex;
        final OrderModel order = mWorkflow.getProcessingOrders().get(index);
        Map<String, String> params = new HashMap<>();
        params.put("status", OrderState.convertToServerState(OrderState.getNextState(order.getState())));
        sendOrderCall(order, "order/status", params, new Runnable() {
            public void run() {
                mWorkflow.changeOrderState(index);
                // A delivered order is handled by the Workflow's listener.
                if (OrderState.isProcessingOrder(order.getState())) {
                    showCurrentOrder();
                }
            }
        });
    }

    private void sendOrderCall(OrderModel order, String path, Map<String, String> params, final Runnable onSuccess) {
        params.put("orderId", order.getNumber());
        LogisticApp.getInstance().send(Request.Method.POST, path, params, new Response.Listener<String>() {
            public void onResponse(String response) {
                if (isAdded()) {
                    onSuccess.run();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.order_call_failed, String.valueOf(error.networkResponse != null ? error.networkResponse.statusCode : error)), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
