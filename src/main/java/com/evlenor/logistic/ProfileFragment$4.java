package com.evlenor.logistic;

import android.view.View;

class ProfileFragment$4 implements View.OnClickListener {
    final ProfileFragment this$0;

    ProfileFragment$4(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * The refresh button hands off to the fragment's callRefresh.
     */
    public void onClick(View view) {
        this.this$0.callRefresh();
    }
}
