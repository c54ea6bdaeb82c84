package com.here.android.mpa.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.OnMapRenderListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the tile layers, the renderer and the surface view, and turns map and renderer callbacks
 * into tile updates and frame requests.
 */
public class MapRenderController {

    /**
     * Copy-on-write lists, because the UI and GL threads iterate them while layers and listeners
     * are added or removed; each loop sees a snapshot.
     */
    private CopyOnWriteArrayList<TileLayer> tileLayers = new CopyOnWriteArrayList<TileLayer>();
    Context context;
    private TileRenderer renderer;
    private MapSurfaceView surfaceView;
    private int mapId;
    MapDisplay.ViewState viewport;
    private long lastUpdateTime;
    private int scrollX;
    private int scrollY;
    private boolean needsUpdate = false;
    private String key;
    private boolean forceRedraw;
    private CopyOnWriteArrayList<Runnable> postDrawTasks = new CopyOnWriteArrayList<Runnable>();
    private CopyOnWriteArrayList<Runnable> preDrawTasks = new CopyOnWriteArrayList<Runnable>();

    /**
     * Handles notifications from underlying tile layers.
     */
    private TileLayer.Listener tileLayerListener = new TileLayer.Listener() {

        @Override
        public void onTileReady(BitmapTile tile) {
            renderer.queueTile(tile);
        }

        @Override
        public void onTileReleased(BitmapTile tile) {
            // The texture is deleted by the next frame, on the GL thread.
            renderer.releaseTileTexture(tile);
        }

        @Override
        public void onTilesChanged(boolean needsUpdate) {
            // Read and cleared by pushTilesIfNeeded().
            MapRenderController.this.needsUpdate = needsUpdate;
        }

        @Override
        public void onRedrawNeeded() {
            if (surfaceView != null) {
                surfaceView.requestRender();
            }
        }

    };

    private TileRenderer.RendererListener renderListener = new TileRenderer.RendererListener() {

        @Override
        public void onPreDraw() {
            // Queued tasks run before the tile computation, so any map setting they pass is
            // applied first.
            runPreDrawTasks();
            updateVisibleTiles();
            for (OnMapRenderListener listener : renderListeners) {
                listener.onPreDraw();
            }
        }

        @Override
        public void onPostDraw(boolean finished, long time) {
            // these may have changed again
            updateLayersViewport();
            for (OnMapRenderListener listener : renderListeners) {
                listener.onPostDraw(finished, time);
            }
            // Post-draw tasks run after every listener has seen onPostDraw.
            runPostDrawTasks();
        }

        @Override
        public void onSizeChanged(int width, int height) {
            for (OnMapRenderListener listener : renderListeners) {
                listener.onSizeChanged(width, height);
            }

            for (TileLayer tileLayer : tileLayers) {
                tileLayer.onSizeChanged(width, height);
            }
        }

        @Override
        public void onGraphicsDetached() {
            for (OnMapRenderListener listener : renderListeners) {
                listener.onGraphicsDetached();
            }
            // Listeners are told before the shared GL buffers and layer resources are released.
            releaseResources();
        }

        @Override
        public void onRenderBufferCreated() {
            for (OnMapRenderListener listener : renderListeners) {
                listener.onRenderBufferCreated();
            }
        }

        @Override
        public void onRenderRequested() {
            surfaceView.requestRender();
        }

        @Override
        public void onRenderingChanged(boolean value) {
            for (TileLayer tileLayer : tileLayers) {
                tileLayer.onRenderingChanged(value);
            }
        }


        @Override
        public void onClear() {
            for (TileLayer tileLayer : tileLayers) {
                tileLayer.clear();
            }
        }
    };
    MapDisplay mapImpl;
    private BubbleMapListener mapEventListener = new BubbleMapListener.MapEventListener() {

        @Override
        public void onMapAnimationChanged(MapViewImpl view, Map.Animation animation, boolean animated) {
            int pixelScale = mapImpl.getPixelScale();

            // lastPixelScale changes here only while a map view exists and is ready. A changed value
            // marks the view not ready.
            if (pixelScale != lastPixelScale && mapView != null && mapView.mapReady) {
                lastPixelScale = pixelScale;
                mapView.mapReady = false;
            }
            surfaceView.requestRender();
        }

        @Override
        public void onMapObjectAdded(MapViewImpl view, MapObject object) {
            refreshRenderer();
        }

        @Override
        public void onMapTransformStart(MapViewImpl view) {
            surfaceView.requestRender();
        }

        @Override
        public void onMapTransformEnd(MapViewImpl view) {
            surfaceView.requestRender();
        }

        @Override
        public void onFrameChanged(MapViewImpl view) {
            // Tiles are recomputed before the frame is requested, so the frame uses them.
            updateVisibleTiles();
            surfaceView.requestRender();
        }
    };

