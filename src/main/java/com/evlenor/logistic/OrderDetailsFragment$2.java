package com.evlenor.logistic;

import com.evlenor.logistic.compoundcontrols.DelayCompound;

class OrderDetailsFragment$2 implements DelayCompound.OnPostDelayListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$2(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * The delay type is read from the compound when the delay is posted, not when the form opens.
     */
    public void onPostDelay(int minutes, String comment) {
        this.this$0.postDelay(minutes, this.this$0.mDelayCompound.getDelayType(), comment);
    }
}
