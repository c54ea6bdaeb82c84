package com.here.android.mpa.internal;

/**
 * Marks a map view that MapSettings keeps as its listener.
 */
public interface MapViewCallbacks {
}
