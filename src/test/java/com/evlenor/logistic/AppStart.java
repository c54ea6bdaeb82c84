package com.evlenor.logistic;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in Robolectric against the stand-in backend: PasswordActivity shows the code
 * field and the unlock button.
 */
public class AppStart extends CourierTest {

    @Test
    public void launchesTheEntryScreen() {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().visible().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edittext_code).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_unlock).getVisibility());
        System.out.println("PasswordActivity is shown; the stand-in backend answers at " + backend.baseUrl());
    }
}
