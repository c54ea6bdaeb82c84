package com.evlenor.logistic;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evlenor.logistic.adapters.OrdersAdapter;

/**
 * Lists the processing orders. A tap passes the order number to the host.
 */
public class OrdersFragment extends Fragment {
    OrdersAdapter mOrdersAdapter;
    OnOrderSelectedListener mOnOrderSelectedListener;

    public interface OnOrderSelectedListener {
        void onOrderSelected(String orderNumber);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOnOrderSelectedListener = (OnOrderSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);
        Workflow workflow = LogisticApp.getInstance().getWorkflow();
        mOrdersAdapter = new OrdersAdapter(getActivity(), R.layout.list_item_order, workflow.getProcessingOrders());
        ListView listView = (ListView) view.findViewById(R.id.ordersList);
        listView.setAdapter(mOrdersAdapter);
        listView.setOnItemClickListener(new OrdersFragment$2(this));
        view.findViewById(R.id.printOrdersButton).setOnClickListener(new OrdersFragment$3(this));
        workflow.setOnDataChangedListener(new OrdersFragment$1(this));
        return view;
    }
}
