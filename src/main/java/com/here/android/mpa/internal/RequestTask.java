package com.here.android.mpa.internal;

import android.graphics.Bitmap;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.InputStream;
import java.net.URL;

/**
 * The request that fetches one tile's image. The image is decoded on the delivery thread; a tile
 * that is cancelled detaches the listener, so a late answer is dropped.
 */
public class RequestTask extends ServerRequest implements CancellableServerRequest {

    private BitmapTile tile;
    private Bitmap bitmap;

    public RequestTask(URL url, BitmapTile tile, RequestListener listener) {
        super(url, listener);
        this.tile = tile;
    }

    @Override
    public synchronized void parseResponse(InputStream stream) {
        bitmap = BitmapFactoryInstrumentation.decodeStream(stream);
    }

    public synchronized BitmapTile getTile() {
        return tile;
    }

    /**
     * @return the decoded image, or null before an answer or for one that is not an image.
     */
    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void onCancelled() {
        release();
    }

    /**
     * Drops the tile and the image, so a finished or cancelled request holds neither.
     */
    public synchronized void release() {
        tile = null;
        bitmap = null;
    }
}
