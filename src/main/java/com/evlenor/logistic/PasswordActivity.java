/*
 * Asks for a branch code, validates it against a remote endpoint, saves the branch settings it
 * returns, then opens the login screen. On start, loadBranch restores saved settings into
 * Constants and goes straight to login when the core ones are present. Otherwise the unlock button
 * triggers select_branch, whose Volley callback fills Constants from the response, persists them
 * with storeBranch and moves on. Errors at any step surface through alert_box, which disables the
 * button until the user dismisses the dialog.
 */
package com.evlenor.logistic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    private static final String TAG = PasswordActivity.class.getName();
    private Button button_unlock;
    private EditText edittext_code;
    Context mContext;
    private SharedPreferences mSharedPreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        // These prefs keep the branch settings between launches.
        this.mSharedPreferences = getSharedPreferences("LOGISTIC_PREFS", Context.MODE_PRIVATE);
        this.mContext = getApplicationContext();
        this.edittext_code = (EditText) findViewById(R.id.edittext_code);
        this.button_unlock = (Button) findViewById(R.id.button_unlock);
        // loadBranch always overwrites Constants from the prefs, even when it then returns false
        // and the code prompt stays on screen.
        if (loadBranch()) {
            continueToLogin();
        }
        this.button_unlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PasswordActivity.this.select_branch();
            }
        });
    }

    private void select_branch() {
        // The code is trimmed and lowercased before the length check, so "  AB " becomes "ab" and
        // passes the two-character minimum, while " a " is rejected.
        String the_code = this.edittext_code.getText().toString().trim().toLowerCase();
        if (the_code.length() < 2) {
            alert_box(getString(R.string.min_chars));
            return;
        }
        // The code is URL-encoded into the path.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, Constants.VALIDATE_URL + Uri.encode(the_code), null, new Response.Listener<JSONObject>() {
            // Volley delivers this on the main thread, so the dialogs and the activity start
            // inside it run on the UI thread.
            public void onResponse(JSONObject response) {
                try {
                    // A missing status key only prints the JSONException and falls through to
                    // reading data, so its absence is not treated as failure.
                    if (response.getString("status").equals("FAIL")) {
                        PasswordActivity.this.alert_box(PasswordActivity.this.getString(R.string.invalid_code));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // All eight keys must be present; a missing one throws before any Constants
                    // are assigned, and the catch below shows its message.
                    JSONObject jObj_data = response.getJSONObject("data");
                    Log.i("Response", String.valueOf(jObj_data));
                    String base_url = jObj_data.getString("url");
                    String img_logo = jObj_data.getString("img");
                    String language = jObj_data.getString("lang");
                    String supervisor_number = jObj_data.getString("supervisor_number");
                    String call_center_number = jObj_data.getString("callcenter_number");
                    String currency_code = jObj_data.getString("currency");
                    String platform = jObj_data.getString("platform");
                    String environment = jObj_data.getString("env");
                    Constants.BASE_URL = base_url;
                    Constants.LOGO_URL = img_logo;
                    Constants.LANGUAGE = language;
                    Constants.SUPERVISOR_NUMBER = supervisor_number;
                    Constants.CALL_CENTER_NUMBER = call_center_number;
                    Constants.DEFAULT_CURRENCY_CODE = currency_code;
                    Constants.PLATFORM = platform;
                    Constants.ENVIRONMENT = environment;
                    // Only these three codes change the display symbol; any other currency leaves
                    // with_currency at whatever it held before.
                    if (Constants.DEFAULT_CURRENCY_CODE.equals("RON")) {
                        Constants.with_currency = "lei";
                    }
                    if (Constants.DEFAULT_CURRENCY_CODE.equals("BGN")) {
                        Constants.with_currency = "лв.";
                    }
                    if (Constants.DEFAULT_CURRENCY_CODE.equals("LEK")) {
                        Constants.with_currency = "Lek.";
                    }
                    // The settings are stored before navigating so that the next launch can skip
                    // this screen through loadBranch.
                    PasswordActivity.this.storeBranch();
                    PasswordActivity.this.continueToLogin();
                } catch (Exception e) {
                    PasswordActivity.this.alert_box(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                PasswordActivity.this.alert_box(error.toString());
            }
        });
        // The request is queued on the shared request queue and nothing waits for it here; the
        // listeners above do the rest.
        LogisticApp.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Blanks the five keys that loadBranch reads, which is enough to make it return false;
     * currency, environment and platform stay stored.
     */
    private void clearBranch() {
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.putString("base_url", "");
        editor.putString("logo_url", "");
        editor.putString("language", "");
        editor.putString("supervisor_number", "");
        editor.putString("callcenter_number", "");
        editor.commit();
    }

    /**
     * commit writes synchronously, so the values are on disk before continueToLogin runs.
     * loadBranch reads back only the first five keys directly.
     */
    private void storeBranch() {
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.putString("base_url", Constants.BASE_URL);
        editor.putString("logo_url", Constants.LOGO_URL);
        editor.putString("language", Constants.LANGUAGE);
        editor.putString("supervisor_number", Constants.SUPERVISOR_NUMBER);
        editor.putString("callcenter_number", Constants.CALL_CENTER_NUMBER);
        editor.putString("default_currency", Constants.DEFAULT_CURRENCY_CODE);
        editor.putString("environment", Constants.ENVIRONMENT);
        editor.putString("platform", Constants.PLATFORM);
        editor.commit();
    }

    /**
     * Sets the Constants either way. Returns true only when base URL, logo URL and language
     * are all non-empty.
     */
    private boolean loadBranch() {
        Constants.BASE_URL = this.mSharedPreferences.getString("base_url", "");
        Constants.LOGO_URL = this.mSharedPreferences.getString("logo_url", "");
        Constants.LANGUAGE = this.mSharedPreferences.getString("language", "");
        Constants.SUPERVISOR_NUMBER = this.mSharedPreferences.getString("supervisor_number", "");
        Constants.CALL_CENTER_NUMBER = this.mSharedPreferences.getString("callcenter_number", "");
        Utilities.changeCurrency(this);
        // For example, a saved base URL and logo with an empty language gives false; the two phone
        // numbers are not checked.
        return (Constants.BASE_URL.equals("") || Constants.LOGO_URL.equals("") || Constants.LANGUAGE.equals("")) ? false : true;
    }

    private void continueToLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        Utilities.changeLang(this);
        startActivity(i);
    }

    public void alert_box(String message) {
        // The button stays disabled until Ok is pressed; setCancelable(false) keeps a back press
        // or an outside tap from closing the dialog without re-enabling it.
        this.button_unlock.setEnabled(false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PasswordActivity.this.button_unlock.setEnabled(true);
            }
        });
        // Any exception from show is only logged, and the button is left as set above.
        try {
            alertDialogBuilder.create().show();
        } catch (Exception e) {
            Log.d(TAG, "Error showing the alert box");
        }
    }
}
