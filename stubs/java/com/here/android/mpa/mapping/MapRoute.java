// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

/** A route drawn on the map; its parts are internal route data. */
public class MapRoute extends MapObject {
}
