/*
 * Callback interface for map view events. Each method passes the MapViewImpl that sent the event,
 * so one listener can serve several views. The nested MapEventListener implements all eight
 * methods with empty bodies, so a subclass overrides only the events it handles.
 */
package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;

/**
 * Map view events, each with the view that sends it.
 */
public interface BubbleMapListener {
    void onMapTransformStart(MapViewImpl view);

    void onMapTransformEnd(MapViewImpl view);

    /** A LINEAR animation starts. */
    void onMapStateChanged(MapViewImpl view, boolean animated);

    /**
     * sendSignals is passed through from the sender unchanged; the interface gives it no meaning
     * of its own.
     */
    void onMapAnimationChanged(MapViewImpl view, Map.Animation animation, boolean sendSignals);

    void onOverlayAdded(MapViewImpl view, MapEvent overlay);

    void onFrameChanged(MapViewImpl view);

    void onMapObjectAdded(MapViewImpl view, MapObject object);

    void onMapObjectRemoved(MapViewImpl view, MapObject object);

    /**
     * Adapter with empty bodies; subclasses override what they need.
     */
    class MapEventListener implements BubbleMapListener {
        /**
         * A subclass that overrides only this method leaves the other seven as no-ops.
         */
        @Override
        public void onMapTransformStart(MapViewImpl view) {
        }

        @Override
        public void onMapTransformEnd(MapViewImpl view) {
        }

        @Override
        public void onMapStateChanged(MapViewImpl view, boolean animated) {
        }

        @Override
        public void onMapAnimationChanged(MapViewImpl view, Map.Animation animation, boolean sendSignals) {
        }

        @Override
        public void onOverlayAdded(MapViewImpl view, MapEvent overlay) {
        }

        @Override
        public void onFrameChanged(MapViewImpl view) {
        }

        @Override
        public void onMapObjectAdded(MapViewImpl view, MapObject object) {
        }

        @Override
        public void onMapObjectRemoved(MapViewImpl view, MapObject object) {
        }
    }
}
