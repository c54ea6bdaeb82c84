/*
 * Tells whether the caller runs off Android's main thread; a thread without a Looper counts as off
 * it.
 */
package com.here.android.mpa.internal;

import android.os.Looper;

public class Platform {
    public static boolean isOffUiThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }
}
