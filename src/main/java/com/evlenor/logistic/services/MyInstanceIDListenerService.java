/*
 * When Firebase issues a new push token, the service saves it in the app's private preferences,
 * passes it to Intercom and then posts it to the backend along with a device key. Each send is
 * wrapped in its own try block, so a failure is only logged and does not stop the next step. The
 * backend call uses Volley with a fresh queue, and its success or failure shows only in the log.
 */
package com.evlenor.logistic.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evlenor.logistic.Utilities;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.HashMap;
import java.util.Map;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = MyInstanceIDListenerService.class.getName();
    /**
     * Created once per service instance and reused for every token refresh.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    /**
     * Stores the refreshed token, hands it to Intercom and registers it with the backend.
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");
        // The token is saved first, so it persists even if both sends below fail.
        getSharedPreferences("LOGISTIC_PREFS", Context.MODE_PRIVATE).edit().putString("firebase_token", refreshedToken).apply();

        // Catching here lets the backend registration below still run when the Intercom call
        // throws.
        try {
            intercomPushClient.sendTokenToIntercom(getApplication(), refreshedToken);
        } catch (Exception e) {
            Log.d(TAG, "Send firebase token to intercom error");
        }

        registerFcmTokenInServer(refreshedToken);
    }

    private void registerFcmTokenInServer(final String token) {
        try {
            // A new queue is built on every call instead of being shared.
            final RequestQueue queue = Volley.newRequestQueue(this);
            // When Utilities has no API URL, the base URL saved under "base_url" in the same
            // preferences file is used; if that is missing too, the base becomes an empty string.
            String url = Utilities.getAPIUrl();
            if (url == null || url.isEmpty()) {
                url = getSharedPreferences("LOGISTIC_PREFS", Context.MODE_PRIVATE).getString("base_url", "");
            }
            // The path is appended directly to the base, so the base must already end with a slash
            // for the address to be valid.
            final StringRequest request = new StringRequest(
                    Request.Method.POST, url + "user/update_device",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "Token sent successfully");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "Token send error");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    params.put("device_key", Utilities.getDeviceImeiNumber(getApplicationContext()));
                    params.put("registration_id", token);

                    return params;
                }
            };
            // Waits 60000 ms per attempt and retries up to 2 times, using the default backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        } catch (Exception e) {
            Log.d(TAG, "Error sending firebase token to the backend.");
        }
    }
}
