package com.evlenor.logistic;

class OrdersFragment$1 implements Workflow.OnDataChangedListener {
    final OrdersFragment this$0;

    OrdersFragment$1(OrdersFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Redraws the list whenever the workflow reports a change to its data.
     */
    public void onDataChanged() {
        this.this$0.mOrdersAdapter.notifyDataSetChanged();
    }
}
