package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.OnMapRenderListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapViewImpl extends MapViewBase implements MapViewCallbacks {

    private GestureDetector gestureDetector;
    /**
     * Created by the first addOverlay and grown without duplicates; stays null until then.
     */
    private ArrayList<MapEvent> allMapOverlays;
    private ArrayList<MapEvent> availableBaseMaps;
    /**
     * Read by positionListener; only FOLLOW changes behaviour in this view.
     */
    private PositionMode positionMode = PositionMode.NONE;
    private MapDisplay mapImpl;
    private Rect copyrightBounds;
    private CopyrightView copyright;
    public boolean mapReady = false;
    private MapTouchHandler touchHandler = new MapTouchHandler();
    /**
     * True while a long press has selected a marker; onTouchEvent then sends every event to
     * touchHandler instead of the map gestures.
     */
    private boolean markerTouchActive = false;
    private PositioningManager.OnPositionChangedListener positionListener = new PositioningManager.OnPositionChangedListener() {

        @Override
        public void onPositionUpdated(PositioningManager.LocationMethod locationMethod, GeoPosition geoPosition, boolean isMapMatched) {
            // Keeps the current zoom and recentres without animation on every update; in the other
            // modes updates are ignored.
            if (positionMode == PositionMode.FOLLOW) {
                mapImpl.animateTo(MercatorProjection.toNormalizedX(geoPosition.getCoordinate()),
                        MercatorProjection.toNormalizedY(geoPosition.getCoordinate()), mapImpl.getZoomLevel(),
                        Map.Animation.NONE, false);
            }
        }

        @Override
        public void onPositionFixChanged(PositioningManager.LocationMethod locationMethod, PositioningManager.LocationStatus locationStatus) {

        }
    };

    public MapDisplay getMapImpl() {
        return mapImpl;
    }

    private PositioningManager positioningManager;
    private TouchGestureController mapGestureHandler;
    /**
     * Created at construction, before setupView builds mapViewListeners, which is why each notify
     * method below checks that list for null.
     */
    private MapRenderer mapViewAccessor = new MapRenderer() {
        @Override
        public boolean isBubbleTouched(MotionEvent motionEvent) {
            // Counts as touched only when a bubble exists, is not GONE and the event falls inside
            // it.
            return currentBubbleView != null && currentBubbleView.getVisibility() != View.GONE
                    && currentBubbleView.isTouchInside(motionEvent);

        }

        @Override
        public void clearViewAnimation() {
            clearAnimation();
        }

        @Override
        public void invalidateView() {
            invalidate();
        }

        @Override
        public void notifyTransformStart() {
            // Map transform listeners are told first, then the bubble listeners under the list's
            // lock.
            onTransformStart();
            if (mapViewListeners != null) {
                synchronized (mapViewListeners) {
                    for (BubbleMapListener listener : mapViewListeners) {
                        listener.onMapTransformStart(MapViewImpl.this);
                    }
                }
            }
        }

        @Override
        public void notifyTransformEnd() {
            onTransformEnd();
            if (mapViewListeners != null) {
                synchronized (mapViewListeners) {
                    for (BubbleMapListener listener : mapViewListeners) {
                        listener.onMapTransformEnd(MapViewImpl.this);
                    }
                }
            }
        }

        @Override
        public void notifyMapStateChanged(boolean animated) {
            if (mapViewListeners != null) {
                synchronized (mapViewListeners) {
                    for (BubbleMapListener listener : mapViewListeners) {
                        listener.onMapStateChanged(MapViewImpl.this, animated);
                    }
                }
            }

        }


        @Override
        public void notifyMapAnimationChanged(Map.Animation animation, boolean sendSignals) {
            if (mapViewListeners != null) {
                synchronized (mapViewListeners) {
                    for (BubbleMapListener listener : mapViewListeners) {
                        listener.onMapAnimationChanged(MapViewImpl.this, animation, sendSignals);
                    }
                }
            }
        }

        @Override
        public boolean addMapObject(MapObject mapObject) {
            return MapViewImpl.this.addMapObject(mapObject);
        }

        @Override
        public void removeMapObject(MapObject mapObject) {
            MapViewImpl.this.removeMapObject(mapObject);
        }

        @Override
        public List<ViewObject> getViewObjects(PointF point) {
            return MapViewImpl.this.getViewObjects(point);
        }

        @Override
        public List<ViewObject> getViewObjectsInRect(RectF rect) {
            return MapViewImpl.this.getViewObjectsInRect(rect);
        }


        @Override
        public boolean addTileLayer(MapDataItem mapDataItem) {
            return mapRenderer.addTileLayer(mapDataItem);
        }

        @Override
        public boolean removeTileLayer(MapDataItem mapDataItem) {
            return mapRenderer.removeTileLayer(mapDataItem);
        }

        @Override
        public void addMapRoute(MapRoute mapRoute) {
            MapViewImpl.this.addMapRoute(mapRoute);
        }

        @Override
        public void removeMapRoute(MapRoute mapRoute) {
            MapViewImpl.this.removeMapRoute(mapRoute);
        }

        @Override
        public void refreshTiles() {
            // A render is requested after the refresh so the new tiles get drawn.
            mapRenderer.refreshTiles();
            notifyRendererUpdate();
        }

        @Override
        public int getMapType() {
            return mapType;
        }
    };
    /**
     * Only the release callback acts: it ends marker mode so the next gesture goes back to the
     * map.
     */
    private MarkerTouchListener markerTouchListener = new MarkerTouchListener() {
        @Override
        public void onMarkerPress(MapMarker marker, PointF point) {

        }

        @Override
        public void onMarkerRelease(MapMarker marker, PointF point) {
            markerTouchActive = false;
        }

        @Override
        public void onMarkerLongPress(MapMarker marker, PointF point) {

        }
    };


    private boolean suspended;

    private MapObjectCollection mapObjectManager;

    private int enabledMapLayers;

    private int bubbleFillColor;
    private int bubbleStrokeColor;
    private int bubbleStrokeWidth;
    private int bubbleContentPadding;
    private Rect bubbleBoundsPrimary;
    private Rect bubbleBoundsSecondary;
    private MapInfoBubble currentBubbleView;
    private ArrayList<BubbleMapListener> mapViewListeners;
    private MapEvent baseMap;
    private MapRenderController mapRenderer;
    private int mapType;
    private ImageView copyrightLogo;
    private Integer mapTypeOverride;
    /**
     * Set by the first onTransformStart and cleared by onTransformEnd, so a start is announced
     * once per transform however often notifyTransformStart runs.
     */
    private Boolean transformStarted = false;
    /**
     * Default provider key, and also what setMapProvider falls back to.
     */
    private MapEvent mapProvider = new MapEvent("normal.day.grey");


    protected MapViewImpl(Context context) {
        super(context);


    }


    /**
     * Map type and override are stored before setupView, because initMapComponents passes them to
     * the MapRenderController it creates.
     */
    public void init(int mapType, Integer mapTypeOverride) {
        mapSettings = MapSettings.getInstance(context);
        this.mapType = mapType;
        this.mapTypeOverride = mapTypeOverride;
        setupView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero dimension, or a display not yet set, leaves everything unchanged.
        if(w == 0 || h == 0 || this.mapImpl == null) return ;
        mapImpl.setViewBounds(
                new RectF(0.0f, 0.0f, w, h));
        // The zoom is truncated for centering, so 12.8 is passed as 12.
        mapImpl.getGeoScreenConverter().setCenterFromSize((int) mapImpl.getZoomLevel(),
                mapImpl.getViewBounds().height(), mapImpl.getViewBounds().width());
        // Signalled so listeners see the new frame as the end of a transform.
        mapViewAccessor.notifyTransformEnd();

    }

    public void setupView() {
        this.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Created before initMapComponents, because the addOverlay calls there iterate this list.
        this.mapViewListeners = new ArrayList<BubbleMapListener>();
        this.applicationContext = MapApplicationContext.getInstance();
        mapSettings = MapSettings.getInstance(context.getApplicationContext());
        // Registers this view for settings callbacks.
        mapSettings.addListener(this);

        // Bubble style defaults, readable and replaceable through the bubble getters and setters
        // below.
        this.bubbleFillColor = 0x88222222;
        this.bubbleStrokeColor = Color.BLACK;
        this.bubbleStrokeWidth = 2;
        this.bubbleContentPadding = 10;
        this.bubbleBoundsPrimary = new Rect();
        this.bubbleBoundsSecondary = new Rect();
        this.suspended = false;

        this.setBackgroundColor(Color.WHITE);
        // The info bubble's tail is drawn outside the bubble's body.
        this.setClipChildren(false);
        this.initCopyright();
        this.initMapComponents();
    }

    /**
     * Pending X/Y are taken from the centre before centerOnLastPosition moves the map. A saved
     * viewport is restored after that, once there is a map to move. Gestures are created here
     * because they need the MapDisplay.
     */
    public void setMapImpl(MapDisplay mapImpl) {
        this.mapImpl = mapImpl;
        // Default zoom; a saved archive read below overrides it.
        this.mapImpl.setZoomLevel(12.0);
        this.mapImpl.setPendingX(MercatorProjection.toNormalizedX(mapImpl.getCenterCoordinate()));
        this.mapImpl.setPendingY(MercatorProjection.toNormalizedY(mapImpl.getCenterCoordinate()));
        centerOnLastPosition();
        this.persistViewState(false);
        initGestures();

        // The renderer exists once init has run; it is bound to this view only now that a display
        // is set.
        if (mapRenderer != null)
            mapRenderer.setMapView(this);

        // updateViewport dereferences mapImpl, so it can only run after the assignment above.
        updateViewport();
        // Resumes the renderer that initMapComponents paused through resetRenderer.
        refreshMapRenderer();
    }

    private void initGestures() {
        mapGestureHandler = new TouchGestureController(mapImpl);
        touchHandler.setMap(mapImpl);
        // addListener skips duplicates, so calling setMapImpl again does not register
        // markerTouchListener twice.
        touchHandler.addListener(markerTouchListener);
        // The detector's only job is to feed long presses into marker selection.
        gestureDetector = new GestureDetector(context, new LongPressListener());
    }

    private void centerOnLastPosition() {
        // AppContext is initialised before PositioningManager.getInstance is called.
        AppContext.init(context);
        positioningManager = PositioningManager.getInstance();
        // positionListener stays registered after this and moves the map only in FOLLOW mode.
        positioningManager.addListener(positionListener);

        GeoPosition lastPosition = positioningManager.getLastKnownPosition();
        // Without a last known position, a fixed fallback coordinate is used, the same one
        // persistViewState falls back to.
        if (lastPosition != null)
            mapImpl.moveToCoordinate(new GeoCoordinate(lastPosition.getCoordinate().getLatitude(), lastPosition.getCoordinate().getLongitude()),
                    Map.Animation.NONE);
        else
            mapImpl.moveToCoordinate(new GeoCoordinate(49.25914, -123.00777), Map.Animation.NONE);

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        // In marker mode everything goes to touchHandler; otherwise the gesture controller decides
        // the result, and the long-press detector sees only single-pointer events and never
        // changes the return value.
        if (!markerTouchActive) {
            if (mapGestureHandler != null)
                handled = mapGestureHandler.onTouch(this, motionEvent);
            if (gestureDetector != null && motionEvent.getPointerCount() == 1)
                gestureDetector.onTouchEvent(motionEvent);
            return handled;
        } else {
            if (touchHandler != null)
                handled = touchHandler.onTouch(motionEvent);
            return handled;
        }
    }

    public MapGesture getMapGesture() {
        return mapGestureHandler;
    }

    public List<MapObject> getAllMapObjects() {
        // Null before initMapComponents creates the collection.
        return mapObjectManager != null ? mapObjectManager.getObjects() : null;
    }


    public ArrayList<MapEvent> getAvailableBaseMaps() {
        // Built once; the same mutable list is returned on every call, and setMapProvider tests
        // membership against it.
        if (availableBaseMaps == null) {
            availableBaseMaps = new ArrayList<MapEvent>();
            availableBaseMaps.add(new MapEvent("normal.day"));
            availableBaseMaps.add(new MapEvent("terrain.day"));
            availableBaseMaps.add(new MapEvent("satellite.day"));
            availableBaseMaps.add(new MapEvent("hybrid.day"));
            availableBaseMaps.add(new MapEvent("normal.day.grey"));
        }
        return availableBaseMaps;
    }


    public ArrayList<MapEvent> getAvailableMapOverlays() {
        // A new list on each call, unrelated to the overlays added through addOverlay.
        ArrayList<MapEvent> result = new ArrayList<MapEvent>();
        result.add(new MapEvent("bitmap"));
        result.add(new MapEvent("overlay"));
        result.add(new MapEvent("traffic"));
        return result;
    }


    public MapEvent getBaseMap() {
        return baseMap;
    }


    public void setBaseMap(MapEvent baseMap) {
        this.baseMap = baseMap;
    }


    public void addOverlay(MapEvent mapOverlay) {
        if (allMapOverlays == null)
            allMapOverlays = new ArrayList<MapEvent>();
        // An overlay already present, by MapEvent.equals, is ignored and notifies no one.
        if (!allMapOverlays.contains(mapOverlay)) {
            allMapOverlays.add(mapOverlay);
            int noOfMapViewListeners = mapViewListeners.size();
            for (int i = 0; i < noOfMapViewListeners; i++) {
                mapViewListeners.get(i).onOverlayAdded(MapViewImpl.this, mapOverlay);
            }
        }
    }


    public ArrayList<MapEvent> getAllMapOverlays() {
        return allMapOverlays;
    }


    private MapRoute toRoute(MapObjectHelper coreObject) {
        MapRoute route = null;
        // Only a RouteObjectWrapper with route data yields a route; null tells the caller to keep
        // the original object.
        if (coreObject instanceof RouteObjectWrapper) {
            RouteData routeData = ((RouteObjectWrapper) coreObject).getRouteData();
            if (routeData != null) {
                route = RouteData.toMapRoute(routeData);
            }
        }

        return route;
    }


    public ArrayList<ViewObject> getViewObjects(PointF viewPoint) {
        // A zero-size rectangle at the point, so only objects whose intersects test accepts that
        // single point are returned.
        return getViewObjectsInRect(new RectF(viewPoint.x, viewPoint.y, viewPoint.x, viewPoint.y));
    }

    public ArrayList<ViewObject> getViewObjectsInRect(RectF viewRect) {
        ArrayList<ViewObject> foundObjects = new ArrayList<ViewObject>();
        GeoScreenConverter geoScreenConverter = mapImpl.getGeoScreenConverter();
        // Corners are converted so each object can be tested against both the screen rectangle and
        // the matching geo box.
        GeoCoordinate topLeft = geoScreenConverter.toGeoCoordinate(viewRect.left, viewRect.top);
        GeoCoordinate bottomRight = geoScreenConverter.toGeoCoordinate(viewRect.right, viewRect.bottom);
        GeoBoundingBox viewArea = new GeoBoundingBox(topLeft, bottomRight);
        for (MapObject mapObject : getAllMapObjects()) {
            MapObjectHelper coreObject = MapObjectHelper.getImpl(mapObject);
            if (coreObject.intersects(viewRect, viewArea)) {
                MapObject addObject = mapObject;
                MapRoute route = toRoute(coreObject);
                // Route objects are reported as their MapRoute instead of the underlying object.
                if (route != null)
                    addObject = route;
                foundObjects.add(addObject);
            }
        }
        return foundObjects;
    }

    private void addChildView(View view, int index) {
        if (view != null) {
            this.addView(view, index);
        }
    }


    public void addMapViewListener(BubbleMapListener newListener) {
        synchronized (mapViewListeners) {
            // Null and already registered listeners are ignored.
            if (newListener != null && !mapViewListeners.contains(newListener))
                mapViewListeners.add(newListener);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        // The canvas is not used. Before setMapImpl nothing happens; after it, the gesture
        // controller advances a frame and the viewport is recomputed.
        if (mapImpl != null) {
            mapGestureHandler.onDrawFrame();
            updateViewport();

        }
    }

    private void updateViewport() {

        // Falls back to the current view size when no bounds were set, so a 1080 by 1920 view
        // gives the rectangle 0,0 to 1080,1920.
        if (mapImpl.getViewBounds() == null) {
            mapImpl.setViewBounds(new RectF(0.0f, 0.0f, this.getWidth(), this.getHeight()));
        }

        GeoScreenConverter geoScreenConverter = mapImpl.getGeoScreenConverter();
        // Centering and bubble layout wait until the converter reports the map ready.
        if (geoScreenConverter != null && geoScreenConverter.isMapReady()) {
            geoScreenConverter.setCenterFromSize((int) mapImpl.getZoomLevel(),
                    mapImpl.getViewBounds().height(), mapImpl.getViewBounds().width());
            updateBubble();
        }
    }

    void notifyRendererUpdate() {
        mapRenderer.requestRender();
    }

    void refreshMapObjects() {
        mapObjectManager.refresh();
    }

    private void updateBubble() {
        if (currentBubbleView != null) {
            currentBubbleView.updateLayout();
        }
    }

    private void initCopyright() {
        copyright = new CopyrightView(context);
        copyright.attach(this);
        copyrightLogo = copyright.logoView;
        this.addView(copyrightLogo);
    }

    /**
     * Bounds are computed once, on the first layout, and reused afterwards, in this view's own
     * coordinates. With width 1080, logo width 100 and offset x -10, left is 970. bringToFront
     * keeps the logo above the renderer view.
     */
    private void layoutCopyright() {
        if (copyright != null) {
            if (copyrightBounds == null) {
                copyrightLogo.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                copyrightBounds = new Rect(this.getWidth() - copyrightLogo.getMeasuredWidth() + copyright.getOffset().x, getHeight() - copyrightLogo.getMeasuredHeight() + copyright.getOffset().y, getWidth() + copyright.getOffset().x, getHeight() + copyright.getOffset().y);
            }

            copyrightLogo.layout(copyrightBounds.left,
                    copyrightBounds.top,
                    copyrightBounds.right,
                    copyrightBounds.bottom);
            copyrightLogo.bringToFront();
        }
    }

    private void initMapComponents() {
        mapRenderer = new MapRenderController(context, mapType, mapTypeOverride);
        resetRenderer();
        initMapLayers();
        addChildView(mapRenderer.getView(), 0);
        // These overlays notify listeners, but the list created in setupView is still empty at
        // this point.
        addOverlay(new MapEvent("bitmap"));
        mapObjectManager = new MapObjectCollection(false);
        addOverlay(new MapEvent("overlay"));

        // The renderer draws from the same collection that addMapObject and removeMapObject
        // change.
        mapRenderer.setMapObjects(mapObjectManager);
    }

    private void initMapLayers() {
        DisplayManager.getInstance(getContext()).setActive(true);
        // Keys the renderer with the current provider, normal.day.grey unless it was changed.
        mapRenderer.setKey(mapProvider.getName());
    }

    // Saves the viewport to the archive file, or restores it from there.
    @SuppressWarnings("unchecked")
    private void persistViewState(boolean save) {
        // A store on the application context is built for each save or restore.
        ObjectFileStore store = new ObjectFileStore(context.getApplicationContext());
        if (save) {
            Hashtable data = new Hashtable();
            // Normalised Mercator Y is stored under viewportLat and X under viewportLon, and the
            // restore reads them back the same way.
            data.put("viewportLat", String.valueOf(MercatorProjection.toNormalizedY(mapImpl.getCenterCoordinate())));
            data.put("viewportLon", String.valueOf(MercatorProjection.toNormalizedX(mapImpl.getCenterCoordinate())));
            data.put("viewportScale", String.valueOf(mapImpl.getPixelScale()));
            data.put("kEnabledOptionalMapLayers", String.valueOf(enabledMapLayers));
            data.put("zoomLevel", String.valueOf(mapImpl.getZoomLevel()));
            store.save(data, "MapViewStateDetails.archive");

        } else {

            Hashtable data = (Hashtable) store.load("MapViewStateDetails.archive");
            if (data != null) {
                float viewportLat = Float.valueOf((String) data.get("viewportLat"));
                float viewportLon = Float.valueOf((String) data.get("viewportLon"));
                // A stored zero in either value replaces both with the fallback coordinate used by
                // centerOnLastPosition.
                if (viewportLat == 0 || viewportLon == 0) {
                    viewportLat = (float) MercatorProjection.toNormalizedY(new GeoCoordinate(49.25914, -123.00777));
                    viewportLon = (float) MercatorProjection.toNormalizedX(new GeoCoordinate(49.25914, -123.00777));
                }
                mapImpl.moveToCoordinate(MercatorProjection.toGeoCoordinate(viewportLon, viewportLat), Map.Animation.NONE);

                String zoomLevelString = (String) data.get("zoomLevel");
                // The zoom is parsed as a double and truncated, so "12.75" restores 12; a missing
                // entry gives 12.
                int zoomLevel = (zoomLevelString != null) ? (int) Double.parseDouble(zoomLevelString) : 12;


                mapImpl.setZoomLevel(zoomLevel);
            }
        }
    }


    public void setFrame(RectF frame) {
        // Acts only for a non-null frame that differs from the current bounds in at least one
        // edge, or when no bounds exist yet.
        if (frame != null && (
                mapImpl.getViewBounds() == null ||
                        (mapImpl.getViewBounds().left != frame.left ||
                                mapImpl.getViewBounds().top != frame.top ||
                                mapImpl.getViewBounds().right != frame.right ||
                                mapImpl.getViewBounds().bottom != frame.bottom))
                ) {
            mapImpl.setViewBounds(frame);
            // The view bounding box is reset to null while the bounds change.
            mapImpl.setViewBoundingBox(null);
            if (currentBubbleView != null)
                currentBubbleView.setFrame(mapImpl.getViewBounds());

            // Recentres on the pending position at the current zoom, without animation, for the
            // new frame.
            mapImpl.animateTo(mapImpl.getPendingX(), mapImpl.getPendingY(),
                    mapImpl.getZoomLevel(), Map.Animation.NONE, false);
            for (BubbleMapListener listener : mapViewListeners)
                listener.onFrameChanged(MapViewImpl.this);
        }
    }


    public void setSuspended(boolean newValue) {
        // Only the change from running to suspended saves the viewport and suspends the
        // DisplayManager; resuming just records the flag.
        if (suspended == false && newValue == true) {
            mapImpl.setViewBoundingBox(null);
            persistViewState(true);
            DisplayManager.getInstance(context.getApplicationContext()).suspend();
        }
        suspended = newValue;
    }

    public void setBubbleBoundsPrimary(Rect bubbleBoundsPrimary) {
        this.bubbleBoundsPrimary = bubbleBoundsPrimary;
    }

    public void setBubbleBoundsSecondary(Rect bubbleBoundsSecondary) {
        this.bubbleBoundsSecondary = bubbleBoundsSecondary;
    }

    public GeoCoordinate getCenter() {
        // With no centre yet, the map is first moved to the pending X/Y so that a coordinate can
        // be returned.
        if (mapImpl.getCenterCoordinate() == null) {
            mapImpl.moveToCoordinate(MercatorProjection.toGeoCoordinate(mapImpl.getPendingX(), mapImpl.getPendingY()), Map.Animation.NONE);
        }
        return mapImpl.getCenterCoordinate();
    }


    public boolean addMapObject(MapObject mapObject) {
        boolean success = false;
        // Returns false when init has not run or the object is already present.
        if (mapObjectManager != null && !mapObjectManager.getObjects().contains(mapObject)) {
            // The object is bound to this view before it enters the collection.
            MapObjectHelper.getImpl(mapObject).setMapView(this);
            success = mapObjectManager.addObject(mapObject);
            if (success) {
                for (BubbleMapListener listener : mapViewListeners) {
                    listener.onMapObjectAdded(MapViewImpl.this, mapObject);
                }

            }
        }
        return success;
    }

    /**
     * There is no presence check: listeners are notified and a transform end is signalled even
     * for an object never added.
     */
    public void removeMapObject(MapObject mapObject) {

        mapObjectManager.removeObject(mapObject);
        MapObjectHelper coreObject = MapObjectHelper.getImpl(mapObject);
        coreObject.setMapView(null);
        // The object's drawables are released and queued for deletion by the renderer, then its
        // tile layer is removed.
        mapRenderer.queueGlDeletes(coreObject.releaseDrawables());
        mapRenderer.removeTileLayer(coreObject.getDataItem());
        int noOfMapViewListeners = mapViewListeners.size();
        for (int i = 0; i < noOfMapViewListeners; i++) {
            mapViewListeners.get(i).onMapObjectRemoved(MapViewImpl.this, mapObject);
        }
        mapViewAccessor.notifyTransformEnd();
    }

    void addMapRoute(MapRoute mapRoute) {
        // Added straight to the collection, with no view binding and no listener callbacks, unlike
        // addMapObject.
        if (mapRoute != null)
            mapObjectManager.addObject(mapRoute);
    }

    void removeMapRoute(MapRoute mapRoute) {
        if (mapRoute != null)
            mapObjectManager.removeObject(mapRoute);
    }

    public MapApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(MapApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Rect getBubbleBoundsSecondary() {
        return bubbleBoundsSecondary;
    }

    public Rect getBubbleBoundsPrimary() {
        return bubbleBoundsPrimary;
    }

    public int getBubbleContentPadding() {
        return bubbleContentPadding;
    }

    public void setBubbleContentPadding(int bubbleContentPadding) {
        this.bubbleContentPadding = bubbleContentPadding;
    }

    public int getBubbleFillColorARGB() {
        return bubbleFillColor;
    }

    public void setBubbleFillColorARGB(int bubbleFillColorARGB) {
        this.bubbleFillColor = bubbleFillColorARGB;
    }

    public int getBubbleStrokeColorARGB() {
        return bubbleStrokeColor;
    }

    public void setBubbleStrokeColorARGB(int bubbleStrokeColorARGB) {
        this.bubbleStrokeColor = bubbleStrokeColorARGB;
    }

    public int getBubbleStrokeWidth() {
        return bubbleStrokeWidth;
    }

    public void setBubbleStrokeWidth(int bubbleStrokeWidth) {
        this.bubbleStrokeWidth = bubbleStrokeWidth;
    }

    public double getMaxZoomlevel() {
        return mapImpl.getMaxZoomLevel();
    }

    public double getMinZoomlevel() {
        return mapImpl.getMinZoomLevel();
    }

    public RectF getFrame() {
        return mapImpl.getViewBounds();
    }

    public void setCurrentBubbleView(MapInfoBubble bubbleView) {
        currentBubbleView = bubbleView;
    }

    public MapInfoBubble getCurrentBubbleView() {
        return currentBubbleView;
    }

    public CopyrightView getCopyright() {
        return copyright;
    }

    public void onTransformStart() {
        CopyOnWriteArrayList<Map.OnTransformListener> transformListeners = mapImpl.getTransformListeners();
        if (transformListeners != null) {
            synchronized (transformListeners) {
                // Only the first start after an end notifies.
                if (!transformStarted) {
                    transformStarted = true;
                    for (Map.OnTransformListener listener : transformListeners)
                        listener.onMapTransformStart();
                }
            }
        }

    }

    public void onTransformEnd() {
        CopyOnWriteArrayList<Map.OnTransformListener> transformListeners = mapImpl.getTransformListeners();
        if (transformListeners != null) {
            synchronized (transformListeners) {
                // Every end notifies with a fresh MapState built from the current zoom and centre,
                // whether or not a start was announced.
                for (Map.OnTransformListener listener : transformListeners)
                    listener.onMapTransformEnd(new MapState(0, 0, mapImpl.getZoomLevel(), getCenter()));
                transformStarted = false;
            }
        }
    }

    /**
     * A provider that is not available is replaced by "normal.day.grey". When the stored provider
     * differs from that, the renderer is rekeyed, its tiles refreshed and a redraw requested. With
     * no renderer, only the field changes.
     */
    public void setMapProvider(MapEvent mapProvider) {
        // Membership uses MapEvent.equals against getAvailableBaseMaps.
        if (!this.getAvailableBaseMaps().contains(mapProvider))
            mapProvider = new MapEvent("normal.day.grey");
        if (!this.mapProvider.equals(mapProvider)) {
            this.mapProvider = mapProvider;
            if (mapRenderer != null) {
                mapRenderer.setKey(this.mapProvider.getName());
                mapRenderer.refreshTiles();
                mapRenderer.requestRedraw();
            }
        }
    }

    public MapEvent getMapProvider() {
        return mapProvider;
    }

    public double getLatitudeSpan() {
        // Top minus bottom latitude; a box from 50 down to 49 gives 1.
        return mapImpl.getViewBoundingBox().getTopLeft().getLatitude()
                - mapImpl.getViewBoundingBox().getBottomRight().getLatitude();
    }

    public double getLongitudeSpan() {
        // Right minus left longitude; a box from -124 to -123 gives 1.
        return mapImpl.getViewBoundingBox().getBottomRight().getLongitude() -
                mapImpl.getViewBoundingBox().getTopLeft().getLongitude();
    }

    public void setDisplayFramesPerSecond(boolean showFPS) {
        mapRenderer.getRenderer().setShowFps(showFPS);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs on every layout: the renderer is rebound and its view stretched over this whole
        // view, for example 0,0 to 1080,1920, before the logo is placed.
        mapRenderer.setMapView(this);
        mapRenderer.getView().layout(0, 0, right - left, bottom - top);
        layoutCopyright();
    }

    public MapDisplayApi getMapImplProxy() {
        return mapImpl;
    }

    public double getZoomLevel() {
        return this.mapImpl.getZoomLevel();
    }

    public void setZoomLevel(double zoomLevel) {
        this.mapImpl.setZoomLevel(zoomLevel);
    }

    public void refreshMapRenderer() {
        if (mapImpl != null && mapRenderer != null) {
            // Counterpart of resetRenderer, which pauses; does nothing until both a display and a
            // renderer exist.
            mapRenderer.onResume();
            mapRenderer.setMapView(this);
        }
    }

    public void resetRenderer() {
        if (mapRenderer != null) {
            mapRenderer.onPause();
        }
    }

    public MapRenderer getMapViewAccesser() {
        return mapViewAccessor;
    }


    public void clearTouchState() {
        // Clears the selection only; markerTouchActive is left as it is, and no listener is told.
        touchHandler.clearSelection();
    }

    public Bitmap getMarkerBitmap(MapMarker marker) {
        Bitmap markerBitmap = null;
        // Returns null when the marker or its icon is null.
        if (marker != null) {
            Image image = marker.getIcon();
            if (image != null) {
                markerBitmap = IconBitmapFactory.from(image).getBitmap();
            }
        }
        return markerBitmap;
    }


    public Bitmap getBitmapFromMarkerInfoBubble() {
        // The marker comes from the static MarkerInfoBubble.getMarker, not from currentBubbleView.
        MapMarker bubbleMapMarker = MarkerInfoBubble.getMarker();
        if (bubbleMapMarker == null) {
            return null;
        }
        return getMarkerBitmap(bubbleMapMarker);
    }


    public void addMarkerTouchListener(MarkerTouchListener listener) {
        touchHandler.addListener(listener);
    }

    public void removeMarkerTouchListener(MarkerTouchListener listener) {
        touchHandler.removeListener(listener);
    }


    public void addRenderListener(OnMapRenderListener mapRenderListener) {
        mapRenderer.addRenderListener(mapRenderListener);
    }

    public void removeRenderListener(OnMapRenderListener mapRenderListener) {
        mapRenderer.removeRenderListener(mapRenderListener);
    }


    /**
     * In FOLLOW mode each new position moves the map there.
     */
    public void setPositionMode(PositionMode positionMode) {
        this.positionMode = positionMode;
    }

    public enum PositionMode {
        NONE,
        FOLLOW,
        SENSOR
    }

    /**
     * Only long presses are overridden; other gestures keep the SimpleOnGestureListener defaults.
     */
    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // A false result keeps the map gestures in charge; a true one sends later events to
            // touchHandler until a release.
            markerTouchActive = touchHandler.selectMarkerAt(new PointF(e.getX(), e.getY()));

        }
    }


}
