package com.evlenor.logistic;

import android.view.View;

import java.util.Arrays;

class OrderDetailsFragment$4 implements View.OnClickListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$4(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Refills the spinner with delivery reasons and sets the type before showing the form (VISIBLE
     * is 0), so a posted delay reports "deliverDelay".
     */
    public void onClick(View v) {
        this.this$0.mDelayCompound.initSpinner(Arrays.asList(this.this$0.getResources().getStringArray(R.array.deliver_delay_reasons)));
        this.this$0.mDelayCompound.setDelayType("deliverDelay");
        this.this$0.mDelayCompound.setVisibility(0);
    }
}
