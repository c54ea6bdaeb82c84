package com.evlenor.logistic;

import android.view.GestureDetector;
import android.view.MotionEvent;

class OrderDetailsFragment$9 extends GestureDetector.SimpleOnGestureListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$9(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * onDown must return true, or the detector drops the gesture and onFling is never called.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // Only horizontal travel over 20 pixels picks a direction; velocity and vertical movement
        // are ignored.
        if (event1.getX() - event2.getX() > 20.0f) {
            this.this$0.showPreviousOrder();
        } else if (event2.getX() - event1.getX() > 20.0f) {
            this.this$0.showNextOrder();
        }
        return super.onFling(event1, event2, velocityX, velocityY);
    }
}
