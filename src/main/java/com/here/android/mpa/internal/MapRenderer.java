/*
 * Declares the calls a map model makes on its view: a touch test for the info bubble, redraw and
 * animation requests, notices that a transform began, ended or changed the map state, and adding,
 * removing and picking of map objects, tile layers and routes.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.util.List;

/**
 * The channel from the model (MapDisplay) to the view (MapViewImpl), handed out by
 * MapViewImpl.getMapViewAccesser().
 */
public interface MapRenderer {
    boolean isBubbleTouched(MotionEvent motionEvent);

    void clearViewAnimation();

    void invalidateView();

    void notifyTransformStart();

    void notifyTransformEnd();

    void notifyMapStateChanged(boolean animated);

    void notifyMapAnimationChanged(Map.Animation animation, boolean sendSignals);

    boolean addMapObject(MapObject mapObject);

    void removeMapObject(MapObject mapObject);

    /**
     * Picking comes in two forms: objects at a single screen point, or objects within a screen
     * rectangle.
     */
    List<ViewObject> getViewObjects(PointF point);

    List<ViewObject> getViewObjectsInRect(RectF rect);

    boolean addTileLayer(MapDataItem mapDataItem);

    boolean removeTileLayer(MapDataItem mapDataItem);

    void addMapRoute(MapRoute mapRoute);

    void removeMapRoute(MapRoute mapRoute);

    void refreshTiles();

    int getMapType();
}
