// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

/** Holds the map's nested types. */
public class Map {
    public enum Animation {
        NONE, LINEAR
    }

    public interface OnSchemeChangedListener {
        void onMapSchemeChanged(String scheme);
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }

    /** Supplies the views of marker info bubbles. */
    public interface InfoBubbleAdapter {
    }
}
