/*
 * Stand-in for the Intercom SDK's push client (see ../Intercom.java): it keeps the push token that
 * the real client would register with Intercom's servers.
 */
package io.intercom.android.sdk.push;

import android.app.Application;

public class IntercomPushClient {
    private static String token;

    public void sendTokenToIntercom(Application application, String token) {
        IntercomPushClient.token = token;
    }

    public static String getToken() {
        return token;
    }
}
