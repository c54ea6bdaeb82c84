package com.evlenor.logistic;

import android.view.View;

class ProfileFragment$3 implements View.OnClickListener {
    final ProfileFragment this$0;

    ProfileFragment$3(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * The logout button hands off to the fragment's callLogout.
     */
    public void onClick(View view) {
        this.this$0.callLogout();
    }
}
