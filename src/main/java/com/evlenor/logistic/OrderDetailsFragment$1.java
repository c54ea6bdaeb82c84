package com.evlenor.logistic;

import com.evlenor.logistic.compoundcontrols.DelayCompound;

/**
 * Hides the delay form with GONE (8), so it stops taking layout space.
 */
class OrderDetailsFragment$1 implements DelayCompound.OnCanceledListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$1(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    public void onCanceled() {
        this.this$0.mDelayCompound.setVisibility(8);
    }
}
