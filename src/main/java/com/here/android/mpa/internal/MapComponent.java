package com.here.android.mpa.internal;

/**
 * Base class of the map's components.
 */
public class MapComponent {
}
