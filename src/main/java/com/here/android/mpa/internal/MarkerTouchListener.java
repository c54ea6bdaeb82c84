package com.here.android.mpa.internal;

import android.graphics.PointF;

import com.here.android.mpa.mapping.MapMarker;

/**
 * Told about a marker that a long press selected: the long press itself, then presses while the
 * finger moves and the release when it lifts.
 */
public interface MarkerTouchListener {

    void onMarkerPress(MapMarker marker, PointF point);

    void onMarkerRelease(MapMarker marker, PointF point);

    void onMarkerLongPress(MapMarker marker, PointF point);
}
