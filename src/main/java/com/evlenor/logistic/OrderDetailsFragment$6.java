package com.evlenor.logistic;

import android.view.View;

class OrderDetailsFragment$6 implements View.OnClickListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$6(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Same action as a left-to-right fling of more than 20 pixels.
     */
    public void onClick(View v) {
        this.this$0.showNextOrder();
    }
}
