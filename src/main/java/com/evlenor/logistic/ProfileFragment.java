/*
 * Shows the courier's profile for the day and the completed orders from the shared Workflow. A
 * ViewHolder fills five text views from the ProfileModel. A listener registered with the Workflow
 * refreshes them and rebuilds the list adapter on each profile change, and it is also called once
 * at creation when totals already exist. A tap on a completed order starts PrinterActivity with a
 * fiscal or non-fiscal document, and the buttons log out, fetch the orders again or open the tools
 * screen through MainActivity.
 */
package com.evlenor.logistic;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.evlenor.logistic.adapters.OrdersAdapter;
import com.evlenor.logistic.location.LocationUpdateService;
import com.evlenor.logistic.models.OrderModel;
import com.evlenor.logistic.models.ProfileModel;

/**
 * The courier's day: name, date, totals and the completed orders, which print on a tap.
 */
public class ProfileFragment extends Fragment {
    /**
     * Set in onCreateView and used by the profile listener, which acts only while the fragment is
     * added.
     */
    ViewHolder mViewHolder;
    Workflow mWorkflow;
    /**
     * Null until the first profile change; replaced, not updated, each time.
     */
    OrdersAdapter mOrdersAdapter;
    ListView mListView;

    /**
     * Looks up the five text views once, so each update only sets text.
     */
    static class ViewHolder {
        private final TextView courierName;
        private final TextView workDay;
        private final TextView completedOrders;
        private final TextView totalMoney;
        private final TextView totalDeliveryMoney;

        ViewHolder(View view) {
            courierName = (TextView) view.findViewById(R.id.profileCourierName);
            workDay = (TextView) view.findViewById(R.id.profileWorkDay);
            completedOrders = (TextView) view.findViewById(R.id.profileCompletedOrders);
            totalMoney = (TextView) view.findViewById(R.id.profileTotalMoney);
            totalDeliveryMoney = (TextView) view.findViewById(R.id.profileTotalDeliveryMoney);
        }

        /**
         * Both money totals get a space and Constants.with_currency appended; for example a total
         * of "12.50" with "EUR" reads "12.50 EUR". The concatenation turns getTotalDeliveryMoney's
         * value into text.
         */
        void updateView(ProfileModel profile) {
            courierName.setText(profile.getCourierName());
            workDay.setText(profile.getWorkDayDateAsString());
            completedOrders.setText(profile.getNumberCompletedOrdersString());
            totalMoney.setText(profile.getTotalMoneyString() + " " + Constants.with_currency);
            totalDeliveryMoney.setText(profile.getTotalDeliveryMoney() + " " + Constants.with_currency);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        mViewHolder = new ViewHolder(view);
        mListView = (ListView) view.findViewById(R.id.completedOrdersList);
        mListView.setOnItemClickListener(new CompletedOrderClickListener(this));
        view.findViewById(R.id.logoutButton).setOnClickListener(new LogoutClickListener(this));
        view.findViewById(R.id.refreshButton).setOnClickListener(new RefreshClickListener(this));
        view.findViewById(R.id.toolsButton).setOnClickListener(new ToolsClickListener(this));
        mWorkflow = LogisticApp.getInstance().getWorkflow();
        Workflow.OnDataChangedListener listener = new ProfileChangedListener(this);
        // Kept in a local so it can also be called directly just below.
        mWorkflow.setOnProfileDataChangedListener(listener);
        // The totals exist once the orders have arrived.
        if (mWorkflow.getProfile().getTotalMoney() != null) {
            // Called directly, so data already in the Workflow appears without waiting for a
            // change.
            listener.onDataChanged();
        }
        return view;
    }

