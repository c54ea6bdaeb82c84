package com.here.android.mpa.internal;

/**
 * Process-wide map configuration.
 */
public class AppContext2 {
    private static final AppContext2 instance = new AppContext2();

    public static AppContext2 getInstance() {
        return instance;
    }
}
