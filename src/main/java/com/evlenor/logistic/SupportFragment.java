/*
 * Builds the support screen, where two buttons phone fixed numbers from Constants, a third opens
 * the Intercom messenger, and a badge shows the unread conversation count. onCreateView wires the
 * buttons, registers an unread-count listener with the Intercom client and fills the badge once.
 * onDestroyView removes that listener, so updates arrive only while the view exists. Each nested
 * listener keeps the fragment and calls back into its package-private methods.
 */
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
    /**
     * Set in onCreateView, so updateUnreadMsgsCount must not run before the view is inflated.
     */
    private TextView mUnreadBadge;
    /**
     * Kept so onDestroyView can remove the same instance that was added.
     */
    private UnreadConversationCountListener mCountListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        view.findViewById(R.id.callSupervisorButton).setOnClickListener(new SupervisorCallClickListener(this, Constants.SUPERVISOR_NUMBER));
        view.findViewById(R.id.callCallCenterButton).setOnClickListener(new CallCenterCallClickListener(this, Constants.CALL_CENTER_NUMBER));
        view.findViewById(R.id.chatButton).setOnClickListener(new ChatClickListener(this));
        mUnreadBadge = (TextView) view.findViewById(R.id.unreadBadge);
        mCountListener = new UnreadCountListener(this);
        Intercom.client().addUnreadConversationCountListener(mCountListener);
        // Fills the badge at once rather than waiting for the first count callback.
        updateUnreadMsgsCount();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Without this the client would keep calling updateUnreadMsgsCount on a fragment whose
        // view is gone.
        Intercom.client().removeUnreadConversationCountListener(mCountListener);
        super.onDestroyView();
    }

    void callPhoneNumber(String number) {
        // ACTION_CALL places the call directly instead of opening the dialer, which needs the
        // CALL_PHONE permission; a number "123" gives the URI "tel:123".
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }

    void updateUnreadMsgsCount() {
        int count = Intercom.client().getUnreadConversationCount();
        mUnreadBadge.setText(String.valueOf(count));
        // A count of 0 hides the badge with GONE, so it takes no space; a count of 3 shows "3".
        mUnreadBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    static class SupervisorCallClickListener implements View.OnClickListener {
        final SupportFragment fragment;
        final String supervisorNumber;

        SupervisorCallClickListener(SupportFragment fragment, String supervisorNumber) {
            this.fragment = fragment;
            this.supervisorNumber = supervisorNumber;
        }

        /**
         * The number is fixed when the listener is created. Later branch changes do not update it.
         */
        public void onClick(View v) {
            this.fragment.callPhoneNumber(this.supervisorNumber);
        }
    }

    static class CallCenterCallClickListener implements View.OnClickListener {
        final SupportFragment fragment;
        final String callcenterNumber;

        CallCenterCallClickListener(SupportFragment fragment, String callcenterNumber) {
            this.fragment = fragment;
            this.callcenterNumber = callcenterNumber;
        }

        /**
         * The number is fixed when the listener is created. Later branch changes do not update it.
         */
        public void onClick(View v) {
            this.fragment.callPhoneNumber(this.callcenterNumber);
        }
    }

    static class ChatClickListener implements View.OnClickListener {
        final SupportFragment fragment;

        ChatClickListener(SupportFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Any exception from the Intercom messenger is swallowed, so the tap then does nothing.
         */
        public void onClick(View v) {
            try {
                Intercom.client().displayMessenger();
            } catch (Exception e) {
            }
        }
    }

    static class UnreadCountListener implements UnreadConversationCountListener {
        final SupportFragment fragment;

        UnreadCountListener(SupportFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The reported count is not passed on to updateUnreadMsgsCount.
         */
        public void onCountUpdate(int count) {
            this.fragment.updateUnreadMsgsCount();
        }
    }
}
