package com.evlenor.logistic;

import android.view.View;

class SupportFragment$1 implements View.OnClickListener {
    final SupportFragment this$0;
    final String val$supervisorNumber;

    SupportFragment$1(SupportFragment this$0, String str) {
        this.this$0 = this$0;
        this.val$supervisorNumber = str;
    }

    /**
     * The number is fixed when the listener is created. Later branch changes do not update it.
     */
    public void onClick(View v) {
        this.this$0.callPhoneNumber(this.val$supervisorNumber);
    }
}
