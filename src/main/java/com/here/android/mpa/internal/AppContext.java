package com.here.android.mpa.internal;

import android.content.Context;

/**
 * The application context of the process. init must run before a MapDisplay is created.
 */
public class AppContext {
    private static volatile Context context;

    public static void init(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
