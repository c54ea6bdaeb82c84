package com.here.android.mpa.internal;

/**
 * The base tile size in use in this process.
 */
public class ZoomRegistry {
    static volatile int baseSize;

    static void setBaseSize(int baseSize) {
        ZoomRegistry.baseSize = baseSize;
    }
}
