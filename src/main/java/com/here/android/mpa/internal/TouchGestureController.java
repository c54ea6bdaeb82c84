/*
 * Turns raw touch events on a map view into pans, pinch zooms, double-tap zoom-in, two-finger-tap
 * zoom-out, long presses and delayed single taps, and reports each to the registered gesture
 * listeners. onTouch is the single entry point: single-pointer events also go to an Android
 * GestureDetector whose GestureHandler recognizes taps and long presses, while the action switch
 * routes down, move and up events to handlePanStart, handleMove (pan or pinch) and handleRelease.
 * Fields shared across events hold the anchor and current pointer positions, the last touch point
 * and time used for velocity, and flags such as multiTouchActive and twoFingerTapPending. Where a
 * listener returns true from a tap, double-tap, pinch or two-finger-tap callback, the default map
 * motion for that gesture is skipped. Single taps wait on Timers so that a following double tap or
 * two-finger gesture can cancel them, and their dispatch is posted to the UI thread.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class processes {@link MotionEvent} events, recognizes and executes the appropriate gestures;
 * also communicates the gesture events to the {@link MapGesture.OnGestureListener}s.
 */
public class TouchGestureController extends BaseGestureController implements View.OnTouchListener, MapGesture {
    /* delay before a single tap is reported, so that a double tap does not also trigger a single tap */
    private static int singleTapDelayMs = 800;

    private static float curveScale = 10f;
    private static float curveRatio = 0.9375f;
    private static float curveEnd = 2f;
    private static int flingStepMs = 50;
    private static int flingMinDistance = 15;

    // Touch point storage for various calculations
    private double downX1;
    private double downY1;
    private double downX2;
    private double downY2;
    private float rawX;
    private float rawY;
    /**
     * Last pan or pinch position of the first pointer, truncated to whole pixels; handlePan
     * subtracts lastTouchPoint from it to get velocity. handlePanStart seeds it from the raw
     * screen coordinates.
     */
    private int lastRawX;
    private int lastRawY;
    /**
     * Copy of the event that began the current pan, taken with MotionEvent.obtain so it stays
     * valid after the framework reuses the original.
     */
    private MotionEvent downEvent;
    /**
     * Latest positions of pointers 0 and 1. handlePinch compares them with the down* anchors and
     * then copies them into the anchors, so each move is measured against the previous one.
     */
    private double currentX1;
    private double currentY1;
    private double currentX2;
    private double currentY2;

    // States
    private boolean longPressActive = false;
    /**
     * Positions of both pointers when the second finger went down; null whenever no two-finger tap
     * candidate exists, which is also the condition for recording a new one.
     */
    private Pair<TouchPoint, TouchPoint> twoFingerTouchPoints = null;
    private boolean twoFingerTapPending = false;
    /**
     * Measured against lastTouchTime, which is set by the first finger's pan start or the latest
     * pan move.
     */
    private long twoFingerTapTimeoutMs = 1000;
    /**
     * Pixel distance either pointer may drift from its recorded position before the two-finger tap
     * candidate is dropped; a 6 px drift already drops it.
     */
    private double twoFingerTapSlop = 5;
    /**
     * Set once a move carries two or more fingers; while set, one-finger moves do not pan until
     * the first such move re-anchors the remaining finger.
     */
    private boolean multiTouchActive = false;
    /**
     * Set by a double tap so the release that ends it starts no kinetic flick; cleared on every
     * single-finger release.
     */
    private boolean doubleTapZoomActive = false;

    // Touch event listeners.
    List<OnGestureListener> gestureListeners = new CopyOnWriteArrayList<OnGestureListener>();

    private MapDisplay mapDisplay;
    private GestureHandler gestureHandler; // listens for multi-taps and single taps
    private GestureDetector gestureDetector; // multi-tap, single tap

    private boolean panningEnabled = true;
    private boolean kineticFlickEnabled = true;
    private boolean pinchEnabled = true;

    private boolean singleTapEnabled = true;
    private boolean doubleTapEnabled = true;
    private boolean longPressEnabled = true;
    private boolean twoFingerTapEnabled = true;
    private boolean twoFingerPanningEnabled = true;

    /**
     * When true, pinch zoom keeps the current map center and scales around the view center instead
     * of following the finger midpoint.
     */
    private boolean fixedMapCenterOnMapRotateZoom = false;

