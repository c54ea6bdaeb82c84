package com.here.android.mpa.internal;

/**
 * Tile loading. A tile keeps its running load as a LoadTask, which BitmapTile.reset() cancels.
 */
public class TileLoader {

    /**
     * A tile load that can be stopped.
     */
    public interface LoadTask {

        boolean cancel(boolean mayInterruptIfRunning);
    }
}
