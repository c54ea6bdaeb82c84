/*
 * Shows the Workflow's processing orders in a list, whose adapter is redrawn when the Workflow
 * reports a change. A tap hands the tapped order's number to the host activity, which must
 * implement OnOrderSelectedListener. The print button has MainActivity fetch the orders and then
 * print them.
 */
package com.evlenor.logistic;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlenor.logistic.adapters.OrdersAdapter;

/**
 * Lists the processing orders. A tap passes the order number to the host.
 */
public class OrdersFragment extends Fragment {
    /**
     * Built anew with each view, over the Workflow's processing orders.
     */
    OrdersAdapter mOrdersAdapter;
    OnOrderSelectedListener mOnOrderSelectedListener;

    public interface OnOrderSelectedListener {
        void onOrderSelected(String orderNumber);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host does not implement
        // OnOrderSelectedListener, so a wrong host fails at attach time.
        mOnOrderSelectedListener = (OnOrderSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);
        Workflow workflow = LogisticApp.getInstance().getWorkflow();
        mOrdersAdapter = new OrdersAdapter(getActivity(), R.layout.list_item_order, workflow.getProcessingOrders());
        ListView listView = (ListView) view.findViewById(R.id.ordersList);
        listView.setAdapter(mOrdersAdapter);
        listView.setOnItemClickListener(new OrderClickListener(this));
        view.findViewById(R.id.printOrdersButton).setOnClickListener(new PrintOrdersClickListener(this));
        // Registered on each view creation, so the listener reaches the adapter of the current
        // view.
        workflow.setOnDataChangedListener(new OrdersChangedListener(this));
        return view;
    }

    static class OrdersChangedListener implements Workflow.OnDataChangedListener {
        final OrdersFragment fragment;

        OrdersChangedListener(OrdersFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Redraws the list whenever the workflow reports a change to its data.
         */
        public void onDataChanged() {
            this.fragment.mOrdersAdapter.notifyDataSetChanged();
        }
    }

    static class OrderClickListener implements AdapterView.OnItemClickListener {
        final OrdersFragment fragment;

        OrderClickListener(OrdersFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Passes the order number, not the position. Clicks are dropped while no listener is set.
         */
        public void onItemClick(AdapterView<?> adapterView, View parentView, int position, long id) {
            // The listener is set in onAttach; before that a tap is ignored.
            if (this.fragment.mOnOrderSelectedListener != null) {
                // Example: a tap at position 2 reads the third item of the adapter and passes its
                // getNumber(), which the details screen looks up by number.
                this.fragment.mOnOrderSelectedListener.onOrderSelected(this.fragment.mOrdersAdapter.getItem(position).getNumber());
            }
        }
    }

    /**
     * The call order matters: getAllOrders sets mFetching first, so printNonFiscalReceipt waits
     * and prints the fresh list; in the other order it would print the old data at once.
     */
    static class PrintOrdersClickListener implements View.OnClickListener {
        final OrdersFragment fragment;

        PrintOrdersClickListener(OrdersFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Fetches all orders, then prints a non-fiscal receipt. The host activity must be
         * MainActivity.
         */
        public void onClick(View v) {
            ((MainActivity) this.fragment.getActivity()).getAllOrders();
            ((MainActivity) this.fragment.getActivity()).printNonFiscalReceipt();
        }
    }
}
