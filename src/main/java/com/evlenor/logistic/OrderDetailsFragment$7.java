package com.evlenor.logistic;

import com.evlenor.logistic.compoundcontrols.OrderStatusCompound;

class OrderDetailsFragment$7 implements OrderStatusCompound.OnCanceledListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$7(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Cancel here goes to the fragment's cancelClicked; it does not just hide the control.
     */
    public void onCanceled() {
        this.this$0.cancelClicked();
    }
}
