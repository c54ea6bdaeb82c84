package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.here.android.mpa.common.GeoBoundingBox;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The tiles of one MapDataItem. Each frame the renderer controller calls prepareUpdate(), then
 * updateTile() for every tile it wants, then updateViewport(); a wanted tile is created once and
 * its image requested once, and tiles not wanted in the last pass are released.
 */
public class TileLayer implements RequestListener {

    /**
     * Told when a tile's image has arrived, when a tile is dropped and when the set of tiles has
     * changed.
     */
    public interface Listener {

        void onTileReady(BitmapTile tile);

        void onTileReleased(BitmapTile tile);

        void onTilesChanged(boolean needsUpdate);

        void onRedrawNeeded();
    }

    private static final String LOG_TAG = TileLayer.class.getSimpleName();

    private final Context context;
    private final MapDataItem dataItem;
    private final Listener listener;
    private String id = "";

    /**
     * Keyed by BitmapTile.getTileId(). Only the renderer's calls change it; a release swaps in a
     * new map, so a loop over the old one is not disturbed.
     */
    private HashMap<Long, BitmapTile> tiles = new HashMap<Long, BitmapTile>();
    private final HashSet<Long> wantedTiles = new HashSet<Long>();

    public TileLayer(Context context, MapDataItem dataItem, Listener listener) {
        this.context = context;
        this.dataItem = dataItem;
        this.listener = listener;
    }

    public MapDataItem getDataItem() {
        return dataItem;
    }

    /**
     * @param id the layer's id, used as the key prefix of its tiles.
     */
    public void setId(String id) {
        this.id = id;
    }

    public HashMap<Long, BitmapTile> getTiles() {
        return tiles;
    }

    public synchronized void prepareUpdate() {
        wantedTiles.clear();
    }

    /**
     * Marks the tile wanted and, the first time, creates it and requests its image. Indexes
     * outside the world, such as -1 or 2^zoom from the margin around the view, have no tile.
     */
    public synchronized void updateTile(int x, int y, int zoom) {
        int tileCount = 1 << zoom;
        if (x < 0 || y < 0 || x >= tileCount || y >= tileCount) {
            return;
        }
        Long tileId = BitmapTile.computeTileId(x, y, zoom);
        wantedTiles.add(tileId);
        if (!tiles.containsKey(tileId)) {
            BitmapTile tile = new BitmapTile(context, x, y, zoom, id);
            // Pending from the start, so the renderer uploads the image once it arrives.
            tile.setPending(true);
            tiles.put(tileId, tile);
            requestImage(tile);
            listener.onTilesChanged(true);
        }
    }

    private void requestImage(BitmapTile tile) {
        String url = dataItem.getTileUrl(tile.getTileX(), tile.getTileY(), tile.getZoom());
        try {
            RequestTask task = new RequestTask(new URL(url), tile, this);
            tile.setTask(task);
            ServerRequestDispatcher.getInstance(context).enqueue(task);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Bad tile URL: " + e.getMessage());
        }
    }

    /**
     * Releases the tiles that the last pass did not want, and reports a change when any was
     * released or a full redraw was asked for.
     */
    public synchronized void updateViewport(int zoom, int width, int height, GeoBoundingBox viewBox,
                                            boolean forceRedraw) {
        boolean changed = false;
        HashMap<Long, BitmapTile> kept = new HashMap<Long, BitmapTile>(tiles);
        Iterator<Long> ids = kept.keySet().iterator();
        while (ids.hasNext()) {
            Long tileId = ids.next();
            if (!wantedTiles.contains(tileId)) {
                listener.onTileReleased(tiles.get(tileId));
                tiles.get(tileId).reset();
                ids.remove();
                changed = true;
            }
        }
        if (changed) {
            tiles = kept;
        }
        if (changed || forceRedraw) {
            listener.onTilesChanged(true);
        }
    }

    /**
     * Called once per request: on a delivery thread after the image was decoded, or after the last
     * failed attempt. Only an image for a tile that still waits for it is taken.
     */
    @Override
    public void onRequestFinished(ServerRequest request) {
        RequestTask task = (RequestTask) request;
        BitmapTile tile = task.getTile();
        Bitmap bitmap = task.getBitmap();
        if (tile == null || bitmap == null) {
            return;
        }
        // Under the tile's lock, which reset() holds while it detaches the task.
        synchronized (tile) {
            if (tile.getTask() != task) {
                return;
            }
            tile.setBitmap(bitmap);
            tile.setCreationTime(new Date());
            tile.setVisible(true);
            task.release();
        }
        listener.onTileReady(tile);
        listener.onTilesChanged(true);
        listener.onRedrawNeeded();
    }

    public void onSizeChanged(int width, int height) {
        listener.onTilesChanged(true);
    }

    /**
     * Tiles load the same way whether or not a frame is being drawn.
     */
    public void onRenderingChanged(boolean rendering) {
    }

    /**
     * The GL surface was made again, so every texture is gone: the tiles are dropped and come back,
     * with new images, when the next pass wants them.
     */
    public void clear() {
        refresh();
    }

    /**
     * Requests every tile again, e.g. after the scheme changed.
     */
    public void refresh() {
        release();
        listener.onTilesChanged(true);
        listener.onRedrawNeeded();
    }

    /**
     * Cancels every load and drops every tile.
     */
    public synchronized void release() {
        for (BitmapTile tile : tiles.values()) {
            listener.onTileReleased(tile);
            tile.reset();
        }
        tiles = new HashMap<Long, BitmapTile>();
    }
}
