/*
 * Single instance created when the class loads; apart from getInstance the class holds no state or
 * methods.
 */
package com.here.android.mpa.internal;

/**
 * Holder of application-level map state.
 */
public class MapApplicationContext {
    private static final MapApplicationContext instance = new MapApplicationContext();

    public static MapApplicationContext getInstance() {
        return instance;
    }
}
