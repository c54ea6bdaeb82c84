package com.here.android.mpa.internal;

/**
 * Set when the map's GL resources are released.
 */
public class GestureState {
    private volatile boolean suspended;

    public boolean isSuspended() {
        return suspended;
    }

    public void suspend() {
        suspended = true;
    }
}
