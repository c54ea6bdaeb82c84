package com.evlenor.logistic;

import android.view.View;
import android.widget.AdapterView;

import com.evlenor.logistic.models.OrderModel;

class OrdersFragment$2 implements AdapterView.OnItemClickListener {
    final OrdersFragment this$0;

    OrdersFragment$2(OrdersFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Passes the order number, not the position. Clicks are dropped while no listener is set.
     */
    public void onItemClick(AdapterView<?> adapterView, View parentView, int position, long id) {
        if (this.this$0.mOnOrderSelectedListener != null) {
            this.this$0.mOnOrderSelectedListener.onOrderSelected(((OrderModel) this.this$0.mOrdersAdapter.getItem(position)).getNumber());
        }
    }
}
