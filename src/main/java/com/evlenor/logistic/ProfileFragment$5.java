package com.evlenor.logistic;

import android.view.View;

class ProfileFragment$5 implements View.OnClickListener {
    final ProfileFragment this$0;

    ProfileFragment$5(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * Opens the tools screen. The host activity must be MainActivity.
     */
    public void onClick(View view) {
        ((MainActivity) this.this$0.getActivity()).showToolsFragment();
    }
}
