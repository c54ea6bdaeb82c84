package com.evlenor.logistic;

import android.view.View;

class ToolsFragmet$1 implements View.OnClickListener {
    final ToolsFragmet this$0;

    ToolsFragmet$1(ToolsFragmet this$0) {
        this.this$0 = this$0;
    }

    /**
     * The button starts the Z report print in the fragment.
     */
    public void onClick(View view) {
        this.this$0.callZReportPrint();
    }
}
