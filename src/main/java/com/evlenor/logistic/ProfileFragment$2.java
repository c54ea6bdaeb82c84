package com.evlenor.logistic;

import android.view.View;
import android.widget.AdapterView;

import com.evlenor.logistic.models.OrderModel;

class ProfileFragment$2 implements AdapterView.OnItemClickListener {
    final ProfileFragment this$0;

    ProfileFragment$2(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Tapping a completed order prints it. The item is read from the current adapter, which is
     * replaced on each change.
     */
    public void onItemClick(AdapterView<?> adapterView, View parentView, int position, long id) {
        this.this$0.callPrint((OrderModel) this.this$0.mOrdersAdapter.getItem(position));
    }
}
