package com.here.android.mpa.internal;

import android.opengl.GLSurfaceView;

/**
 * A renderer that MapSurfaceView drives: onStart when it is attached, onSurfaceReady once a
 * surface exists, and onRelease on the GL thread when the surface goes away.
 */
public abstract class GlRenderer implements GLSurfaceView.Renderer {
    boolean showFps;

    public abstract void onStart();

    public abstract void onRelease();

    public abstract void onSurfaceReady();

    /** Logs the frame rate of each frame while on. */
    public void setShowFps(boolean showFps) {
        this.showFps = showFps;
    }
}
