// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

import java.util.ArrayList;
import java.util.List;

/** A group of map objects that is added and removed as one. */
public class MapContainer extends MapObject {
    private final List<MapObject> objects = new ArrayList<MapObject>();

    public boolean addMapObject(MapObject object) {
        return object != null && !objects.contains(object) && objects.add(object);
    }

    public boolean removeMapObject(MapObject object) {
        return objects.remove(object);
    }

    public List<MapObject> getAllMapObjects() {
        return new ArrayList<MapObject>(objects);
    }
}
