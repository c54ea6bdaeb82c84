/*
 * Runs the main screen after login. Three tab buttons swap fragments in one container, and order
 * details and tools are pushed on the back stack. On creation it starts the location service and
 * fetches the orders into the shared Workflow. A self-reposting runnable runs the Workflow's
 * remaining-time calculation once a minute, only between onResume and onPause. Printing and
 * fetching share two flags, so a print asked for during a fetch waits for that fetch's answer.
 */
package com.evlenor.logistic;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlenor.logistic.dtos.OrderDto;
import com.evlenor.logistic.location.LocationUpdateService;
import com.evlenor.logistic.models.OrderModel;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Hosts the orders, profile, support and tools screens, fetches the orders, and keeps the time
 * left counting down while it is shown.
 */
public class MainActivity extends BaseActivity implements OrdersFragment.OnOrderSelectedListener {
    /**
     * Passed to LocationUpdateService as the "MIN_CHECK_INTERVAL" extra; what it means is up to
     * that service.
     */
    private static final int MIN_CHECK_INTERVAL = 30;
    /**
     * Countdown period in milliseconds: 60 × 1000 = 60000.
     */
    private static final long ONE_MINUTE = 60 * 1000;
    private final Handler mHandler = new Handler();
    private Workflow mWorkflow;
    /**
     * True from the start of getAllOrders until its answer or error arrives; Volley delivers both
     * on the main thread, where the clicks also run.
     */
    private boolean mFetching;
    /**
     * Set when a print is asked for during a fetch; cleared when that fetch ends, either by
     * printing or, on error, by dropping the print.
     */
    private boolean mPrintAfterFetch;

    /**
     * Reposts itself after each tick, so once started it runs every minute until onPause removes
     * it.
     */
    private final Runnable mCountdown = new Runnable() {
        public void run() {
            mWorkflow.calculateRemainingTime();
            mHandler.postDelayed(this, ONE_MINUTE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWorkflow = LogisticApp.getInstance().getWorkflow();
        findViewById(R.id.tab_orders).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(new OrdersFragment(), false);
            }
        });
        findViewById(R.id.tab_profile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(new ProfileFragment(), false);
            }
        });
        findViewById(R.id.tab_support).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(new SupportFragment(), false);
            }
        });
        // After a recreation the fragment manager restores the shown fragment, so the orders list
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            show(new OrdersFragment(), false);
        }
        startService(new Intent(this, LocationUpdateService.class).putExtra("MIN_CHECK_INTERVAL", MIN_CHECK_INTERVAL));
        // The push token is registered once a branch and a session point the app at its backend.
        FirebaseInstanceId.init(this);
        getAllOrders();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick comes a full minute after resuming, not at once.
        mHandler.postDelayed(mCountdown, ONE_MINUTE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending tick, so no recalculation runs while the screen is hidden.
        mHandler.removeCallbacks(mCountdown);
    }

    /**
     * back decides whether Back can undo the swap: tabs pass false and replace each other, while
     * details and tools pass true.
     */
    private void show(Fragment fragment, boolean back) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.main_container, fragment);
        if (back) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Fetches the courier's orders; the answer replaces the Workflow's data.
     */
    void getAllOrders() {
        mFetching = true;
        LogisticApp.getInstance().send(Request.Method.GET, "orders", null, new Response.Listener<String>() {
            public void onResponse(String response) {
                mFetching = false;
                // The whole array reaches setData in one call, so the Workflow gets the full set
                // of orders at once.
                mWorkflow.setData(new Gson().fromJson(response, OrderDto[].class));
                if (mPrintAfterFetch) {
                    mPrintAfterFetch = false;
                    printNonFiscalReceipt();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                mFetching = false;
                mPrintAfterFetch = false;
                Toast.makeText(MainActivity.this, R.string.orders_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Prints the processing orders, once a fetch in flight has brought them.
     */
    void printNonFiscalReceipt() {
        // Example: the print button calls getAllOrders and then this method, so mFetching is true
        // and the receipt is built only after the answer arrives, from the fresh data.
        if (mFetching) {
            mPrintAfterFetch = true;
            return;
        }
        ArrayList<String> lines = new ArrayList<>();
        // One line per processing order: the order-number text, the state's string resource, the
        // header price and Constants.with_currency, joined by spaces.
        for (OrderModel order : mWorkflow.getProcessingOrders()) {
            lines.add(getString(R.string.order_number_only, order.getOrderCode()) + " " + getString(order.getState().getValue())
                    + " " + order.getPriceForHeaderAsString() + " " + Constants.with_currency);
        }
        startActivity(new Intent(this, PrinterActivity.class).putExtra("type", PrinterActivity.TYPE_NON_FISCAL)
                .putExtra("lines", lines.toArray(new String[0])));
    }

    void showToolsFragment() {
        show(new ToolsFragmet(), true);
    }

    @Override
    public void onOrderSelected(String orderNumber) {
        Fragment details = new OrderDetailsFragment();
        Bundle arguments = new Bundle();
        // The number, not a list position, goes into the arguments, so the details screen finds
        // the order by number in the Workflow.
        arguments.putString(OrderDetailsFragment.ARG_NUMBER, orderNumber);
        details.setArguments(arguments);
        show(details, true);
    }
}
