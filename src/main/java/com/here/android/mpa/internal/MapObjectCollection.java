package com.here.android.mpa.internal;

import com.here.android.mpa.mapping.MapObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The objects of a map view, shared by the UI thread, which adds and removes them, and the GL
 * thread, which draws them holding this collection's monitor. Changes take the same monitor, and
 * the list is copy-on-write, so a loop over getObjects() never sees it change.
 */
public class MapObjectCollection {

    private final boolean allowDuplicates;
    private final CopyOnWriteArrayList<MapObject> objects = new CopyOnWriteArrayList<MapObject>();
    private int zoomLevel;

    /**
     * @param allowDuplicates whether an object already held may be added again.
     */
    public MapObjectCollection(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public List<MapObject> getObjects() {
        return objects;
    }

    /**
     * @return false for null, or for an object already held when duplicates are not allowed.
     */
    public synchronized boolean addObject(MapObject mapObject) {
        if (mapObject == null || (!allowDuplicates && objects.contains(mapObject))) {
            return false;
        }
        return objects.add(mapObject);
    }

    public synchronized void removeObject(MapObject mapObject) {
        objects.remove(mapObject);
    }

    /**
     * Makes every object build its drawables again from its current icon on the next frame.
     */
    public synchronized void refresh() {
        for (MapObject mapObject : objects) {
            MapObjectHelper.getImpl(mapObject).reloadDrawables();
        }
    }

    /**
     * @param zoomLevel the view's whole zoom level, set before every frame's objects are drawn.
     */
    public synchronized void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
}
