/*
 * Base class that every test here extends. Before each test it starts a fresh LogisticsBackend,
 * points the validation URL at it and blanks the static Constants fields that validation fills in;
 * after each test it stops the backend. The helpers follow the path a courier takes: unlock a
 * branch, log in, then open the main screen. Asynchronous replies are waited for by pumping the
 * main looper.
 */
package com.evlenor.logistic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.LogisticsBackend;

/** Runs the app against a fresh stand-in backend on 127.0.0.1, as a courier would use it. */
@RunWith(RobolectricTestRunner.class)
public abstract class CourierTest {
    protected LogisticsBackend backend;

    @Before
    public void startBackend() {
        // Port 0 is passed to start, and the real address is always read back through validateUrl
        // and baseUrl rather than assumed.
        backend = LogisticsBackend.start(0);
        Constants.VALIDATE_URL = backend.validateUrl();
        // These statics outlive a single test in the same JVM, so they are reset here; otherwise a
        // value left by an earlier test could make an assertion pass.
        Constants.BASE_URL = "";
        Constants.SUPERVISOR_NUMBER = "";
        Constants.CALL_CENTER_NUMBER = "";
        Constants.with_currency = "";
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds; network answers arrive meanwhile. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time. On expiry fail throws, so the loop ends either
        // by returning or with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything already posted to the main looper, which is where replies
            // from network threads are delivered; the condition is checked only after that.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives background threads time to finish before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Intent awaitStarted(Activity activity) {
        // A one-element array lets the lambda keep the Intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] started = {null};
        // getNextStartedActivity removes the Intent from the queue, so the value polled here is
        // the one returned; reading it again would give the next one.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The next service start for the given class, past the others that came before it. */
    public static Intent startedService(Activity activity, Class<?> service) {
        Intent started;
        // Starts of other services are taken off the queue and skipped, and a start with a null
        // component never matches. A matching start must already be queued, because this loop does
        // not wait.
        do {
            started = shadowOf(activity).getNextStartedService();
        } while (!service.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        return started;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Unlocks the branch; returns the Intent that PasswordActivity opens. */
    protected Intent unlock(String code) {
        PasswordActivity unlock = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        type(unlock, R.id.edittext_code, code);
        unlock.findViewById(R.id.button_unlock).performClick();
        return awaitStarted(unlock);
    }

    /** Unlocks "sofia", logs in and opens the main screen once the orders have arrived. */
    protected MainActivity loginAs(String user, String password) {
        // Every logged-in test uses this branch, whose backend data supplies the order numbers the
        // other tests refer to.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, unlock("sofia")).setup().get();
        type(login, R.id.edittext_username, user);
        type(login, R.id.edittext_password, password);
        login.findViewById(R.id.button_login).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStarted(login)).setup().get();
        // The main screen is returned only once the order list has filled, so callers can index
        // into it straight away.
        await(() -> !workflow().getProcessingOrders().isEmpty());
        return main;
    }

    protected static Workflow workflow() {
        return LogisticApp.getInstance().getWorkflow();
    }
}
