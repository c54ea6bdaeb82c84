// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

/** The marker of the device's position on a map. */
public class PositionIndicator {
}
