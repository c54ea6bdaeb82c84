/*
 * Null and empty count alike: a Rect is empty when left >= right or top >= bottom.
 */
package com.here.android.mpa.internal;

import android.graphics.Rect;

public class RectUtils {
    public static boolean isNullOrEmpty(Rect rect) {
        return rect == null || rect.isEmpty();
    }
}
