package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * The internal data of a route: the route and the map objects that draw it, added and removed
 * as a group.
 */
public class RouteData {

    private final MapRoute route;
    private final List<MapObject> parts = new ArrayList<MapObject>();

    private RouteData(MapRoute route) {
        this.route = route;
    }

    public static RouteData fromMapRoute(MapRoute route) {
        return new RouteData(route);
    }

    /**
     * @return the objects that draw the route; the public MapRoute carries no geometry, so there
     * are none.
     */
    public List<MapObject> getMapObjects() {
        return parts;
    }

    public static MapRoute toMapRoute(RouteData routeData) {
        return routeData.route;
    }
}
