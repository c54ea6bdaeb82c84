/*
 * Runs without a layout as a one-shot bridge: it reads the print job from its launching Intent and
 * picks a fiscal receipt, a Z report or a non-fiscal receipt by the "type" extra. It then calls
 * the matching FiscalPrinter method and finishes at once, whether printing worked or not.
 */
package com.evlenor.logistic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import fiscalprinter.FiscalPrinter;

/**
 * The printing screen: it hands the document in its Intent to the fiscal printer and finishes.
 * It reports activity start and stop to the New Relic state monitor, so the agent can track
 * foreground state.
 */
@Instrumented
public class PrinterActivity extends Activity implements TraceFieldInterface {
    public static final String TYPE_FISCAL = "fiscal";
    public static final String TYPE_NON_FISCAL = "nonfiscal";
    public static final String TYPE_Z_REPORT = "zreport";

    /**
     * TraceFieldInterface requires this method; the trace is ignored.
     */
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent document = getIntent();
        FiscalPrinter printer = new FiscalPrinter(this);
        try {
            // String.valueOf turns a missing extra into "null", so a launch with no type, or with
            // any unknown one, prints a non-fiscal receipt.
            String type = String.valueOf(document.getStringExtra("type"));
            if (type.equals(TYPE_FISCAL)) {
                // receiptType defaults to 0 when absent; net, vat and total are passed on as the
                // strings received.
                printer.printFiscalReceipt(document.getIntExtra("receiptType", 0), document.getStringArrayExtra("lines"),
                        document.getStringExtra("net"), document.getStringExtra("vat"), document.getStringExtra("total"));
            } else if (type.equals(TYPE_Z_REPORT)) {
                printer.printZReport();
            } else {
                printer.printNonFiscalReceipt(document.getStringArrayExtra("lines"));
            }
        } catch (Exception e) {
            // Failures are logged and shown as a long toast; finish still runs below.
            Log.d("PrinterActivity", "Printing failed", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
