/*
 * Stand-in for the ExpandableLayout library's Utils, which no registry serves: the interpolator
 * factory that the invoice section's arrow animation uses.
 */
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {
    public static final int LINEAR_INTERPOLATOR = 0;

    public static TimeInterpolator createInterpolator(int interpolatorType) {
        return interpolatorType == LINEAR_INTERPOLATOR ? new LinearInterpolator() : new AccelerateDecelerateInterpolator();
    }
}
