package com.evlenor.logistic;

import android.view.View;

import java.util.Arrays;

class OrderDetailsFragment$3 implements View.OnClickListener {
    final OrderDetailsFragment this$0;

    OrderDetailsFragment$3(OrderDetailsFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Refills the spinner with pickup reasons on every click, before the delay container is shown.
     */
    public void onClick(View v) {
        this.this$0.mDelayCompound.initSpinner(Arrays.asList(this.this$0.getResources().getStringArray(R.array.pickup_delay_reasons)));
        this.this$0.showTakeDelayContainer();
    }
}
