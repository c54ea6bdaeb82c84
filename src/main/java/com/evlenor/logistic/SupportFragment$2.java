package com.evlenor.logistic;

import android.view.View;

class SupportFragment$2 implements View.OnClickListener {
    final SupportFragment this$0;
    final String val$callcenterNumber;

    SupportFragment$2(SupportFragment this$0, String str) {
        this.this$0 = this$0;
        this.val$callcenterNumber = str;
    }

    /**
     * The number is fixed when the listener is created. Later branch changes do not update it.
     */
    public void onClick(View v) {
        this.this$0.callPhoneNumber(this.val$callcenterNumber);
    }
}
