/*
 * Hosts a GLES 2.0 surface that draws only when asked and passes each GL callback to a GlRenderer,
 * logging a frame rate after every frame while the renderer's showFps flag is on. When the surface
 * is destroyed, the renderer's release is queued onto the GL thread before the superclass is told.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLES 2.0 surface of the map. It renders on demand (requestRender) and tells its GlRenderer
 * when the surface is ready and when it goes away.
 */
public class MapSurfaceView extends GLSurfaceView {
    GlRenderer renderer;
    private long lastFrameTime;

    public MapSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    public void setRenderer(final GlRenderer renderer) {
        this.renderer = renderer;
        super.setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
                // onSurfaceReady comes after onSurfaceCreated, so the renderer has set up the new
                // context before it hears the surface is ready.
                renderer.onSurfaceReady();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
                long now = SystemClock.uptimeMillis();
                if (renderer.showFps) {
                    // The rate comes from the gap since the previous frame, by integer division: a
                    // 16 ms gap logs 62. Math.max turns a 0 ms gap into 1, so nothing divides by
                    // zero.
                    Log.d("MapSurfaceView", "fps " + 1000 / Math.max(1, now - lastFrameTime));
                }
                lastFrameTime = now;
            }
        });
        // setRenderMode needs the GL thread that super.setRenderer starts, so it must follow that
        // call.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        renderer.onStart();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The release runs on the GL thread rather than the UI thread that calls surfaceDestroyed.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onRelease();
            }
        });
        super.surfaceDestroyed(holder);
    }
}
