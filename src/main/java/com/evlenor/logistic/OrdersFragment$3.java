package com.evlenor.logistic;

import android.view.View;

class OrdersFragment$3 implements View.OnClickListener {
    final OrdersFragment this$0;

    OrdersFragment$3(OrdersFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Fetches all orders, then prints a non-fiscal receipt. The host activity must be
     * MainActivity.
     */
    public void onClick(View v) {
        ((MainActivity) this.this$0.getActivity()).getAllOrders();
        ((MainActivity) this.this$0.getActivity()).printNonFiscalReceipt();
    }
}