    private CopyOnWriteArrayList<OnMapRenderListener> renderListeners = new CopyOnWriteArrayList<OnMapRenderListener>();
    MapViewImpl mapView;
    static long startTimeMillis = System.currentTimeMillis();
    static final Runtime runtime = Runtime.getRuntime();
    /**
     * Volatile because the map listener and updateVisibleTiles() write it from different threads.
     */
    private volatile int lastPixelScale;
    private MapConfig config = MapConfig.getInstance();
    MapObjectCollection mapObjects;

    @SuppressLint("NewApi")
    public MapRenderController(Context context, int mapId, Integer width) {
        // The application context is kept rather than the one passed in.
        this.context = context.getApplicationContext();
        this.mapId = mapId;

        MapDataItem item = new MapDataItem("", null, -1);
        item.setMapId(mapId);
        item.setWidth(width);
        // This first layer becomes index 0. collectVisibleTiles() treats index 0 as the base
        // layer.
        addTileLayer(item);

        lastPixelScale = 131072;

        renderer = new TileRenderer(context, renderListener);

        surfaceView = new MapSurfaceView(context);
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.setRenderer(renderer);

        renderer.setClearColor(Color.WHITE);

        lastUpdateTime = 0;
        scrollX = 0;
        scrollY = 0;

        // Looper.prepare() throws if the thread already has a looper, hence the check.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Only queued here; it runs on the first draw, once a map may have been set.
        sendSettingToMap(true);
    }

    /**
     * Returns reference to internal view component.
     */
    public View getView() {
        return surfaceView;
    }

    /**
     * Adds a task to queue. The task is executed on the GL thread when changes are about to be
     * drawn, in the order the tasks were added. Note: Task will not be executed in case renderer
     * will not be drawn.
     *
     * @param task
     */
    public void queueBeforeDraw(Runnable task) {
        // Tasks are not deduplicated and stay queued until the next pre-draw pass.
        preDrawTasks.add(task);
    }

    /**
     * Runs current pre draw tasks. Should only be called on GL thread.
     */
    private void runPreDrawTasks() {
        synchronized (preDrawTasks) {
            // Runs in insertion order; each task leaves the list once it has run, so one queued
            // meanwhile runs in the next pass.
            for (Runnable task : preDrawTasks) {
                task.run();
                preDrawTasks.remove(task);
            }
        }
    }

    /**
     * Runs current post draw tasks. Should only be called on GL thread.
     */
    private void runPostDrawTasks() {
        synchronized (postDrawTasks) {
            for (Runnable task : postDrawTasks) {
                task.run();
                postDrawTasks.remove(task);
            }
        }
    }

    /*
     * Queues a task that passes the given tile rendering setting and the map scheme to the map
     * engine before the next draw.
     */
    private void sendSettingToMap(final boolean enabled) {
        queueBeforeDraw(new Runnable() {

            @Override
            public void run() {
                // Before setMapView() there is no map, and the task is dropped once it has run.
                if (mapImpl != null) {
                    if (!mapImpl.getGestureState().isSuspended()) {
                        MapEngineFactory.getInstance().setTileRenderingEnabled(enabled, mapImpl.getMapScheme());
                    }
                }
            }
        });
    }