    /**
     * Create a new instance of a TouchGestureController
     *
     * @param map The map display associated with this controller.
     */
    public TouchGestureController(MapDisplay map) {
        this.mapDisplay = map;

        // Set an invalid touch point to start with
        this.lastTouchPoint = new TouchPoint(-1, -1, MotionEvent.INVALID_POINTER_ID);

        // The same handler instance receives the detector's tap callbacks and owns the single-tap
        // timers that release handlers cancel.
        this.gestureHandler = new GestureHandler();

        this.gestureDetector = new GestureDetector(mapDisplay.getContext(), gestureHandler);

        // Inherited kineticCurve: a cubic Bezier from (0,0) to (1,1) whose control points (0,0)
        // and (1,0) make it rise slowly at first and steeply at the end.
        this.kineticCurve = new BezierCurve(new PointF(0, 0), new PointF(0, 0), new PointF(1, 0), new PointF(1, 1));
    }

    /**
     * android.view.View Listeners................................................................
     */

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int fingerCount = motionEvent.getPointerCount();

        // Pass single touch events to the gesture detector for single tap/ double tap processing
        if (motionEvent.getPointerCount() == 1) {
            // Two-finger events never reach the detector, so they cannot produce single taps,
            // double taps or long presses.
            gestureDetector.onTouchEvent(motionEvent);
        }

        float location[] = {motionEvent.getX(), motionEvent.getY()};
        mapDisplay.toGeoCoordinate(new PointF(location[0], location[1]));

        motionEvent.setLocation(location[0], location[1]);
        // The map display sees the event first. If it consumes it, pan start, move and up handling
        // below are skipped, while pointer down, pointer up and cancel are handled either way.
        boolean mapRenderingDispatchedEvent = mapDisplay.dispatchTouchEvent(motionEvent);

        // Masking strips the pointer index bits so multi-pointer variants of each action match
        // their case.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Store the initial touch coordinates
                if (fingerCount == 1) {
                    downX1 = motionEvent.getX(0);
                    downY1 = motionEvent.getY(0);
                } else if (fingerCount > 1) {
                    downX1 = motionEvent.getX(0);
                    downY1 = motionEvent.getY(0);
                    downX2 = motionEvent.getX(1);
                    downY2 = motionEvent.getY(1);
                }

                // Runs even when the display consumed the down, so every new touch starts
                // non-interactive until a move switches it back.
                mapDisplay.setInteractive(false);

