package com.here.android.mpa.internal;

/**
 * Entry point to the process-wide map engine.
 */
public class MapEngineFactory {
    private static final SchemeNotifier engine = new SchemeNotifier();

    public static SchemeNotifier getInstance() {
        return engine;
    }
}
