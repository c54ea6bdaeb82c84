/*
 * Checks that both fields are filled, then POSTs the username and password as form params to the
 * backend's "login" path. The response parser takes the first Set-Cookie pair before the success
 * listener runs. That listener reads the courier's name from the JSON body, and only then stores
 * the cookie, starts a new profile in the shared Workflow and replaces this screen with
 * MainActivity. A failure at any of these steps shows its text in the message view.
 */
package com.evlenor.logistic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evlenor.logistic.models.ProfileModel;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the courier in at the branch's backend. The session cookie is kept in prefs "PREFS" under
 * "cookie", and the courier's name starts the day's profile.
 */
public class LoginActivity extends BaseActivity {
    private EditText mUserName;
    private EditText mPassword;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUserName = (EditText) findViewById(R.id.edittext_username);
        mPassword = (EditText) findViewById(R.id.edittext_password);
        mMessage = (TextView) findViewById(R.id.login_message);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The username is trimmed but the password is kept as typed, so a password made only of
        // spaces passes the empty check.
        final String userName = mUserName.getText().toString().trim();
        final String password = mPassword.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            mMessage.setText(R.string.login_empty);
            return;
        }
        // A one-element array lets the request subclass and the listener share a value;
        // parseNetworkResponse fills it on Volley's worker thread before onResponse is delivered.
        final String[] cookie = {""};
        // BASE_URL is joined to "login" with no separator added, so any needed slash has to be
        // part of BASE_URL.
        StringRequest request = new StringRequest(Request.Method.POST, Constants.BASE_URL + "login", new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    // A body without a "name" field throws here, so nothing is stored, no screen
                    // opens and the exception message is shown.
                    String courierName = new JSONObject(response).getString("name");
                    getSharedPreferences("PREFS", MODE_PRIVATE).edit().putString("cookie", cookie[0]).commit();
                    LogisticApp.getInstance().getWorkflow().mProfileModel = new ProfileModel(courierName);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing keeps Back from returning to the login form.
                    finish();
                } catch (Exception e) {
                    mMessage.setText(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // A present networkResponse means the server answered with an error status;
                // without one, for example on a timeout, the error's own text is shown.
                mMessage.setText(error.networkResponse != null ? getString(R.string.login_failed) : error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", userName);
                params.put("password", password);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String setCookie = response.headers.get("Set-Cookie");
                // Only the name=value part is sent back, as the "cookie" header.
                cookie[0] = setCookie != null ? setCookie.split(";")[0] : "";
                return super.parseNetworkResponse(response);
            }
        };
        request.setShouldCache(false);
        LogisticApp.getInstance().getRequestQueue().add(request);
    }
}
