package com.evlenor.logistic;

import android.util.Log;

import com.evlenor.logistic.adapters.OrdersAdapter;

class ProfileFragment$1 implements Workflow.OnDataChangedListener {
    final ProfileFragment this$0;

    ProfileFragment$1(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onDataChanged() {
        // Skips the update when the fragment is detached. Each change builds a new adapter over
        // the completed orders.
        if (this.this$0.getActivity() != null && this.this$0.isAdded()) {
            this.this$0.mViewHolder.updateView(this.this$0.mWorkflow.getProfile());
            Log.i("rofile fragment", "data changed handler");
            this.this$0.mOrdersAdapter = new OrdersAdapter(this.this$0.getActivity(), R.layout.list_item_order, this.this$0.mWorkflow.getCompletedOrders());
            this.this$0.mListView.setAdapter(this.this$0.mOrdersAdapter);
        }
    }
}