    /**
     * Adds mapdata as tilelayer to this map wrapper.
     *
     * @param dataItem your <code>MapDataItem</code> object.
     */
    public boolean addTileLayer(MapDataItem dataItem) {
        boolean result = true;
        for (TileLayer existing : tileLayers) {
            // Identity comparison: the same MapDataItem instance is added at most once.
            if (dataItem == existing.getDataItem()) {
                result = false;
                break;
            }
        }
        if (result) {
            TileLayer layer = new TileLayer(context, dataItem, tileLayerListener);

            result = tileLayers.add(layer);
            if (result) {
                // The id is the index at the time of adding. Ids are not renumbered when layers
                // are removed.
                layer.setId(Integer.toString(tileLayers.size() - 1));
            }
        }
        return result;

    }

    /**
     * Remove Tilelayer by associated MapDataItem.
     */
    public boolean removeTileLayer(MapDataItem dataItem) {
        TileLayer result = null;
        // At most one layer matches, because addTileLayer rejects duplicates.
        for (TileLayer existing : tileLayers) {
            if (dataItem == existing.getDataItem()) {
                result = existing;
            }
        }
        boolean removed = false;
        if (result != null) {
            // Note does not support concurrent usage
            result.release();
            // invoke removal
            removed = tileLayers.remove(result);
            requestRedraw();
            surfaceView.requestRender();
        }
        return removed;
    }

    /**
     * Forces full redraw of the map.
     */
    public void requestRedraw() {
        forceRedraw = true;
        updateVisibleTiles();
    }

    private void updateVisibleTiles() {
        // Nothing happens until setMapView() has accepted a view.
        if (mapView != null) {
            synchronized (this) {
                // All calculations below use one copied state, so the view box and zoom belong
                // together.
                viewport = mapImpl.copyState();
                lastPixelScale = viewport.getPixelScale();

                GeoBoundingBox boundingBox = viewport.getViewBox();
                // Without a view box no tile range can be derived, as in updateLevel().
                if (boundingBox == null) {
                    return;
                }
                renderer.updateViewport(viewport, lastPixelScale, boundingBox.getTopLeft(), boundingBox.getBottomRight(), viewport.getViewBox());

                for (TileLayer layer : tileLayers) {
                    // Every layer is prepared before any updateTile call reaches it.
                    layer.prepareUpdate();
                }
                synchronized (mapImpl) {
                    // Snap to full zoom level
                    int zoomLevel = (int) viewport.getZoom();

                    // levels below the minimum zoom level are not loaded
                    int minLoadLevel = (int) mapImpl.getMinZoomLevel();

                    // Level up to zoomLevel-1
                    for (int levelLoaded = 1; ((zoomLevel - levelLoaded) > minLoadLevel)
                            && (levelLoaded <= 1); levelLoaded++) {
                        // The loop runs at most once: it updates zoomLevel - 1, and only while
                        // that is above the minimum. For example, zoom 12 with min 10 updates 11
                        // and then 12, while zoom 11 with min 10 updates only 11.
                        updateLevel(zoomLevel - levelLoaded);
                    }

                    // Level up to zoomLevel
                    updateLevel(zoomLevel);
                }
                // Runs after all levels have been updated, so the renderer gets one combined set.
                pushTilesIfNeeded();
            }
        }

    }

