package com.here.android.mpa.internal;

import android.os.SystemClock;

/**
 * Base of the touch gesture controller: keeps the pan state and runs the kinetic flick. After a
 * pan is released at speed, each frame moves the map on by the finger's last velocity, scaled down
 * along kineticCurve until it stops; the pan then ends.
 */
public abstract class BaseGestureController {

    /**
     * Pixels per millisecond below which a release starts no flick.
     */
    private static final float MIN_FLICK_SPEED = 0.05f;
    private static final long FLICK_DURATION_MS = 1000;

    protected TouchPoint lastTouchPoint;
    protected BezierCurve kineticCurve;
    protected boolean panning;
    /**
     * Wall-clock time of the last touch, from System.currentTimeMillis().
     */
    protected long lastTouchTime;

    /**
     * Finger velocity in pixels per millisecond.
     */
    private float velocityX;
    private float velocityY;
    private boolean kineticPanning = false;
    private long flickStartTime;
    private long lastFrameTime;
    /**
     * Distance the flick has moved so far, in pixels.
     */
    private float flickX;
    private float flickY;

    /**
     * Moves the map so that the content under from goes to to.
     */
    protected abstract void applyPan(TouchPoint from, TouchPoint to);

    /**
     * Two touches in the same millisecond give no velocity; the last one is kept.
     */
    protected void updateVelocity(float vx, float vy) {
        if (!Float.isInfinite(vx + vy) && !Float.isNaN(vx + vy)) {
            velocityX = vx;
            velocityY = vy;
        }
    }

    /**
     * Starts the flick and keeps the pan going, unless the finger was too slow.
     */
    protected synchronized void startKineticPanning() {
        if (Math.hypot(velocityX, velocityY) >= MIN_FLICK_SPEED) {
            kineticPanning = true;
            panning = true;
            flickStartTime = lastFrameTime = SystemClock.uptimeMillis();
            flickX = flickY = 0;
        }
    }

    /**
     * Ends a running flick at once.
     */
    protected synchronized void stopKineticMotion() {
        if (kineticPanning) {
            resetKineticPanningSimulation();
        }
    }

    protected synchronized void resetKineticPanningSimulation() {
        kineticPanning = false;
        panning = false;
        velocityX = velocityY = 0;
    }

    /**
     * Advances a running flick by the time since the last frame.
     */
    public synchronized void onDrawFrame() {
        if (!kineticPanning) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float progress = Math.min(1f, (now - flickStartTime) / (float) FLICK_DURATION_MS);
        float step = (now - lastFrameTime) * (1 - kineticCurve.getY(progress));
        lastFrameTime = now;
        // Whole pixels on both ends, so no fraction is lost when the pan is applied.
        TouchPoint from = new TouchPoint(Math.round(flickX), Math.round(flickY), 0);
        flickX += velocityX * step;
        flickY += velocityY * step;
        applyPan(from, new TouchPoint(Math.round(flickX), Math.round(flickY), 0));
        if (progress >= 1) {
            resetKineticPanningSimulation();
        }
    }
}