                if (!mapRenderingDispatchedEvent) {
                    // We will let the map engine get first crack at the touch event first
                    // If it doesn't consume it, we'll try to
                    if (!multiTouchActive) {
                        // No pan starts while a multi-touch gesture is still flagged, so a stray
                        // down cannot jump the map.
                        handlePanStart(motionEvent);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Only the pointer arriving at index 1 starts two-finger tracking; a third finger
                // at index 2 is ignored. Setting current and anchor values together makes the
                // first pinch move start at scale 1.
                if (((motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 1) {
                    currentX1 = downX1 = motionEvent.getX(0);
                    currentY1 = downY1 = motionEvent.getY(0);
                    currentX2 = downX2 = motionEvent.getX(1);
                    currentY2 = downY2 = motionEvent.getY(1);
                    handleTwoFingerDown(motionEvent);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = ((motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                // Re-renders when either of the two tracked pointers lifts; other pointers lifting
                // change nothing here.
                if (pointerIndex == 0 || pointerIndex == 1) {
                    mapDisplay.requestRender();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (!mapRenderingDispatchedEvent) {

                    // The first move with two or more fingers re-anchors both pointers, so the
                    // pinch scale starts at 1 and the zoom does not jump.
                    if (!multiTouchActive && fingerCount > 1) {
                        downX1 = motionEvent.getX(0);
                        downY1 = motionEvent.getY(0);
                        downX2 = motionEvent.getX(1);
                        downY2 = motionEvent.getY(1);
                        multiTouchActive = true;
                    }
                    // Going back to one finger re-anchors on that finger and resets the velocity
                    // baseline so the pan resumes without a jump; the reset also reports pan end
                    // if a pan was active.
                    if (multiTouchActive && fingerCount == 1) { // reset single touch data for new touching
                        downX1 = motionEvent.getX(0);
                        downY1 = motionEvent.getY(0);
                        resetKineticPanningSimulation();
                        lastTouchPoint.setValues(motionEvent.getX(), motionEvent.getY(), motionEvent.getPointerId(0));
                        lastTouchTime = System.currentTimeMillis();
                        multiTouchActive = false;
                    }

                    mapDisplay.setInteractive(true);
                    // Pan or pinch is chosen inside handleMove from the current pointer count.
                    handleMove(motionEvent);

                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                if (!mapRenderingDispatchedEvent) {
                    // handleRelease reads multiTouchActive to choose the two-finger pan release,
                    // so the flag is cleared only after it runs.
                    handleRelease(motionEvent);
                }
                multiTouchActive = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture stops kinetic motion and drops any two-finger tap candidate
                // so the next gesture starts clean.
                resetKineticPanningSimulation();
                twoFingerTouchPoints = null;
                twoFingerTapPending = false;
                break;
            }
        }

        // Always consumes the event; returning true on the down is what keeps the rest of the
        // gesture coming to this listener.
        return true;
    }

    /**
     * Primary Handler Methods............................................................................
     * These all funnel the data from the onTouch handler.
     */

    private void handleRelease(MotionEvent motionEvent) {
        int fingerCount = motionEvent.getPointerCount();

        boolean refresh = false;

        // Priority order: a still-valid two-finger tap first, then the end of a two-finger pan,
        // then a one-finger pan release. With any other finger count and neither flag set, nothing
        // runs and no invalidate happens.
        if (twoFingerTapEnabled && twoFingerTapPending) {
            refresh = handleTwoFingerTapRelease(motionEvent);
        } else if (twoFingerPanningEnabled && multiTouchActive) {
            refresh = handleTwoFingerPanRelease(motionEvent);
        } else if (fingerCount == 1) {
            refresh = handlePanRelease(motionEvent);
        }

        if (refresh) {
            mapDisplay.invalidate();
        }
    }

    private boolean handlePanRelease(MotionEvent motionEvent) {
        if (panning) {
            // Start simulating kinetic panning to mimic the "flick" gesture
            panning = false;
            // A double-tap zoom suppresses the flick so the release ending the double tap does not
            // drift the map.
            if (kineticFlickEnabled && !doubleTapZoomActive) {
                startKineticPanning();
            }
            if (!panning) {
                notifyPanEnd();
            }
        }

        // Every long press reported to listeners gets exactly one release notification, sent on
        // the single-finger up that follows it.
        if (longPressActive) {
            notifyLongPressRelease();
            longPressActive = false;
        }

        doubleTapZoomActive = false;
        return true;
    }

    private boolean handleTwoFingerTapRelease(MotionEvent motionEvent) {
        // Cancels the single-tap timers so the same touch does not also report a single tap, and
        // ends the pan begun by the first finger's down.
        gestureHandler.cancelTimers();
        resetKineticPanningSimulation();
        handleTwoFingerTap(motionEvent);

        // Clearing both makes room for a new candidate on the next two-finger down.
        twoFingerTouchPoints = null;
        twoFingerTapPending = false;
        return true;
    }

    private boolean handleTwoFingerPanRelease(MotionEvent motionEvent) {
        // Drops pending single taps so the first finger's tap does not fire after a two-finger
        // pan.
        gestureHandler.cancelTimers();
        // A two-finger release ends the pan and any kinetic motion and never starts a flick.
        resetKineticPanningSimulation();
        return true;
    }

    private void handlePanStart(MotionEvent motionEvent) {
        // Any running flick stops so the new touch takes hold of the map where it is.
        stopKineticMotion();
        // Start panning the map
        if (!panning) {
            panning = true;

            notifyPanStart();

            // Seeds the velocity baseline that handlePan compares each move against.
            lastTouchPoint.setValues(motionEvent.getX(), motionEvent.getY(), motionEvent.getPointerId(0));
            lastTouchTime = System.currentTimeMillis();
            rawX = motionEvent.getRawX();
            lastRawX = (int) rawX;
            rawY = motionEvent.getRawY();
            lastRawY = (int) rawY;

            downEvent = MotionEvent.obtain(motionEvent);

            mapDisplay.setInteractive(false);
            mapDisplay.animateTo(MercatorProjection.toNormalizedX(mapDisplay.getCenterCoordinate()),
                    MercatorProjection.toNormalizedY(mapDisplay.getCenterCoordinate()), mapDisplay.getZoomLevel(),
                    Map.Animation.NONE, true);
        }
    }

    private void handleTwoFingerDown(MotionEvent motionEvent) {
        // Only one candidate per gesture; the stored ids 0 and 1 are the pointer indexes, not the
        // event's pointer ids.
        if (twoFingerTapEnabled && twoFingerTouchPoints == null) {
            twoFingerTapPending = true;
            twoFingerTouchPoints =
                    new Pair<TouchPoint, TouchPoint>(new TouchPoint(motionEvent.getX(0), motionEvent.getY(0), 0),
                            new TouchPoint(motionEvent.getX(1), motionEvent.getY(1), 1));
        }
    }

    private void handleMove(MotionEvent motionEvent) {
        int fingerCount = motionEvent.getPointerCount();

        // Exactly two fingers pinch and exactly one unflagged finger pans; with three or more
        // fingers neither branch runs and the map holds still.
        if (fingerCount == 2) {
            if (twoFingerTapEnabled) {
                // Checked before pinching so that any real finger movement ends the tap candidate.
                checkTwoFingerTimeout(motionEvent);
            }
            handlePinch(motionEvent);
            // Flags multi-touch so a later one-finger move re-anchors instead of panning from
            // stale anchors.
            multiTouchActive = true;
        } else if (fingerCount == 1 && !multiTouchActive) {
            handlePan(motionEvent);
        }
    }

    /**
     * Pinch and Pan Handlers.............................................................................
     */

    private void handlePinch(MotionEvent motionEvent) {
        // Pinch also carries two-finger panning, so both must be off to ignore two-finger moves.
        if (!twoFingerPanningEnabled && !pinchEnabled) {
            return;
        }

        currentX1 = motionEvent.getX(0);
        currentY1 = motionEvent.getY(0);
        currentX2 = motionEvent.getX(1);
        currentY2 = motionEvent.getY(1);

        // Get the midpoint of the two touch coordinates
        double xPivot = ((currentX1 + currentX2) / 2);
        double yPivot = ((currentY1 + currentY2) / 2);

        double currentDistance = Math.sqrt(Math.pow((currentX1 - currentX2), 2) + Math.pow((currentY1 - currentY2), 2));
        double originalDistance = Math.sqrt(Math.pow((downX1 - downX2), 2) + Math.pow((downY1 - downY2), 2));
        // Ratio of the current finger spread to the anchor spread, e.g. 150 px now against 100 px
        // before gives 1.5.
        double scale = currentDistance / originalDistance;

        //Get current zoom level
        double oldZoomLevel = mapDisplay.getZoomLevel();
        double zoomLevel = oldZoomLevel;

        if (pinchEnabled) {
            // Zoom grows linearly with the spread ratio: 1.5 adds half a level, 2 adds one level,
            // while halving the spread removes only half a level.
            zoomLevel += (scale - 1);
        }

        // Listeners get old over new zoom (10 to 10.5 gives about 0.952) and the finger midpoint.
        // If one consumes it, the map does not move and the anchors stay, so the next ratio is
        // measured from the last unconsumed move. With pinch disabled, zoom stays unchanged and
        // only the midpoint's movement pans the map.
        if (!pinchEnabled || !notifyPinchZoom((float) (oldZoomLevel / zoomLevel),
                new PointF((float) xPivot, (float) yPivot))) {
            // Scale + Zoom
            lastRawX = (int) currentX1;
            lastRawY = (int) currentY1;
            GeoScreenConverter geoScreenConverter = mapDisplay.getGeoScreenConverter();

            // Starts from the pending target, not the displayed position, so consecutive moves
            // build on each other.
            double mapPivotX = mapDisplay.getPendingX();
            double mapPivotY = mapDisplay.getPendingY();
            if (twoFingerPanningEnabled && !fixedMapCenterOnMapRotateZoom) {
                // Finds the map point that now sits where the view center was before the midpoint
                // moved: a midpoint 20 px to the right gives the point 20 px left of the view
                // center, so the map follows the fingers.
                double originalXPivot = (downX1 + downX2) / 2;
                double originalYPivot = (downY1 + downY2) / 2;
                GeoCoordinate zoomGC = geoScreenConverter.toGeoCoordinate((float) (originalXPivot + (mapDisplay.getViewWidth() / 2.0) - xPivot), (float) (originalYPivot + (mapDisplay.getViewHeight() / 2.0) - yPivot));
                mapPivotX = MercatorProjection.toNormalizedX(zoomGC);
                mapPivotY = MercatorProjection.toNormalizedY(zoomGC);
            }

            // The map coordinate under the current finger midpoint, used as the fixed point of the
            // zoom.
            GeoCoordinate newCenter = geoScreenConverter.toGeoCoordinate((float) xPivot, (float) yPivot);

            double newY = MercatorProjection.toNormalizedY(newCenter);
            double newX = MercatorProjection.toNormalizedX(newCenter);
            double nextX;
            // Keeps the map point under the finger midpoint fixed while zooming: its offset from
            // the target center is divided by the scale the map gets, 2^(zoom change) once the
            // zoom is clamped. For example, 10 units away at one level more becomes 5.
            double mapScale = Math.pow(2, MercatorProjection.clamp(zoomLevel,
                    mapDisplay.getMinZoomLevel(), mapDisplay.getMaxZoomLevel()) - oldZoomLevel);
            double nextY = (mapPivotY - newY) / mapScale + newY;
            if (fixedMapCenterOnMapRotateZoom) {
                nextX = mapPivotX;
            } else {
                nextX = (mapPivotX - newX) / mapScale + newX;
            }

            // Keep the map center fixed
            if (fixedMapCenterOnMapRotateZoom) nextY = mapPivotY;
            // Store current pivot point
            PointF pivot = mapDisplay.getPivot();
            // Zoom around the pivot point; with a fixed map center the pivot is the view center
            mapDisplay.setPivot(new PointF(
                    fixedMapCenterOnMapRotateZoom ? (float) (mapDisplay.getViewWidth() / 2.0) : (float) xPivot,
                    fixedMapCenterOnMapRotateZoom ? (float) (mapDisplay.getViewHeight() / 2.0) : (float) yPivot));
            mapDisplay.animateTo(nextX, nextY, zoomLevel, Map.Animation.NONE, true);
            // Restore previous pivot point
            mapDisplay.setPivot(pivot);

            // Reset drag anchors
            downX1 = currentX1;
            downY1 = currentY1;
            downX2 = currentX2;
            downY2 = currentY2;
            mapDisplay.setInteractive(true);
        }
    }

    private void handlePan(MotionEvent motionEvent) {
        if (!panningEnabled) {
            return;// if panning disabled, don't do anything
        }
        if (motionEvent == null) {
            return;// bad event
        }

        currentX1 = motionEvent.getX(0);
        currentY1 = motionEvent.getY(0);

        // A move that did not change the first pointer's position sends nothing to the map.
        if (currentX1 != downX1 || currentY1 != downY1) {
            // Move the map by the finger displacement
            double tileSize = mapDisplay.getPixelScale();
            // Dividing the pixel delta by getPixelScale converts it into normalized map units; the
            // target moves opposite the finger, so the content follows the drag.
            double nextX = mapDisplay.getPendingX() - (currentX1 - downX1) / tileSize;
            double nextY = mapDisplay.getPendingY() - (currentY1 - downY1) / tileSize;
            lastRawX = (int) currentX1;
            lastRawY = (int) currentY1;
            mapDisplay.animateTo(nextX, nextY, mapDisplay.getZoomLevel(), Map.Animation.NONE, true);
            mapDisplay.setInteractive(true);
        }

        // Anchors track every move, so the next delta is from this event, not from the original
        // down.
        downX1 = currentX1;
        downY1 = currentY1;
        if (downEvent == null) {
            downEvent = motionEvent;
        }

        // Calculate horizontal and vertical velocity since last movement event
        float deltaT = System.currentTimeMillis() - lastTouchTime;
        float velocityX = (lastRawX - lastTouchPoint.getPoint().x) / deltaT;
        float velocityY = (lastRawY - lastTouchPoint.getPoint().y) / deltaT;
        updateVelocity(velocityX, velocityY);

        lastTouchPoint.setValues(motionEvent.getX(), motionEvent.getY(), motionEvent.getPointerId(0));
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Tap Handlers.......................................................................................
     */

    private void handleTwoFingerTap(MotionEvent motionEvent) {
        // The tap point is the first pointer's position. Listeners can consume it; otherwise the
        // map zooms out.
        if (twoFingerTapEnabled &&
                !notifyTwoFingerTap(new PointF(motionEvent.getX(), motionEvent.getY()))) {
            handleZoomOut(motionEvent);
        }
    }

    private void handleDoubleTapZoom(MotionEvent motionEvent) {
        // Set before the early returns so the release still skips the flick even when no zoom
        // happens.
        doubleTapZoomActive = true;
        GeoScreenConverter geoScreenConverter = mapDisplay.getGeoScreenConverter();

        if (geoScreenConverter == null || !geoScreenConverter.isMapReady()) {
            return;
        }

        // Nothing to do at max zoom
        double oldZoom = mapDisplay.getZoomLevel();

        // At or above the maximum zoom a double tap does nothing beyond setting the flag.
        if (oldZoom >= mapDisplay.getMaxZoomLevel()) {
            return;
        }

        // Next zoom level, clamped to [2, 18]
        double newZoom = MercatorProjection.clamp(oldZoom + 1, 2, 18);

        // Calculate scale
        double scale = Math.pow(2, newZoom) / Math.pow(2, oldZoom);
        GeoCoordinate zoomGC = geoScreenConverter.toGeoCoordinate(motionEvent.getX(), motionEvent.getY());
        // Zoom around the tapped point
        double mapPivotX = MercatorProjection.toNormalizedX(zoomGC);
        double mapPivotY = MercatorProjection.toNormalizedY(zoomGC);
        double nextX = mapDisplay.getPendingX();
        double nextY = mapDisplay.getPendingY();
        // The center's offset from the tapped point is divided by the scale, so the tapped point
        // stays under the finger: an offset of 0.02 becomes 0.01 at scale 2.
        nextX = ((nextX - mapPivotX) / scale) + mapPivotX;
        nextY = mapPivotY + ((nextY - mapPivotY) / scale);
        mapDisplay.animateTo(nextX, nextY, newZoom, Map.Animation.LINEAR, true);

    }

    private void handleZoomOut(MotionEvent motionEvent) {
        // Calculate new zoom level
        GeoCoordinate center = mapDisplay.getCenterCoordinate();
        // Zooms out one level around the current center rather than the tap point.
        double zoom = mapDisplay.getZoomLevel() - 1;
        mapDisplay.animateTo(MercatorProjection.toNormalizedX(center), MercatorProjection.toNormalizedY(center), zoom,
                Map.Animation.LINEAR, true);
    }

    private void checkTwoFingerTimeout(MotionEvent motionEvent) {
        if (twoFingerTapPending && twoFingerTouchPoints != null) {
            TouchPoint firstTouchPoint = new TouchPoint(motionEvent.getX(0), motionEvent.getY(0), 0);
            TouchPoint secondTouchPoint = new TouchPoint(motionEvent.getX(1), motionEvent.getY(1), 0);
            double firstDistance = twoFingerTouchPoints.first.distanceTo(firstTouchPoint);
            double secondDistance = twoFingerTouchPoints.second.distanceTo(secondTouchPoint);
            // The candidate is dropped once the timeout passes or either finger moves beyond the
            // slop; release then takes the two-finger pan path instead of the tap.
            if (System.currentTimeMillis() - lastTouchTime > twoFingerTapTimeoutMs || firstDistance > twoFingerTapSlop ||
                    secondDistance > twoFingerTapSlop) {
                twoFingerTouchPoints = null;
                twoFingerTapPending = false;
            }
        }
    }

    @Override
    protected void applyPan(TouchPoint from, TouchPoint to) {
        // Offsets are handed over in screen points, and the display converts them into a map pan.
        mapDisplay.panByOffset(from.getPoint(), to.getPoint());
    }

    @Override
    protected synchronized void resetKineticPanningSimulation() {
        // Captured before the base reset runs, so pan end is reported only for a pan that was
        // active when the reset began.
        boolean isPanning = panning;
        super.resetKineticPanningSimulation();
        // Stop panning the map image
        if (isPanning) {
            notifyPanEnd();
        }
    }

    @Override
    public void addOnGestureListener(OnGestureListener listener) {
        // Null and duplicate listeners are ignored. Registration order sets priority, because the
        // notify loops stop at the first listener that returns true. The copy-on-write list lets
        // listeners change while notifications iterate.
        if (listener != null && !gestureListeners.contains(listener)) {
            gestureListeners.add(listener);
        }
    }

    @Override
    public void removeOnGestureListener(OnGestureListener listener) {
        if (listener != null) {
            gestureListeners.remove(listener);
        }
    }

    /**
     * Notify all gesture listeners that panning has started.
     */
    private void notifyPanStart() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Iterator<OnGestureListener> iterator = gestureListeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onPanStart();
                }
            }
        };
        // Runs listeners inline on the UI thread and otherwise posts them there, so pan callbacks
        // always reach listeners on the UI thread.
        if (!Platform.isOffUiThread()) {
            r.run();
        } else {
            UiThread.post(r);
        }
    }

    private void notifyPanEnd() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Iterator<OnGestureListener> iterator = gestureListeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onPanEnd();
                }
            }
        };