    private void updateLevel(int zoomLevel) {
        GeoBoundingBox boundingBox = viewport.getViewBox();
        // Without a view box no tile range can be derived.
        if (boundingBox == null) {
            Log.wtf("WTF", "NULL Viewable Region.");
            return;
        }
        // 2^zoom tiles per axis, e.g. 8 at zoom 3. A normalized 0.3 × 8 truncates to tile 2.
        int maxLoc = (int) Math.pow(2, zoomLevel);
        int leftTileNo = (int) (MercatorProjection.toNormalizedX(boundingBox.getTopLeft()) * maxLoc);
        int topTileNo = (int) (MercatorProjection.toNormalizedY(boundingBox.getTopLeft()) * maxLoc);

        int rightTileNo;
        // a right edge at -180 degrees reaches the end of the map
        if (boundingBox.getBottomRight().getLongitude() != -180.0) {
            rightTileNo = (int) (MercatorProjection.toNormalizedX(boundingBox.getBottomRight()) * maxLoc);
        } else {
            // Clamped below to maxLoc - 1.
            rightTileNo = maxLoc;
        }

        int bottomTileNo = (int) (MercatorProjection.toNormalizedY(boundingBox.getBottomRight()) * maxLoc);

        // center tile where the spiral search starts.
        int rootX = (int) (MercatorProjection.toNormalizedX(boundingBox.getCenter()) * maxLoc);
        int rootY = (int) (MercatorProjection.toNormalizedY(boundingBox.getCenter()) * maxLoc);

        // The tile range is clamped to 0 .. maxLoc - 1.
        int _leftTileNo = Math.max(0, leftTileNo);
        int _topTileNo = Math.max(0, topTileNo);

        // the origin (0,0) is the top left tile at given zoom, so the highest tile number is
        // maxLoc - 1
        int _rightTileNo = Math.min(maxLoc - 1, rightTileNo);
        int _bottomTileNo = Math.min(maxLoc - 1, bottomTileNo);

        // Start updating tile by spiral pattern start from center.
        updateTile(rootX, rootY, zoomLevel);
        // Rings grow until they pass the right or bottom edge. For example, root (4, 4) and right
        // edge 6 give 3 rings.
        int maxDistanceFromCenter = Math.max(_rightTileNo - rootX, _bottomTileNo - rootY) + 1;
        // main loop that goes through viewable tileNo's
        for (int distanceFromCenter = 1; distanceFromCenter <= maxDistanceFromCenter; distanceFromCenter++) {
            // Update top side
            int topY = rootY - distanceFromCenter;

            // Each side accepts its ring one row or column beyond the clamped edge, and only the
            // other axis is range-checked. The rings therefore also touch a one-tile margin around
            // the view.
            if (topY >= _topTileNo - 1) {
                for (int x = -distanceFromCenter; x <= distanceFromCenter; x++) {
                    int leftX = rootX + x;

                    if (leftX >= _leftTileNo && leftX <= _rightTileNo) {
                        updateTile(leftX, topY, zoomLevel);
                    }
                }
            }

            // Update right side
            int rightX = rootX + distanceFromCenter;

            if (rightX <= _rightTileNo + 1) {
                for (int y = -distanceFromCenter + 1; y <= distanceFromCenter; y++) {
                    // The right column runs top to bottom, starting below the top-right corner
                    // that the top row already covered.
                    topY = rootY + y;

                    if (topY >= _topTileNo && topY <= _bottomTileNo) {
                        updateTile(rightX, topY, zoomLevel);
                    }
                }
            }

            // Update bottom side
            int bottomY = rootY + distanceFromCenter;

            if (bottomY <= _bottomTileNo + 1) {
                // The bottom row runs right to left, starting left of the bottom-right corner.
                for (int x = distanceFromCenter - 1; x >= -distanceFromCenter; x--) {
                    int bottomX = rootX + x;

                    if (bottomX >= _leftTileNo && bottomX <= _rightTileNo) {
                        updateTile(bottomX, bottomY, zoomLevel);
                    }
                }
            }

            // Update left side
            int leftX = rootX - distanceFromCenter;

            if (leftX >= _leftTileNo - 1) {
                for (int y = distanceFromCenter - 1; y >= -distanceFromCenter; y--) {
                    bottomY = rootY + y;

                    if (bottomY >= _topTileNo && bottomY <= _bottomTileNo) {
                        updateTile(leftX, bottomY, zoomLevel);
                    }
                }
            }
        }
    }


    /**
     * Passes the current viewport to all tile layers.
     */
    public synchronized void updateLayersViewport() {
        // Nothing to pass until updateVisibleTiles() has copied a viewport.
        if (viewport == null) {
            return;
        }
        for (TileLayer layer : tileLayers) {
            // Synchronized with updateVisibleTiles(), so the same viewport snapshot is passed to
            // every layer.
            layer.updateViewport((int) viewport.getZoom(), mapView.getWidth(), mapView.getHeight(),
                    viewport.getViewBox(), forceRedraw);
        }
        // The full redraw has been passed on once.
        forceRedraw = false;
    }

    private void updateTile(int x, int y, int zoom) {
        for (TileLayer layer : tileLayers) {
            layer.updateTile(x, y, zoom);
        }
    }

