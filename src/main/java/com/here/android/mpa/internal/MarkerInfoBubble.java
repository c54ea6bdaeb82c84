package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.MapMarker;

/**
 * Holds, for the whole process, the marker whose info bubble is open.
 */
public class MarkerInfoBubble {

    private static volatile MapMarker marker;

    /**
     * @return the marker whose info bubble is open, or null when none is.
     */
    public static MapMarker getMarker() {
        return marker;
    }

    public static void setMarker(MapMarker openMarker) {
        marker = openMarker;
    }
}
