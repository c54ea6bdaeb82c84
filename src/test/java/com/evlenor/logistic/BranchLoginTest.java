/*
 * Drives the branch-code screen and the login screen through their buttons. After each step it
 * checks what the screen left behind: the started Intent, the static Constants fields, the stored
 * preferences and the backend's hit counts. Each test starts from the empty state that
 * CourierTest's setup gives, so the branch is unlocked again wherever a later screen is needed,
 * and asynchronous replies are waited for with await.
 */
package com.evlenor.logistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BranchLoginTest extends CourierTest {

    /**
     * Reads the message of the most recent dialog; it assumes an AlertDialog has been shown, since
     * the cast and shadowOf act on whatever getLatestDialog returns.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void knownCodeStoresTheBranchAndOpensLogin() {
        // The code carries surrounding spaces and a capital letter, yet it is accepted as the same
        // branch that the other tests unlock with "sofia".
        Intent next = unlock(" Sofia ");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The validation reply sets the static base URL to the backend's own address; CourierTest
        // blanked it before the test, so a match here comes only from this unlock.
        assertEquals(backend.baseUrl(), Constants.BASE_URL);
        assertEquals("\u043b\u0432.", Constants.with_currency);
        // The same reply is also persisted under LOGISTIC_PREFS, which is what a later launch
        // reads back, as the reopening test shows.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LOGISTIC_PREFS", Context.MODE_PRIVATE);
        assertEquals(backend.baseUrl(), prefs.getString("base_url", null));
        assertEquals("+359888000111", prefs.getString("supervisor_number", null));
        assertEquals("bg", prefs.getString("language", null));
    }

    @Test
    public void shortOrUnknownCodesShowAnAlert() {
        Context app = RuntimeEnvironment.getApplication();
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        // A one-letter code padded with spaces is refused before any request is made, so the hit
        // count for the validation path stays zero.
        type(activity, R.id.edittext_code, " x ");
        activity.findViewById(R.id.button_unlock).performClick();
        assertEquals(app.getString(R.string.min_chars), dialogMessage());
        assertEquals(0, backend.hits("logisticvalidate/"));

        // The first alert is dismissed before the second attempt; getLatestDialog then reports the
        // dialog raised by the unknown code.
        ShadowAlertDialog.getLatestDialog().dismiss();
        type(activity, R.id.edittext_code, "nowhere");
        activity.findViewById(R.id.button_unlock).performClick();
        // The unknown code does reach the backend once, and the reply arrives asynchronously, so
        // the await polls until both the hit and the invalid-code alert are there.
        await(() -> backend.hits("logisticvalidate/") == 1 && app.getString(R.string.invalid_code).equals(dialogMessage()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reopeningWithAStoredBranchGoesStraightToLoginWithItsNumbers() {
        unlock("sofia");
        // The numbers are blanked after unlocking, so the assertions below can pass only if the
        // reopened PasswordActivity reloads them from what was stored.
        Constants.SUPERVISOR_NUMBER = "";
        Constants.CALL_CENTER_NUMBER = "";
        // A fresh PasswordActivity with a stored branch forwards to LoginActivity on setup alone,
        // with no typing or click.
        PasswordActivity again = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("+359888000111", Constants.SUPERVISOR_NUMBER);
        assertEquals("+359888000222", Constants.CALL_CENTER_NUMBER);
    }

    @Test
    public void loginStoresTheSessionAndOpensTheOrders() {
        MainActivity main = loginAs("ivan", "1234");
        // The session cookie is kept in a separate preferences file, PREFS, and not in
        // LOGISTIC_PREFS.
        String cookie = main.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("cookie", "");
        assertEquals(true, cookie.startsWith("session="));
        assertEquals("Ivan Petrov", workflow().getProfile().getCourierName());
    }

    @Test
    public void emptyFieldsOrWrongPasswordStayOnLogin() {
        // The login screen is built from the Intent that unlocking returned, the same way the app
        // itself starts it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, unlock("sofia")).setup().get();
        TextView message = login.findViewById(R.id.login_message);
        // Clicking with both fields empty shows the empty-fields message and sends no login
        // request.
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.login_empty), message.getText().toString());
        assertEquals(0, backend.hits("login"));

        type(login, R.id.edittext_username, "ivan");
        type(login, R.id.edittext_password, "wrong");
        login.findViewById(R.id.button_login).performClick();
        // A wrong password does reach the backend; the failure text appears only after the reply,
        // so it is awaited.
        await(() -> message.getText().toString().equals(login.getString(R.string.login_failed)));
        assertNull(shadowOf(login).getNextStartedActivity());
        // No cookie is stored for a failed login, so the default empty string comes back.
        assertEquals("", login.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("cookie", ""));
    }
}