    /**
     * Sets reference to mapview where this wrapper is located and adds render listener to it.
     *
     * @param mapView wrapper's mapview.
     */
    public void setMapView(MapViewImpl mapView) {
        // A null view, the current view or a view without a map changes nothing, but a frame is
        // still requested.
        if (mapView != null && mapView != this.mapView) {
            if (mapView.getMapImpl() != null) {
                mapImpl = mapView.getMapImpl();
                this.mapView = mapView;
                this.mapView.addMapViewListener(renderer.visibilityListener);
                this.mapView.addMapViewListener(mapEventListener);
            }
        }
        requestRender();
    }

    public void requestRender() {
        surfaceView.requestRender();
    }

    public void setKey(String key) {
        this.key = key;
    }

    private void releaseResources() {
        // Static GL buffers are shared by every tile, so they are deleted once here rather than
        // per layer.
        BitmapTile.releaseBuffers();
        BitmapMarkerDrawable.releaseSharedBuffers();
        for (TileLayer tileLayer : tileLayers) {
            tileLayer.release();
        }

        for (MapObject item : mapObjects.getObjects()) {
            setKey(MapObjectHelper.getImpl(item).getKey());
        }

        renderer.deletePendingGlObjects();

        if (mapImpl != null) {
            // Gestures are suspended before the disabling setting is queued.
            mapImpl.getGestureState().suspend();
            sendSettingToMap(false);
        }

    }

    public ArrayList<BitmapTile> collectVisibleTiles() {
        // Requires at least one layer; the constructor adds it. Layer 0 contributes all its tiles
        // first, so overlays follow it in draw order.
        ArrayList<BitmapTile> tiles = new ArrayList<BitmapTile>(tileLayers.get(0).getTiles().size() * tileLayers.size());
        HashMap<Long, BitmapTile> bgMap = tileLayers.get(0).getTiles();
        for (Entry<Long, BitmapTile> e : bgMap.entrySet()) {
            tiles.add(e.getValue());
        }

        for (int i = 1; i < tileLayers.size(); i++) {
            for (Entry<Long, BitmapTile> e : tileLayers.get(i).getTiles().entrySet()) {
                // Tiles of upper layers are kept only where layer 0 has a tile with the same id,
                // and only if visible.
                if (bgMap.get(e.getKey()) == null) {
                    continue;
                }
                BitmapTile tile = e.getValue();
                if (tile.isVisible()) {
                    tiles.add(tile);
                }
            }
        }
        return tiles;
    }

    public void pushTilesIfNeeded() {
        if (needsUpdate) {
            // Cleared before collecting, so a change reported during collection triggers another
            // push.
            needsUpdate = false;
            renderer.setTiles(collectVisibleTiles());
        }
    }

    public void setMapObjects(MapObjectCollection mapObjects) {
        renderer.setMapObjects(mapObjects);
        this.mapObjects = mapObjects;
    }

    public void queueGlDeletes(List<GlResource> items) {
        // The items go to the renderer's GL delete queue.
        renderer.queueGlDeletes(items);
    }

    public void refreshRenderer() {
        if (renderer != null) {
            renderer.requestRender();
        }
    }

    public TileRenderer getRenderer() {
        return renderer;
    }

    /**
     * Resumes the map surface.
     */
    public void onResume() {
        surfaceView.onResume();
    }

    /**
     * Pauses the map surface.
     */
    public void onPause() {
        surfaceView.onPause();
    }

    /**
     * Refreshes current tiles completely.
     */
    public void refreshTiles() {
        // Same lock as updateVisibleTiles(), so a refresh and a viewport update never interleave.
        synchronized (this) {
            for (TileLayer tileLayer : tileLayers) {
                tileLayer.refresh();
            }
            pushTilesIfNeeded();
        }
    }

    /**
     * Adds map render listener.
     *
     * @param listener
     */
    public void addRenderListener(OnMapRenderListener listener) {
        // addIfAbsent keeps a listener from being notified twice.
        renderListeners.addIfAbsent(listener);
    }

    /**
     * Removes map render listener;
     *
     * @param listener
     */
    public void removeRenderListener(OnMapRenderListener listener) {
        renderListeners.remove(listener);
    }

}
