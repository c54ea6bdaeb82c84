/*
 * Holds the app-wide state reached through getInstance(): a Volley queue made lazily and the one
 * Workflow shared by the screens. send builds each backend call and reads the session cookie from
 * prefs "PREFS" at the moment it is called.
 */
package com.evlenor.logistic;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: one Volley queue and one Workflow for the whole app.
 */
public class LogisticApp extends Application {
    private static LogisticApp instance;
    private RequestQueue mRequestQueue;
    private final Workflow mWorkflow = new Workflow();

    public static LogisticApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line has run.
        instance = this;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Made on first use and reused for every request after that.
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public Workflow getWorkflow() {
        return mWorkflow;
    }

    /**
     * Sends a call to the courier backend at Constants.BASE_URL with the session cookie; the
     * params, if any, go as the form body.
     */
    public void send(int method, String path, final Map<String, String> params,
                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // With no stored cookie, the header is sent as an empty string.
        final String cookie = getSharedPreferences("PREFS", MODE_PRIVATE).getString("cookie", "");
        Request<String> request = new StringRequest(method, Constants.BASE_URL + path, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("cookie", cookie);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Null params leave the request without a body, as the GET calls need.
                return params;
            }
        };
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }
}