        if (!Platform.isOffUiThread()) {
            r.run();
        } else {
            UiThread.post(r);
        }
    }

    private boolean dispatchTapEvent(PointF screenPoint) {
        boolean success = false;

        // select map objects under tap point
        List<ViewObject> tappedObjects = mapDisplay.getViewObjectsIn(mapDisplay.getViewRect(screenPoint));
        List<ViewObject> objectsAtPoint = mapDisplay.getViewObjectsAt(screenPoint);
        if (tappedObjects != null) {
            if (objectsAtPoint != null && objectsAtPoint.size() > 0) {
                for (ViewObject viewObject : objectsAtPoint) {
                    if (!tappedObjects.contains(viewObject))
                        tappedObjects.add(viewObject);
                }
            }

            // notify active listeners that map objects have been selected
            if (tappedObjects.size() > 0) {
                // The first listener that accepts the selection ends the search, and the plain tap
                // event is then not offered.
                Iterator<OnGestureListener> iterator = gestureListeners.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().onMapObjectsSelected(tappedObjects)) {
                        success = true;
                        break;
                    }
                }
            }
        }

        // if no topmost active listener was detected above, notify active listeners that tap event occurred
        if (!success) {
            // Offered only when no listener took a selection, in registration order, stopping at
            // the first listener that returns true.
            Iterator<OnGestureListener> iterator = gestureListeners.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().onTapEvent(screenPoint)) {
                    success = true;
                    break;
                }
            }
        }

        return success;
    }

    // triggers double tap event on active touch gesture listeners
    private boolean notifyDoubleTap(PointF screenPoint) {
        boolean success = false;

        for (OnGestureListener listener : gestureListeners) {
            if (listener.onDoubleTapEvent(screenPoint)) {
                success = true;
                break;
            }
        }
        return success;
    }

    // triggers pinch zoom event on active touch gesture listeners
    private boolean notifyPinchZoom(float scaleFactor, PointF pivotPoint) {
        boolean success = false;

        for (OnGestureListener listener : gestureListeners) {
            if (listener.onPinchZoomEvent(scaleFactor, pivotPoint)) {
                success = true;
                break;
            }
        }
        return success;
    }

    // triggers long press event on active touch gesture listeners
    private boolean notifyLongPress(PointF screenPoint) {
        boolean success = false;

        for (OnGestureListener listener : gestureListeners) {
            if (listener.onLongPressEvent(screenPoint)) {
                success = true;
                break;
            }
        }
        return success;
    }

    // triggers long press release event on active touch gesture listeners
    private void notifyLongPressRelease() {
        // Every listener is told of the release; return values play no part here.
        for (OnGestureListener listener : gestureListeners) {
            listener.onLongPressRelease();
        }
    }

    // triggers two finger tap event on active touch gesture listeners
    private boolean notifyTwoFingerTap(PointF screenPoint) {
        boolean success = false;

        for (OnGestureListener listener : gestureListeners) {
            if (listener.onTwoFingerTapEvent(screenPoint)) {
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * MapGesture settings
     */

    @Override
    public MapGesture setPanningEnabled(boolean enabled) {
        this.panningEnabled = enabled;
        return this;
    }

    @Override
    public boolean isPanningEnabled() {
        return panningEnabled;
    }

    @Override
    public MapGesture setKineticFlickEnabled(boolean enabled) {
        this.kineticFlickEnabled = enabled;
        return this;
    }

    @Override
    public boolean isKineticFlickEnabled() {
        return kineticFlickEnabled;
    }

    @Override
    public boolean isKineticFlickAllowed() {
        // Reports the same flag as isKineticFlickEnabled.
        return kineticFlickEnabled;
    }

    @Override
    public MapGesture setPinchEnabled(boolean enabled) {
        this.pinchEnabled = enabled;
        return this;
    }

    @Override
    public boolean isPinchEnabled() {
        return pinchEnabled;
    }

    @Override
    public MapGesture setRotateEnabled(boolean enabled) {
        throw new UnsupportedOperationException("Rotation is not supported in this SDK");
    }

    @Override
    public boolean isRotateEnabled() {
        return false;
    }

    @Override
    public MapGesture setTiltEnabled(boolean enabled) {
        throw new UnsupportedOperationException("Tilt is not supported in this SDK");
    }

    @Override
    public boolean isTiltEnabled() {
        return false;
    }

    @Override
    public MapGesture setSingleTapEnabled(boolean enabled) {
        this.singleTapEnabled = enabled;
        return this;
    }

    @Override
    public boolean isSingleTapEnabled() {
        return singleTapEnabled;
    }

    @Override
    public MapGesture setDoubleTapEnabled(boolean enabled) {
        this.doubleTapEnabled = enabled;
        return this;
    }

    @Override
    public boolean isDoubleTapEnabled() {
        return doubleTapEnabled;
    }

    @Override
    public MapGesture setLongPressEnabled(boolean enabled) {
        this.longPressEnabled = enabled;
        return this;
    }

    @Override
    public boolean isLongPressEnabled() {
        return longPressEnabled;
    }

    @Override
    public MapGesture setTwoFingerTapEnabled(boolean enabled) {
        this.twoFingerTapEnabled = enabled;
        return this;
    }

    @Override
    public boolean isTwoFingerTapEnabled() {
        return twoFingerTapEnabled;
    }

    @Override
    public MapGesture setAllGesturesEnabled(boolean enabled) {
        // Each setter returns this, so the chain flips all eight supported flags; rotation and
        // tilt are left out, so their setters' exceptions are never reached.
        return setDoubleTapEnabled(enabled).setKineticFlickEnabled(enabled).setLongPressEnabled(enabled).
                setPanningEnabled(enabled).setPinchEnabled(enabled).setSingleTapEnabled(enabled).
                setTwoFingerPanningEnabled(enabled).setTwoFingerTapEnabled(enabled);
    }

    @Override
    public MapGesture setTwoFingerPanningEnabled(boolean enabled) {
        this.twoFingerPanningEnabled = enabled;
        return this;
    }

    @Override
    public boolean isTwoFingerPanningEnabled() {
        return twoFingerPanningEnabled;
    }

    @Override
    public MapGesture setTwoFingerPinchRotateEnabled(boolean enabled) {
        // Accepts the call and changes nothing, and the getter keeps returning false.
        return this; // not supported
    }

    @Override
    public boolean isTwoFingerPinchRotateEnabled() {
        return false;
    }

    @Override
    public MapGesture setKineticRotationEnabled(boolean enabled) {
        return this; // not supported
    }

    @Override
    public boolean isKineticRotationEnabled() {
        return false;
    }

    @Override
    public MapGesture setKineticPinchEnabled(boolean enabled) {
        return this; // not supported
    }

    @Override
    public boolean isKineticPinchEnabled() {
        return false;
    }

    @Override
    public MapGesture setFixedMapCenterOnMapRotateZoom(boolean enabled) {
        fixedMapCenterOnMapRotateZoom = enabled;
        return this;
    }

    @Override
    public boolean isFixedMapCenterOnMapRotateZoom() {
        return fixedMapCenterOnMapRotateZoom;
    }

    @Override
    public void cancelKineticPanning() {
        // Also reports pan end to listeners when a pan was in progress.
        resetKineticPanningSimulation();
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * Timers of single taps still waiting to fire; a double tap or any two-finger release
         * cancels and clears them.
         */
        private List<Timer> timers = new CopyOnWriteArrayList<Timer>();

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {

            // With double taps disabled the pending single-tap timer is left running, so the first
            // tap is still reported.
            if (doubleTapEnabled) {
                Iterator<Timer> iterator = timers.iterator();
                while (iterator.hasNext()) {
                    iterator.next().cancel();
                }
                timers.clear(); // cancel pending picks from first tap

                PointF screenPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                // Listeners can consume the double tap; otherwise the map zooms in one level
                // around the tapped point.
                if (!notifyDoubleTap(screenPoint)) {
                    handleDoubleTapZoom(motionEvent);
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

            // longPressActive is set whatever the listeners return, so a release notification
            // always follows a reported long press.
            if (longPressEnabled) {
                PointF screenPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                // notify long press listeners
                notifyLongPress(screenPoint);
                longPressActive = true;
            }

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {

            if (singleTapEnabled) {
                // Create a timer with delay to delay single tap notifications (so double tap doesn't trigger both)
                Timer timer = new Timer();
                timer.schedule(new TapTimerTask(new PointF(motionEvent.getX(), motionEvent.getY()), timer),
                        singleTapDelayMs);
                timers.add(timer);
            }

            return true;
        }

        public void cancelTimers() {

            Iterator<Timer> iterator = timers.iterator();
            while (iterator.hasNext()) {
                iterator.next().cancel();
            }
            timers.clear(); // cancel pending picks from first tap
        }

        private class TapTimerTask extends TimerTask {
            private final PointF tapPoint;

            private final Timer timer;

            public TapTimerTask(PointF tapPoint, Timer timer) {
                // Copies the point so later changes to the caller's PointF cannot move the tap.
                this.tapPoint = new PointF(tapPoint.x, tapPoint.y);
                this.timer = timer;
            }

            @Override
            public void run() {

                // The timer runs on its own thread, so the dispatch is posted to the UI thread
                // where listeners and map queries run.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // tap events propagation (selection and tap listener notifications)
                        if (!dispatchTapEvent(tapPoint)) {
                            // No topmost active listener found; log a message
                            Logger.e("GestureListener", "no handler to tap event");
                        }
                    }
                });
                // Once posted, the dispatch no longer depends on the timer, so cancelTimers after
                // this point does not stop it; cancelling ends the timer's thread.
                timers.remove(timer);
                timer.cancel();
            }
        }
    }
}
