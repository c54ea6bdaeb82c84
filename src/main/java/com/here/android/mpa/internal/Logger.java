/*
 * Passes error and warning messages to android.util.Log with the same tag and text.
 */
package com.here.android.mpa.internal;

import android.util.Log;

public class Logger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