    /**
     * Every document carries three lines: the order-number text and the two destination names.
     */
    void callPrint(OrderModel order) {
        Intent document = new Intent(getActivity(), PrinterActivity.class)
                .putExtra("lines", new String[]{getString(R.string.order_number_only, order.getOrderCode()),
                        order.getDestinationName1(), order.getDestinationName2()});
        // Fiscal receipts add the receipt type and the delivery price as net, "vat" from
        // getDeliveryPriceDdsAsString, and total; the non-fiscal branch sends the lines alone.
        if (order.shouldPrintFiscalReceipt()) {
            document.putExtra("type", PrinterActivity.TYPE_FISCAL).putExtra("receiptType", order.getReceiptType())
                    .putExtra("net", order.getDeliveryPriceWithoutDdsAsString())
                    .putExtra("vat", order.getDeliveryPriceDdsAsString())
                    .putExtra("total", order.getDeliveryPriceAsString());
        } else {
            document.putExtra("type", PrinterActivity.TYPE_NON_FISCAL);
        }
        startActivity(document);
    }

    /**
     * Ends the session: the backend and the stored cookie forget it, location posting stops, and
     * the login screen comes back.
     */
    void callLogout() {
        // send reads the session cookie when this call is made, so the logout request still
        // carries it although the next step removes it. The reply is not awaited: the local
        // session ends at once, whatever the backend answers.
        LogisticApp.getInstance().send(Request.Method.POST, "logout", null, new Response.Listener<String>() {
            public void onResponse(String response) {
            }
        }, null);
        // commit, unlike apply, writes before returning, so the cookie is gone before the next
        // steps run.
        getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().remove("cookie").commit();
        // Stopping goes through startService with a "stop" extra, so the running service gets the
        // request in its intent.
        getActivity().startService(new Intent(getActivity(), LocationUpdateService.class).putExtra("stop", true));
        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing the host removes MainActivity, so Back from the login screen does not return
        // to it.
        getActivity().finish();
    }

    /**
     * Only fetches; the views change later through the profile listener, if the Workflow calls it.
     */
    void callRefresh() {
        ((MainActivity) getActivity()).getAllOrders();
    }

    /**
     * Registered through setOnProfileDataChangedListener; it holds the fragment and reaches its
     * views and Workflow directly.
     */
    static class ProfileChangedListener implements Workflow.OnDataChangedListener {
        final ProfileFragment fragment;

        ProfileChangedListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        public void onDataChanged() {
            // Skips the update when the fragment is detached. Each change builds a new adapter over
            // the completed orders.
            if (this.fragment.getActivity() != null && this.fragment.isAdded()) {
                this.fragment.mViewHolder.updateView(this.fragment.mWorkflow.getProfile());
                Log.i("rofile fragment", "data changed handler");
                this.fragment.mOrdersAdapter = new OrdersAdapter(this.fragment.getActivity(), R.layout.list_item_order, this.fragment.mWorkflow.getCompletedOrders());
                this.fragment.mListView.setAdapter(this.fragment.mOrdersAdapter);
            }
        }
    }

    static class CompletedOrderClickListener implements AdapterView.OnItemClickListener {
        final ProfileFragment fragment;

        CompletedOrderClickListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Tapping a completed order prints it. The item is read from the current adapter, which is
         * replaced on each change.
         */
        public void onItemClick(AdapterView<?> adapterView, View parentView, int position, long id) {
            // The list gets its first adapter in the same step that sets mOrdersAdapter, so by the
            // time any item can be tapped the field is not null.
            this.fragment.callPrint(this.fragment.mOrdersAdapter.getItem(position));
        }
    }

    static class LogoutClickListener implements View.OnClickListener {
        final ProfileFragment fragment;

        LogoutClickListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The logout button hands off to the fragment's callLogout.
         */
        public void onClick(View view) {
            this.fragment.callLogout();
        }
    }

    static class RefreshClickListener implements View.OnClickListener {
        final ProfileFragment fragment;

        RefreshClickListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The refresh button hands off to the fragment's callRefresh.
         */
        public void onClick(View view) {
            this.fragment.callRefresh();
        }
    }

    static class ToolsClickListener implements View.OnClickListener {
        final ProfileFragment fragment;

        ToolsClickListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Opens the tools screen. The host activity must be MainActivity.
         */
        public void onClick(View view) {
            ((MainActivity) this.fragment.getActivity()).showToolsFragment();
        }
    }
}
