package com.evlenor.logistic;

import android.view.MotionEvent;
import android.view.View;

class OrderDetailsFragment$10 implements View.OnTouchListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$10(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Sends every touch to the shared gesture detector, so swipes move between orders.
     */
    public boolean onTouch(View view, MotionEvent event) {
        return this.this$0.mGestureDetector.onTouchEvent(event);
    }
}
