package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.Map;

/**
 * The part of MapDisplay that the info bubble may use.
 */
public interface MapDisplayApi {
    /**
     * Moves the map centre by dx/dy screen pixels; a positive dy moves the content up.
     */
    void panByPixels(int dx, int dy, Map.Animation animation);
}
