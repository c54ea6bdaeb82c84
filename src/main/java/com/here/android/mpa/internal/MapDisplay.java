/*
 * Holds the camera of a tile map (center, zoom and a base tile size) and converts between screen
 * pixels and normalized Mercator coordinates from 0 to 1, using a pixel scale of 2^zoom times the
 * base size. Animated moves, pans and box fits go through animateTo. animateTo clamps the target
 * to the current view box. It then either applies the target at once through setCenterAndZoom or
 * runs a 20-frame linear animation that a Handler steps every 10 ms. Most calls hand transform
 * notices, map objects or tile layers to the renderer, so setRenderer has to come first. Scheme
 * and language choices live in the shared MapSettings store, and listeners sit in copy-on-write
 * lists.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.PositionIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapDisplay implements MapDisplayApi {

    /**
     * Camera state for this display; center, zoom, view box and pixel scale are all read from it.
     */
    private ViewState state = new ViewState();

    private MapRenderer renderer;

    public void setRenderer(MapRenderer renderer) {
        this.renderer = renderer;
    }

    private CopyOnWriteArrayList<Map.OnSchemeChangedListener> schemeListeners =
            new CopyOnWriteArrayList<Map.OnSchemeChangedListener>();

    private CopyOnWriteArrayList<Map.OnTransformListener> transformListeners =
            new CopyOnWriteArrayList<Map.OnTransformListener>();

    /**
     * Size in pixels of the hit box that getViewRect builds around a touch point; 51 reaches 25
     * pixels to each side.
     */
    private int viewportWidth = 51;

    private int viewportHeight = 51;

    /**
     * Screen size of the map view. It is null until setViewBounds or setCenterAndZoom fills it;
     * until then width and height read as 0 and toGeoCoordinate returns null.
     */
    private RectF viewBounds;

    /**
     * Screen point that zoomAroundPoint mirrors the touch point through; it must be set before
     * that call.
     */
    private PointF pivot;

    private SchemeNotifier schemeNotifier = MapEngineFactory.getInstance();

    private GestureState gestureState = new GestureState();

    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates this
     * object; the linear animation runs there.
     */
    private Handler handler = new Handler();

    /**
     * Per-frame increments of a linear animation, each one twentieth of the way from start to
     * target.
     */
    private double animZoomStep;
    private double animStepX;
    private double animStepY;

    /**
     * Running values of the linear animation; animFramesLeft counts down from 20.
     */
    private double animZoom;
    private double animCenterX;
    private double animCenterY;
    private int animFramesLeft;

    /**
     * Steps the animation and reposts itself every 10 ms while stepAnimation reports more to do.
     * An exception is logged and ends the loop, because the repost is then skipped.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                try {
                    if (stepAnimation()) {
                        handler.postDelayed(this, 10);
                    }
                } catch (Exception e) {
                    Log.e("MapDisplay", "Animation Interrupted: " + e.getMessage() + ": animation count: " + animFramesLeft);
                }
            }
        }
    };

    /**
     * Leaf map objects added so far, keyed by the hash code of their helper so that remove can
     * find them and refresh can add them again.
     */
    private SparseArray<MapObject> markerObjects = new SparseArray<MapObject>();

    private PositionIndicator positionIndicator;

    private Map.InfoBubbleAdapter infoBubbleAdapter;

    private boolean interactive;

    private double frameScale = 1000.0;
    
    private Context appContext = AppContext.getContext();
    
    private GeoScreenConverter geoScreenConverter = new GeoScreenConverter(this);

    /**
     * Reads the base tile size from the renderer's map type, which changes the pixel scale, then
     * gives every tracked object to the renderer again.
     */
    public void refresh() {
        state.setBaseSize(renderer.getMapType());
        updateMarkers();
    }

    private void updateMarkers() {
        for (int i = 0 ; i < markerObjects.size(); i++) {
            renderer.addMapObject(markerObjects.valueAt(i));
        }
    }

    GestureState getGestureState() {
        return gestureState;
    }

    public void setViewBounds(RectF bounds) {
        viewBounds = bounds;
    }

    public RectF getViewBounds() {
        return viewBounds;
    }

    protected Context getContext() {return appContext;}

    public float getViewWidth() {
        return viewBounds == null ? 0 : viewBounds.width();
    }

    public float getViewHeight() {
        return viewBounds == null ? 0 : viewBounds.height();
    }

    public void setCenter(GeoCoordinate coord) {
        state.setCenter(coord);
    }

    /**
     * A zoom of -1.0 means keep the current zoom; any other value outside 2 to 18 throws, and a
     * null coordinate does nothing. Setting the view box to null marks it stale, so the next read
     * rebuilds it once the map is ready.
     */
    public void moveToCoordinateAtZoom(GeoCoordinate coord, Map.Animation anim, double zoomLevel) {

        if (zoomLevel != -1.0 && (zoomLevel > getMaxZoomLevel() || zoomLevel < getMinZoomLevel())) {
            throw new IllegalArgumentException("New zoom level value is out of range.");
        } else if (coord != null) {
            setViewBoundingBox(null);

            if (zoomLevel == -1.0) {
                zoomLevel = state.getZoom();
            }

            // With no animation, zoom and center are applied directly between the transform start
            // and end notifications, and the pending position follows the new center.
            if (anim == Map.Animation.NONE) {
                renderer.notifyTransformStart();
                state.setZoom(zoomLevel);
                state.setCenter(coord);
                pendingX = MercatorProjection.toNormalizedX(coord);
                pendingY = MercatorProjection.toNormalizedY(coord);
                renderer.notifyTransformEnd();
            } else if (geoScreenConverter.isMapReady() && (getViewHeight() > 0) && (getViewWidth() > 0)) {
                animateTo(MercatorProjection.toNormalizedX(coord), MercatorProjection.toNormalizedY(coord), zoomLevel, anim, false);
            } else {
                // map not ready or view has no size yet: keep the requested center as pending position
                pendingX = MercatorProjection.toNormalizedX(coord);
                pendingY = MercatorProjection.toNormalizedY(coord);
            }
        }
    }

    /**
     * Passes the current zoom back in, so only the center changes.
     */
    public void moveToCoordinate(GeoCoordinate geoCoordinate, Map.Animation animation) {
        moveToCoordinateAtZoom(geoCoordinate, animation, getZoomLevel());
    }

    /**
     * The point is converted at the current camera; when the view has no bounds the result is null
     * and the move does nothing.
     */
    public void moveToScreenPointAtZoom(PointF pointF, Map.Animation animation, double zoomLevel) {
        moveToCoordinateAtZoom(toGeoCoordinate(pointF), animation, zoomLevel);
    }

    public void setPivot(PointF point) {
        pivot = point;
    }

    public PointF getPivot() {
        return pivot;
    }

    /**
     * Fits the box to the whole view, so the view bounds must already be set.
     */
    public void zoomToBoundingBox(GeoBoundingBox box, Map.Animation anim) {
        zoomToBoundingBoxInView(box, (int)getViewBounds().width(), (int) getViewBounds().height(), anim);
    }

    public void zoomToBoundingBoxInView(GeoBoundingBox box, int width, int height, Map.Animation anim) {
        double centerX = MercatorProjection.toNormalizedX(box.getCenter());
        double centerY = MercatorProjection.toNormalizedY(box.getCenter());
        RectF normalizedBox = MercatorProjection.toNormalizedRect(box);
        double scale;

        // scale is pixels per normalized unit that fits the box. A box 0.01 wide and 0.005 tall in
        // an 800 by 600 view gives min(600/0.005, 800/0.01) = min(120000, 80000) = 80000. A flat
        // box uses only the side it has.
        if (normalizedBox.height() == 0 && normalizedBox.width() == 0) {
            // passed box is a point, use zoom factor instead
            scale = ZoomLimits.maxZoomScale(getBaseSize());
        } else if (normalizedBox.height() == 0) {
            scale = width / normalizedBox.width();
        } else if (normalizedBox.width() == 0) {
            scale = height / normalizedBox.height();
        } else {
            scale = Math.min((double) (height / normalizedBox.height()), (double) (width / normalizedBox.width()));
        }

        // This turns the pixel scale into a zoom level as log2 of the ratio to the display zoom.
        // For example, a scale of 1024 with a display zoom of 256 gives 2.
        scale = Math.log(scale / getBaseSize()) / Math.log(2.0);

        // The fitted zoom is scaled by a factor from 0.97 to 0.99 so the box sits slightly inside
        // the view. At zoom 18 the factor is 0.99; at zoom 2 it is 0.97; at zoom 10 it is 0.98,
        // giving 9.8.
        animateTo(centerX, centerY, ((0.99) - 0.02 * ((getMaxZoomLevel() - scale) / (getMaxZoomLevel() - getMinZoomLevel()))) * scale, anim, false);

        // With NONE, animateTo already sent a transform start and setZoomLevel an end before the
        // center moved; this sends one more end once the center is set.
        if (anim == Map.Animation.NONE) {
            renderer.notifyTransformEnd();
        }
    }

    /**
     * Dragging from (100,100) to (150,100) gives dx = -50, so the center shifts 50 pixels west and
     * the content follows the finger; the int cast drops fractions.
     */
    public void panByOffset(PointF from, PointF to) {
        panByPixels((int) (from.x - to.x), (int) (from.y - to.y), Map.Animation.NONE);
    }


    public double getMaxZoomLevel() {
        return 18.0;
    }

    public double getMinZoomLevel() {
        return 2.0;
    }

    /**
     * ViewState.setZoom ignores values outside 2 to 18, but the transform end is sent either way.
     */
    public void setZoomLevel(double zoomLevel) {
        state.setZoom(zoomLevel);
        renderer.notifyTransformEnd();
    }

    /**
     * Unlike moveToCoordinateAtZoom, an out-of-range level returns quietly here instead of
     * throwing; -1.0 still keeps the current zoom.
     */
    public void setZoomLevelAnimated(double zoomLevel, Map.Animation animation) {

        if (zoomLevel != (-1.0) && (zoomLevel > getMaxZoomLevel() || zoomLevel < getMinZoomLevel())) {
            return;
        }

        moveToCoordinateAtZoom(state.getCenterCoordinate(), animation, zoomLevel);
    }


    /**
     * First recenters on the touch point and zooms with no animation. The touch point mirrored
     * through the pivot then becomes the target, read at the new zoom. With pivot (400,300) and
     * touch (500,300) the target is (300,300).
     */
    public void zoomAroundPoint(double zoomLevel, PointF pointF, Map.Animation animation) {

        moveToCoordinate(toGeoCoordinate(pointF), Map.Animation.NONE);

        setZoomLevel(zoomLevel);

        PointF center = getPivot();
        float diffX = center.x - pointF.x;
        float diffY = center.y - pointF.y;

        float finalX = center.x + diffX;
        float finalY = center.y + diffY;

        GeoCoordinate targetCoordinate = toGeoCoordinate(new PointF(finalX, finalY));

        moveToCoordinate(targetCoordinate, animation);
    }

    public double getZoomLevel() {
        return state.getZoom();
    }

    public double getScaleFactor(double d) {
        return 0.0;
    }

    /**
     * Builds a new list on each call, so callers may change it without affecting later calls.
     */
    public List<String> getAvailableSchemes() {

        List<String> schemes = new ArrayList<String>();

        schemes.add("normal.day");
        schemes.add("satellite.day");
        schemes.add("terrain.day");
        schemes.add("hybrid.day");
        schemes.add("normal.day.grey");

        return schemes;
    }

    public String getMapScheme() {
        return MapSettings.getInstance().getSetting("MAP-SCHEME");
    }

    /**
     * Does nothing when the scheme is unchanged. Otherwise the order is: store the setting, tell
     * the engine the old and new names, reload tiles, then tell listeners.
     */
    public void setMapScheme(String scheme) {

        String oldScheme = MapSettings.getInstance().getSetting("MAP-SCHEME");

        if (!scheme.contentEquals(oldScheme)) {
            MapSettings.getInstance().setSetting("MAP-SCHEME", scheme);

            schemeNotifier.onSchemeChanged(oldScheme, scheme);

            renderer.refreshTiles();

            notifySchemeChanged(scheme);
        }
    }

    public GeoCoordinate getCenterCoordinate() {
            return state.getCenterCoordinate();
    }

    /**
     * Divides the pixel offset from the view center by the pixel scale. In an 800-wide view, a
     * point at x 600 with a scale of 262144 (base 256 at zoom 10) lies 200/262144, about 0.00076,
     * east of the center.
     */
    public GeoCoordinate toGeoCoordinate(PointF pointF) {

        if (pointF == null) {
            throw new NullPointerException("PointF is out of range.");
        } else if (getCenterCoordinate() == null || getViewBounds() == null) {
            return null;
        }

            double centerX = MercatorProjection.toNormalizedX(getCenterCoordinate());
            double deltaX = pointF.x - getViewBounds().width() / 2.0;
            double x = centerX + (deltaX / getPixelScale());

            double centerY = MercatorProjection.toNormalizedY(getCenterCoordinate());
            double deltaY = pointF.y - getViewBounds().height() / 2.0;
            double y = centerY + (deltaY / getPixelScale());

            return new GeoCoordinate(MercatorProjection.yToLatitude(y), MercatorProjection.xToLongitude(x));
    }

    /**
     * Keeps input order; entries are null when the view has no bounds.
     */
    public List<GeoCoordinate> toGeoCoordinates(List<PointF> pointFList) {

        List<GeoCoordinate> coordinates = new ArrayList<GeoCoordinate>();

        for (int i = 0; i < pointFList.size(); i++) {
            coordinates.add(toGeoCoordinate(pointFList.get(i)));
        }

        return coordinates;
    }

    /**
     * Inverse of toGeoCoordinate and needs view bounds and a center. Coordinates outside the view
     * map to points beyond its edges.
     */
    public PointF toScreenPoint(GeoCoordinate geoCoordinate) {

        double deltaX = (MercatorProjection.toNormalizedX(geoCoordinate) - MercatorProjection.toNormalizedX(getCenterCoordinate()));
        float x = (float) ((getViewBounds().width() / 2.0) + deltaX * getPixelScale());

        double deltaY = (MercatorProjection.toNormalizedY(geoCoordinate) - MercatorProjection.toNormalizedY(getCenterCoordinate()));
        float y = (float) ((getViewBounds().height() / 2.0) + deltaY * getPixelScale());

        return new PointF(x, y);
    }

    public List<PointF> toScreenPoints(List<GeoCoordinate> geoCoordinateList) {

        List<PointF> points = new ArrayList<PointF>();

        for (int i = 0; i < geoCoordinateList.size(); i++) {
            points.add(toScreenPoint(geoCoordinateList.get(i)));
        }

        return points;
    }

    /**
     * Rebuilt from the converter when the map is ready and the view has bounds; otherwise the last
     * stored box, which is null after a move.
     */
    public GeoBoundingBox getBoundingBox() {
        return state.getViewBox();
    }

    /**
     * addIfAbsent keeps each listener once; null is ignored.
     */
    public void addSchemeChangedListener(Map.OnSchemeChangedListener onSchemeChangedListener) {
        if (onSchemeChangedListener != null) {
            schemeListeners.addIfAbsent(onSchemeChangedListener);
        }
    }

    public void removeSchemeChangedListener(Map.OnSchemeChangedListener onSchemeChangedListener) {
        if (onSchemeChangedListener != null) {
            schemeListeners.remove(onSchemeChangedListener);
        }
    }

    /**
     * Iteration walks a snapshot taken when the loop starts, so a listener may remove itself
     * during the call without disturbing the loop.
     */
    public void notifySchemeChanged(String scheme) {

        if (schemeListeners != null) {
            synchronized (schemeListeners) {
                for (Map.OnSchemeChangedListener listener : schemeListeners) {
                    listener.onMapSchemeChanged(scheme);
                }
            }
        }
    }

    /**
     * Reports true whatever setPrimaryLanguage returns.
     */
    public boolean useDefaultLocale() {
        // default to system locale
        setPrimaryLanguage(Locale.getDefault());
        return true;
    }

    /**
     * Builds a tag such as fr or en-US from the locale and maps it through LocaleCodeUtil. It
     * stores the tag only when the result is non-empty; otherwise the old setting stays and false
     * is returned.
     */
    public boolean setPrimaryLanguage(Locale locale) {
        boolean rv = false;

        String code = locale.getCountry().isEmpty() ? locale.getLanguage() : (locale.getLanguage() + "-" + locale.getCountry());
        code = LocaleCodeUtil.toIso3Language(code);
        if (StringUtils.isNotEmpty(code)) {
            MapSettings.getInstance().setSetting("PRIMARY-LANGUAGE", code);
            rv = true;
        }

        return rv;
    }

    public boolean setSecondaryLanguage(Locale locale) {
        boolean rv = false;

        // A null locale clears the secondary language and counts as success.
        if (locale == null) {
            MapSettings.getInstance().setSetting("SECONDARY-LANGUAGE", "");
            rv = true;
        } else {
            String code = locale.getCountry().isEmpty() ? locale.getLanguage() : (locale.getLanguage() + "-" + locale.getCountry());
            code = LocaleCodeUtil.toIso3Language(code);
            if (StringUtils.isNotEmpty(code)) {
                MapSettings.getInstance().setSetting("SECONDARY-LANGUAGE", code);
                rv = true;
            }
        }

        return rv;
    }

    public String getPrimaryLanguage() {
        return MapSettings.getInstance().getSetting("PRIMARY-LANGUAGE");
    }

    public String getSecondaryLanguage() {
        return MapSettings.getInstance().getSetting("SECONDARY-LANGUAGE");
    }

    public void addTransformListener(Map.OnTransformListener onTransformListener) {
        if (onTransformListener != null) {
            transformListeners.addIfAbsent(onTransformListener);
        }
    }

    public void removeTransformListener(Map.OnTransformListener onTransformListener) {
        if (onTransformListener != null) {
            transformListeners.remove(onTransformListener);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it change which listeners are
     * notified.
     */
    public CopyOnWriteArrayList<Map.OnTransformListener> getTransformListeners() {
        return transformListeners;
    }


    /**
     * Camera values; zoom and center are volatile so other threads see the latest write without
     * locking. viewBox serves as a cache that setBounds overwrites, and bounds is only carried
     * through copies.
     */
    public class ViewState {

        private volatile double zoom;
        private volatile GeoCoordinate center;
        private GeoBoundingBox viewBox;
        private GeoBoundingBox bounds;
        private int baseSize;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Starts at zoom 10 over a fixed center with an empty view box. Until setBaseSize runs,
         * 2^zoom times 0 is 0, and the pixel scale is whatever ZoomLimits gives for a base of 0.
         */
        ViewState() {
            zoom = 10.0;
            center = new GeoCoordinate(49.282729, -123.120738);
            viewBox = new GeoBoundingBox(new GeoCoordinate(0.0, 0.0), new GeoCoordinate(0.0, 0.0));
            bounds = null;
            baseSize = 0;
        }

        ViewState(GeoCoordinate center, double zoom, GeoBoundingBox viewBox, GeoBoundingBox bounds, int baseSize) {
            this.zoom = zoom;
            this.center = center;
            this.viewBox = viewBox;
            this.bounds = bounds;
            this.baseSize = baseSize;
        }

        public GeoCoordinate getCenterCoordinate() {
            return center;
        }

        void setCenter(GeoCoordinate center) {
            this.center = center;
        }

        public double getZoom() {
            return zoom;
        }

        /**
         * Values outside 2 to 18 are dropped and the old zoom stays.
         */
        void setZoom(double zoom) {
            if (2.0 <= zoom && zoom <= 18.0) {
                this.zoom = zoom;
            }
        }

        /**
         * With a ready converter and view bounds, the box is recomputed from the full view
         * rectangle on each call; otherwise the stored value is returned.
         */
        public GeoBoundingBox getViewBox() {
            if(geoScreenConverter != null             && 
               geoScreenConverter.isMapReady()        &&
               getViewBounds() != null) {
                viewBox = null;

                if (viewBox == null)  {
                    viewBox = geoScreenConverter.toBoundingBox(0.0F, 0.0F, getViewBounds().width(), getViewBounds().height(), viewBox);
                }
            }

            return viewBox;
        }

        /**
         * Writes viewBox, not bounds; passing null is how moves mark the box stale.
         */
        public void setBounds(GeoBoundingBox bounds) {
            this.viewBox = bounds;
        }

        /**
         * With base 256, zoom 10 gives 262144 and zoom 10.5 gives about 370727 after the int cast,
         * before clamping to the ZoomLimits range for that base.
         */
        public int getPixelScale() {
            int scale = (int)(Math.pow(2.0, getZoom()) * baseSize);
            int minScale = ZoomLimits.minZoomScale(baseSize);
            int maxScale = ZoomLimits.maxZoomScale(baseSize);

            if (scale < minScale) {
                scale = minScale;
            } else if (scale > maxScale) {
                scale = maxScale;
            }

            return scale;
        }

        /**
         * Also registers the size with ZoomRegistry.
         */
        public void setBaseSize(int baseSize) {
            this.baseSize = baseSize;
            ZoomRegistry.setBaseSize(baseSize);
        }

        public int getBaseSize() {
            return baseSize;
        }

        /**
         * Synchronized so all five fields are read under one lock; the new state shares the same
         * center and box objects, not copies.
         */
        synchronized public ViewState copy() {
            return new ViewState(this.center, this.zoom, this.viewBox, this.bounds, this.baseSize);
        }

        /**
         * Zooms count as equal within 1e-4, and the centers must be equal; view box, bounds and
         * base size are ignored.
         */
        @Override
        public boolean equals(Object object) {
            boolean answer = true;

            if (object != this) {
                if (! (object instanceof ViewState)) {
                    answer = false;
                } else {
                    ViewState other = (ViewState) object;
                    answer = Math.abs(zoom - other.zoom) < 1e-4
                          && java.util.Objects.equals(center, other.center);
                }
            }

            return answer;
        }

        @Override
        public int hashCode() {
            return 217 + (int)(this.getZoom());
        }
    }

    public ViewState copyState() {
        return state.copy();
    }

    /**
     * Null marks the view box stale; see ViewState.setBounds.
     */
    public void setViewBoundingBox(GeoBoundingBox box) {
        state.setBounds(box);
    }

    public GeoBoundingBox getViewBoundingBox() {
        return state.getViewBox();
    }

    public int getPixelScale() {
        return state.getPixelScale();
    }

    /**
     * Divides pixels by the pixel scale to get normalized units. Positive dx moves east and
     * positive dy south, since normalized y grows downward as toScreenPoint shows.
     */
    @Override
    public void panByPixels(int dx, int dy, Map.Animation animation) {
        double centerX = MercatorProjection.toNormalizedX(getCenterCoordinate());
        double x = (float) dx / getPixelScale() + centerX;
        double centerY = MercatorProjection.toNormalizedY(getCenterCoordinate());
        animateTo(x, (float) dy / getPixelScale() + centerY, getZoomLevel(), animation, false);
    }

    /**
     * Last target in normalized Mercator units, set by direct moves and by every applied frame.
     */
    private double pendingX;
    private double pendingY;

    public double getPendingX() {
        return pendingX;
    }

    public void setPendingX(double pendingX) {
        this.pendingX = pendingX;
    }

    public double getPendingY() {
        return pendingY;
    }

    public void setPendingY(double pendingY) {
        this.pendingY = pendingY;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Centers a viewport-sized box on the point. With 51 and point (100,200) the box starts at
     * (75,175) and is 51 pixels square.
     */
    public ViewRect getViewRect(PointF pointF) {
        int x = (int)pointF.x;
        int y = (int)pointF.y;
        return new ViewRect(x - ((viewportWidth - 1) >> 1),
                y - ((viewportHeight - 1) >> 1),
                viewportWidth, viewportHeight);
    }

    /**
     * The redraw is queued on the UI thread before the lock is taken. Inside the lock, zoom is
     * clamped to 2..18. A missing view size falls back to 1.6 times the display, so 1080 by 1920
     * gives 1728 by 3072. Converter, pending position and center are then set before the renderer
     * hears of the change.
     */
    protected void setCenterAndZoom(double x, double y, double zoom, boolean shouldEmitSignals) {

        UiThread.post(new Runnable() {

            public void run() {
                renderer.invalidateView();
            }
        });

        synchronized (this) {
            setZoomLevel(MercatorProjection.clamp(zoom, 2.0, 18.0));

            if (getViewBounds() == null) {
                WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                setViewBounds(new RectF(0, 0, 1.6f * display.getWidth(), 1.6f * display.getHeight()));
            }

            geoScreenConverter.setCenterFromSize((float)getZoomLevel(), getViewBounds().height(), getViewBounds().width());
            setPendingX(x);
            setPendingY(y);
            setCenter(new GeoCoordinate(MercatorProjection.yToLatitude(y), MercatorProjection.xToLongitude(x)));
            renderer.notifyMapAnimationChanged(Map.Animation.NONE, shouldEmitSignals);
        }
    }



    /**
     * Targets are normalized Mercator x and y. LINEAR sets up 20 steps and lets the handler run
     * them; every other mode applies the target at once.
     */
    public void animateTo(double x, double y, double zoom, Map.Animation mode, boolean sendSignals) {

        x = clampToBounds( x, 0 );
        y = clampToBounds( y, 1 );

        setViewBoundingBox(null);

        if (mode.equals(Map.Animation.LINEAR)) {
            // Moving from x 0.50 to 0.60 gives animStepX = -0.005. stepAnimation subtracts it each
            // frame, so after 20 frames the center reaches 0.60. Zoom from 10 to 12 grows by 0.1
            // per frame.
            animZoomStep = (zoom - getZoomLevel()) / 20.0;

            double cx = MercatorProjection.toNormalizedX(getCenterCoordinate());
            double cy = MercatorProjection.toNormalizedY(getCenterCoordinate());

            animStepX = (cx - x) / 20.0;
            animStepY = (cy - y) / 20.0;

            animZoom = getZoomLevel();
            animCenterX = cx;
            animCenterY = cy;
            animFramesLeft = 20;

            renderer.notifyMapStateChanged(sendSignals);
            // A delay of 0 queues the first frame right away on the handler's thread; the runnable
            // reposts itself after that.
            handler.postDelayed(animationRunnable, 0);
        } else {
            renderer.notifyTransformStart();
            setCenterAndZoom(x, y, zoom, sendSignals);
        }
    }

    /**
     * The limits come from the current view box, so they track the current zoom rather than the
     * target zoom. Before the view has a size there is no box, and the value is kept.
     */
    private double clampToBounds( Double val, int index ){
        GeoBoundingBox bbox = this.getViewBoundingBox();
        if( bbox == null ) {
            return val;
        }

        GeoCoordinate center = bbox.getCenter();
        GeoCoordinate nw = bbox.getTopLeft();

        // return value in mercator coordinates
        double diffLng = MercatorProjection.toNormalizedX(center) - MercatorProjection.toNormalizedX(nw);
        // Both offsets are half the view box size in normalized units, measured from the center to
        // the north-west corner.
        double diffLat = MercatorProjection.toNormalizedY(center) - MercatorProjection.toNormalizedY(nw);

        switch(index){
            // A view box 0.2 wide gives diffLng 0.1, so x is kept between 0.1 and 0.9.
            case 0: // lng - constraints (0 to 1)
                if( val < 0+diffLng ) {
                    val = (double) 0 + diffLng;
                }
                if( val > 1-diffLng ) {
                    val = 1 - diffLng;
                }
                break;
            case 1: // lat - constraints (0 to 1)
                if( val < 0+diffLat ) {
                    val = 0 + diffLat;
                }
                if( val > 1-diffLat ) {
                    val = 1 - diffLat;
                }
                break;
            default: // nothing
                break;
        }

        return val;

    }


    /**
     * Each call with frames left advances one frame. The call after the last frame applies the
     * final values again, stops the handler and sends the transform end, so a linear move takes 21
     * runs about 10 ms apart.
     */
    private boolean stepAnimation() {

        boolean animating = true;

        if (animFramesLeft > 0) {
            animCenterX -= animStepX;
            animCenterY -= animStepY;
            animZoom += animZoomStep;
            animFramesLeft--;

            // Each frame goes back through animateTo, so it is clamped and applied as a
            // non-animated move with signals on.
            animateTo(animCenterX, animCenterY, animZoom, Map.Animation.NONE, true);
        } else {
            animateTo(animCenterX, animCenterY, animZoom, Map.Animation.NONE, true);
            stopAnimation();
            animating = false;
        }

        return animating;
    }

    private void stopAnimation() {
        // Drops any frame still queued before the end notice goes out.
        handler.removeCallbacks(animationRunnable);
        renderer.notifyTransformEnd();
    }

    public void invalidate() {
        renderer.notifyTransformEnd();
    }

    public void requestRender() {
        renderer.clearViewAnimation();
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return renderer.isBubbleTouched(event);
    }

    /**
     * Containers and routes are taken apart; only leaf objects reach the renderer directly and are
     * kept for refresh.
     */
    public boolean addMapObject(MapObject mapObject) {

        boolean answer = true;

        // A container's children are added recursively. The result stays true whatever the
        // children's results are.
        if (mapObject instanceof MapContainer) {
            MapContainer mapContainer = (MapContainer) mapObject;

            addMapObjects(mapContainer.getAllMapObjects());
        } else if (mapObject instanceof MapRoute) {
            MapRoute mapRoute = (MapRoute) mapObject;

            // A route is drawn only if its parts were added.
            answer = addMapObjects(RouteData.fromMapRoute(mapRoute).getMapObjects());

            if (answer) {
                renderer.addMapRoute(mapRoute);
            }

        } else {

            answer = renderer.addMapObject(mapObject);

            // The key is the helper's hash code, so adding the same object twice leaves one entry.
            markerObjects.put(MapObjectHelper.getImpl(mapObject).hashCode(), mapObject);
        }

        return answer;
    }

    /**
     * Returns true for any non-empty list, even when some objects were rejected, and false for
     * null or empty.
     */
    public boolean addMapObjects(List<MapObject> mapObjects) {

        boolean answer = false;

        if (mapObjects != null && !mapObjects.isEmpty()) {

            for (MapObject mapObject : mapObjects) {
                addMapObject(mapObject);
            }

            answer = true;
        }

        return answer;
    }

    /**
     * Mirrors addMapObject: containers and routes are taken apart, and leaf objects leave both the
     * renderer and the tracking map.
     */
    public boolean removeMapObject(MapObject mapObject) {

        if (mapObject instanceof MapContainer) {
            MapContainer mapContainer = (MapContainer) mapObject;

            removeMapObjects(mapContainer.getAllMapObjects());
        } else if (mapObject instanceof MapRoute) {
            MapRoute mapRoute = (MapRoute) mapObject;

            removeMapObjects(RouteData.fromMapRoute(mapRoute).getMapObjects());

            renderer.removeMapRoute(mapRoute);
        } else {

            // An open info bubble is hidden before its marker is removed.
            if (mapObject instanceof MapMarker) {
                MapMarker marker = (MapMarker)mapObject;
                if(marker.isInfoBubbleVisible()){
                    marker.hideInfoBubble();
                }
            }

            MapObjectHelper mapObjectHelper = MapObjectHelper.getImpl(mapObject);
            renderer.removeMapObject(mapObject);
            markerObjects.remove(mapObjectHelper.hashCode());
        }

        // The view unbinds each drawn object as it removes it. The method always returns true.
        return true;
    }

    public boolean removeMapObjects(List<MapObject> mapObjects) {

        boolean answer = false;

        if (mapObjects != null && !mapObjects.isEmpty()) {

            for (MapObject mapObject : mapObjects) {
                removeMapObject(mapObject);
            }

            answer = true;
        }

        return answer;
    }

    public List<ViewObject> getViewObjectsAt(PointF pointF) {
        return renderer.getViewObjects(pointF);
    }

    /**
     * ViewRect holds an origin and a size, while RectF needs left, top, right and bottom, so the
     * size is added to the origin.
     */
    public List<ViewObject> getViewObjectsIn(ViewRect viewRect) {
        return renderer.getViewObjectsInRect(new RectF(viewRect.getX(), viewRect.getY(), viewRect.getX() + viewRect.getWidth(), viewRect.getY() + viewRect.getHeight()));
    }

    public GeoScreenConverter getGeoScreenConverter() {
        return geoScreenConverter;
    }

    public int getBaseSize() {
        return state.getBaseSize();
    }

    public void setInfoBubbleAdapter(Map.InfoBubbleAdapter infoBubbleAdapter) {
        this.infoBubbleAdapter = infoBubbleAdapter;
    }

    public Map.InfoBubbleAdapter getInfoBubbleAdapter(){
        return infoBubbleAdapter;
    }

    /**
     * After a layer is added, its tile address for x 0, y 0, zoom 1 is checked. A non-empty
     * address without the host string tested here tells the scheme notifier that tiles come from
     * another source.
     */
    public boolean addMapData(MapDataItem mapDataItem) {
        boolean status = renderer.addTileLayer(mapDataItem);

        if (status) {
            String schemeStr = mapDataItem.getTileUrl(0, 0, 1);

            if (!TextUtils.isEmpty(schemeStr) && !schemeStr.contains("here.com")) {
                schemeNotifier.onExternalTileSource(getMapScheme());
            }
        }

        return status;
    }

    public boolean removeMapData(MapDataItem mapDataItem) {
        return renderer.removeTileLayer(mapDataItem);
    }

    /**
     * Created on first request and reused afterwards.
     */
    public PositionIndicator getPositionIndicator() {
        if (positionIndicator == null) {
            positionIndicator = PositionIndicatorFactory.create(new PositionIndicatorFactory(appContext, this));
        }

        return positionIndicator;
    }

}
