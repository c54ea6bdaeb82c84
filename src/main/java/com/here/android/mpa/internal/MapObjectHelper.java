package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The internal peer of a public MapObject: one per object, bound to the map view that shows it.
 * Each frame the renderer places it at its coordinate's screen point, builds its drawables and
 * draws them; picking tests it against a screen rectangle.
 */
public class MapObjectHelper {

    /**
     * Weak keys, and helpers hold their object weakly, so a dropped object takes its helper along.
     */
    private static final Map<MapObject, MapObjectHelper> helpers =
            new WeakHashMap<MapObject, MapObjectHelper>();

    private final WeakReference<MapObject> object;
    private MapViewImpl mapView;
    PointF screenPosition = new PointF();
    BitmapMarkerDrawable drawable;
    private boolean onScreen;

    MapObjectHelper(MapObject object) {
        this.object = new WeakReference<MapObject>(object);
    }

    /**
     * @return the helper of the object, made on first use.
     */
    public static MapObjectHelper getImpl(MapObject mapObject) {
        synchronized (helpers) {
            MapObjectHelper helper = helpers.get(mapObject);
            if (helper == null) {
                helper = mapObject instanceof MapRoute
                        ? new RouteObjectWrapper((MapRoute) mapObject) : new MapObjectHelper(mapObject);
                helpers.put(mapObject, helper);
            }
            return helper;
        }
    }

    MapObject getObject() {
        return object.get();
    }

    private MapMarker getMarker() {
        MapObject mapObject = object.get();
        return mapObject instanceof MapMarker ? (MapMarker) mapObject : null;
    }

    private Bitmap getIconBitmap(MapMarker marker) {
        return marker.getIcon() == null ? null : IconBitmapFactory.from(marker.getIcon()).getBitmap();
    }

    /**
     * Binds the object to the view that shows it, or unbinds it with null.
     */
    public void setMapView(MapViewImpl mapView) {
        this.mapView = mapView;
    }

    /**
     * Opens or closes the info bubble of the view that shows the object. A closed bubble and its
     * content are gone, and map moves leave them so until the bubble is opened again.
     */
    public void setInfoBubbleVisible(boolean visible) {
        MapInfoBubble bubble = mapView == null ? null : mapView.getCurrentBubbleView();
        if (bubble != null) {
            bubble.setVisibility(visible ? View.VISIBLE : View.GONE);
            bubble.getContentView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @return the tile source the object brings along; markers bring none.
     */
    public MapDataItem getDataItem() {
        return null;
    }

    public String getKey() {
        return Integer.toString(hashCode());
    }

    /**
     * @return whether the object is drawn even while the map is busy; none is.
     */
    public boolean isAlwaysDrawn() {
        return false;
    }

    public boolean isVisible() {
        MapObject mapObject = object.get();
        return mapObject != null && mapObject.isVisible();
    }

    /**
     * @return a marker's coordinate as a box of no size, or null for an object without one.
     */
    public GeoBoundingBox getBoundingBox() {
        MapMarker marker = getMarker();
        if (marker == null || marker.getCoordinate() == null) {
            return null;
        }
        return new GeoBoundingBox(marker.getCoordinate(), marker.getCoordinate());
    }

    /**
     * @param position the screen point of the object, y growing downward.
     */
    public void setScreenPosition(PointF position) {
        screenPosition = position;
    }

    /**
     * Builds a marker's drawable from its icon, once.
     */
    public void loadDrawables(Context context) {
        MapMarker marker = getMarker();
        if (drawable == null && marker != null) {
            Bitmap icon = getIconBitmap(marker);
            if (icon != null) {
                drawable = new BitmapMarkerDrawable(icon);
            }
        }
    }

    /**
     * Hands the drawable's GL objects over for deletion and drops it, once the object is off the map.
     */
    List<GlResource> releaseDrawables() {
        List<GlResource> released = drawable != null ? drawable.releaseGlResources() : new ArrayList<GlResource>();
        drawable = null;
        return released;
    }

    /**
     * Drops the drawables, so the next frame builds them again from the current icon.
     */
    void reloadDrawables() {
        drawable = null;
    }

    /**
     * Decides whether the icon, centred on the screen position, lies at least partly in the view.
     */
    public void layout(int viewportWidth, int viewportHeight, TileRenderer.ViewTransform transform) {
        onScreen = drawable != null && RectF.intersects(iconRect(screenPosition),
                new RectF(0, 0, viewportWidth, viewportHeight));
    }

    /**
     * Draws the icon at the screen position; the renderer's y axis points up, so y is flipped.
     */
    public void draw(TileRenderer renderer, float[] projectionMatrix, int viewportWidth,
                     int viewportHeight) {
        if (onScreen) {
            drawable.prepare();
            drawable.draw(renderer, projectionMatrix, screenPosition.x,
                    viewportHeight - screenPosition.y);
        }
    }

    public void updateLayout(int viewportWidth, int viewportHeight) {
        if (onScreen) {
            drawable.update();
        }
    }

    /**
     * A marker with an icon is hit where its icon, centred on the coordinate's current screen
     * point, meets the screen rectangle; one without is hit where its coordinate lies in the box.
     */
    public boolean intersects(RectF screenRect, GeoBoundingBox geoBox) {
        MapMarker marker = getMarker();
        if (marker == null || marker.getCoordinate() == null) {
            return false;
        }
        GeoCoordinate coordinate = marker.getCoordinate();
        if (getIconBitmap(marker) == null || mapView == null) {
            return coordinate.getLatitude() <= geoBox.getTopLeft().getLatitude()
                    && coordinate.getLatitude() >= geoBox.getBottomRight().getLatitude()
                    && coordinate.getLongitude() >= geoBox.getTopLeft().getLongitude()
                    && coordinate.getLongitude() <= geoBox.getBottomRight().getLongitude();
        }
        // A screen rectangle of no size, a point, meets the icon when it lies inside it.
        return RectF.intersects(iconRect(mapView.getMapImpl().toScreenPoint(coordinate)), screenRect);
    }

    private RectF iconRect(PointF center) {
        Bitmap icon = getIconBitmap(getMarker());
        float halfWidth = icon.getWidth() / 2f;
        float halfHeight = icon.getHeight() / 2f;
        return new RectF(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth,
                center.y + halfHeight);
    }
}
