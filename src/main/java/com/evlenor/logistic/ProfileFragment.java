package com.evlenor.logistic;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
    ViewHolder mViewHolder;
    Workflow mWorkflow;
    OrdersAdapter mOrdersAdapter;
    ListView mListView;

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
        mListView.setOnItemClickListener(new ProfileFragment$2(this));
        view.findViewById(R.id.logoutButton).setOnClickListener(new ProfileFragment$3(this));
        view.findViewById(R.id.refreshButton).setOnClickListener(new ProfileFragment$4(this));
        view.findViewById(R.id.toolsButton).setOnClickListener(new ProfileFragment$5(this));
        mWorkflow = LogisticApp.getInstance().getWorkflow();
        Workflow.OnDataChangedListener listener = new ProfileFragment$1(this);
        mWorkflow.setOnDataChangedListener2(listener);
        // The totals exist once the orders have arrived.
        if (mWorkflow.getProfile().getTotalMoney() != null) {
            listener.onDataChanged();
        }
        return view;
    }

    void callPrint(OrderModel order) {
        Intent document = new Intent(getActivity(), PrinterActivity.class)
                .putExtra("lines", new String[]{getString(R.string.order_number_only, order.getOrderCode()),
                        order.getDestinationName1(), order.getDestinationName2()});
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
        LogisticApp.getInstance().send(Request.Method.POST, "logout", null, new Response.Listener<String>() {
            public void onResponse(String response) {
            }
        }, null);
        getActivity().getSharedPreferences("PREFS", 0).edit().remove("cookie").commit();
        getActivity().startService(new Intent(getActivity(), LocationUpdateService.class).putExtra("stop", true));
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    void callRefresh() {
        ((MainActivity) getActivity()).getAllOrders();
    }
}
