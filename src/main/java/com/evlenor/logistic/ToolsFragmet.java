/*
 * Shows the tools screen, whose only button prints the Z report. The nested listener keeps the
 * fragment and, on a tap, calls callZReportPrint. That method starts PrinterActivity with the
 * print type in the intent.
 */
package com.evlenor.logistic;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fiscal printer tools: the daily Z report.
 */
public class ToolsFragmet extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tools, container, false);
        view.findViewById(R.id.zReportButton).setOnClickListener(new ZReportClickListener(this));
        return view;
    }

    void callZReportPrint() {
        // getActivity() gives the context for the explicit intent, and the print type travels
        // under the key "type".
        startActivity(new Intent(getActivity(), PrinterActivity.class).putExtra("type", PrinterActivity.TYPE_Z_REPORT));
    }

    static class ZReportClickListener implements View.OnClickListener {
        final ToolsFragmet fragment;

        ZReportClickListener(ToolsFragmet fragment) {
            this.fragment = fragment;
        }

        /**
         * The button starts the Z report print in the fragment.
         */
        public void onClick(View view) {
            this.fragment.callZReportPrint();
        }
    }
}
