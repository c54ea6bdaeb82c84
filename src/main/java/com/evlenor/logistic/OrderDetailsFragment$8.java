package com.evlenor.logistic;

import com.evlenor.logistic.compoundcontrols.OrderStatusCompound;

class OrderDetailsFragment$8 implements OrderStatusCompound.OnNextListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$8(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Passes -1 to changeStatusToNext; that method decides what the value means.
     */
    public void onNext() {
        this.this$0.changeStatusToNext(-1);
    }
}
