package com.here.android.mpa.internal;

/**
 * Pixel scales (pixels per Mercator unit) at the minimum zoom 2 and the maximum zoom 18.
 */
public class ZoomLimits {
    static int minZoomScale(int baseSize) {
        return baseSize << 2;
    }

    static int maxZoomScale(int baseSize) {
        return baseSize << 18;
    }
}
