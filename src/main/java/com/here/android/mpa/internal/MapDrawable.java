package com.here.android.mpa.internal;

import java.util.List;

/**
 * An image a map object draws on the GL surface.
 */
public interface MapDrawable {
    /** Uploads what the drawable needs, on the GL thread. */
    void prepare();

    void update();

    /** Draws at a screen point in bottom-up GL coordinates. */
    void draw(TileRenderer renderer, float[] matrix, float x, float y);

    /** Makes no GL call: returns the ids for deferred deletion. */
    List<GlResource> releaseGlResources();
}
