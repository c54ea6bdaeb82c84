package com.evlenor.logistic;

import io.intercom.android.sdk.UnreadConversationCountListener;

class SupportFragment$4 implements UnreadConversationCountListener {
    final SupportFragment this$0;

    SupportFragment$4(SupportFragment this$0) {
        this.this$0 = this$0;
    }

    /**
     * The reported count is not passed on to updateUnreadMsgsCount.
     */
    public void onCountUpdate(int count) {
        this.this$0.updateUnreadMsgsCount();
    }
}
