package com.evlenor.logistic;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;

/**
 * Calls to the supervisor and the call centre, the support messenger and its unread badge.
 */
public class SupportFragment extends Fragment {
    private TextView mUnreadBadge;
    private UnreadConversationCountListener mCountListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        String supervisorNumber = Constants.SUPERVISOR_NUMBER;
        String callcenterNumber = Constants.CALL_CENTER_NUMBER;
        view.findViewById(R.id.callSupervisorButton).setOnClickListener(new SupportFragment$1(this, supervisorNumber));
        view.findViewById(R.id.callCallCenterButton).setOnClickListener(new SupportFragment$2(this, callcenterNumber));
        view.findViewById(R.id.chatButton).setOnClickListener(new SupportFragment$3(this));
        mUnreadBadge = (TextView) view.findViewById(R.id.unreadBadge);
        mCountListener = new SupportFragment$4(this);
        Intercom.client().addUnreadConversationCountListener(mCountListener);
        updateUnreadMsgsCount();
        return view;
    }

    @Override
    public void onDestroyView() {
        Intercom.client().removeUnreadConversationCountListener(mCountListener);
        super.onDestroyView();
    }

    void callPhoneNumber(String number) {
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }

    void updateUnreadMsgsCount() {
        int count = Intercom.client().getUnreadConversationCount();
        mUnreadBadge.setText(String.valueOf(count));
        mUnreadBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
