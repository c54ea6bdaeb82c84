// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

/** The map's zoom and centre at the end of a transform. */
public class MapState {
    private final double zoomLevel;
    private final GeoCoordinate center;

    public MapState(float orientation, float tilt, double zoomLevel, GeoCoordinate center) {
        this.zoomLevel = zoomLevel;
        this.center = center;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public GeoCoordinate getCenter() {
        return center;
    }
}
