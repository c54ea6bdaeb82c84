package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.MapRoute;

/**
 * The helper of a MapRoute; picking reports the route itself rather than its parts.
 */
public class RouteObjectWrapper extends MapObjectHelper {

    RouteObjectWrapper(MapRoute route) {
        super(route);
    }

    /**
     * @return the route's data, or null once the route is gone.
     */
    public RouteData getRouteData() {
        MapRoute route = (MapRoute) getObject();
        return route == null ? null : RouteData.fromMapRoute(route);
    }
}
