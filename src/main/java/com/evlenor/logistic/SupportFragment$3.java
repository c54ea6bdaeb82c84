package com.evlenor.logistic;

import android.view.View;

import io.intercom.android.sdk.Intercom;

class SupportFragment$3 implements View.OnClickListener {
    final SupportFragment this$0;

    SupportFragment$3(SupportFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Any exception from the Intercom messenger is swallowed, so the tap then does nothing.
     */
    public void onClick(View v) {
        try {
            Intercom.client().displayMessenger();
        } catch (Exception e) {
        }
    }
}
