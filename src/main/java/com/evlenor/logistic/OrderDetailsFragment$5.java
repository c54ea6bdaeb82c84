package com.evlenor.logistic;

import android.view.View;

class OrderDetailsFragment$5 implements View.OnClickListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$5(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Same action as a right-to-left fling of more than 20 pixels.
     */
    public void onClick(View v) {
        this.this$0.showPreviousOrder();
    }
}
