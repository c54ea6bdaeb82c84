package com.here.android.mpa.internal;

import android.content.Context;

/**
 * Process-wide switch of the map display: active while map views run, off once suspended.
 */
public class DisplayManager {
    private static DisplayManager instance;
    private volatile boolean active;

    public static synchronized DisplayManager getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void suspend() {
        active = false;
    }
}
