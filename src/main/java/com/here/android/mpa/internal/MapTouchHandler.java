/*
 * Tracks one selected map marker and reports its press, long press and release to registered
 * MarkerTouchListener objects. selectMarkerAt picks the marker under a point from the shared
 * selectableMarkers list and fires the long press. After that, onTouch turns move events into
 * press notifications, and up or cancel events into release notifications that also drop the
 * selection. Each notification passes the currently selected marker, which is null when nothing is
 * selected.
 */
package com.here.android.mpa.internal;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapTouchHandler {

    private static final String logTag = MapTouchHandler.class.getSimpleName();

    private MapDisplay mapImpl;

    /**
     * Static, so one list is shared by every handler instance; a marker must be in it to be
     * selectable.
     */
    public static final CopyOnWriteArrayList<MapMarker> selectableMarkers = new CopyOnWriteArrayList<>();
    private MapMarker selectedMarker;
    /**
     * Copy-on-write, so the notify loops walk a snapshot, and a listener added or removed during a
     * callback takes effect from the next notification.
     */
    private List<MarkerTouchListener> touchListeners = new CopyOnWriteArrayList<>();

    void setMap(MapDisplay map) {
        this.mapImpl = map;
    }


    /**
     * The first view object near the point that is a user MapMarker and equals an entry of
     * selectableMarkers wins; returns false when no display is set or nothing matches.
     */
    public boolean selectMarkerAt(PointF touchPoint) {
        if (mapImpl != null) {
            for (ViewObject viewObject : mapImpl.getViewObjectsIn(mapImpl.getViewRect(touchPoint))) {
                if (viewObject.getBaseType() == ViewObject.Type.USER_OBJECT) {
                    MapObject mapObject = (MapObject) viewObject;
                    if (mapObject instanceof MapMarker) {
                        for (MapMarker marker : selectableMarkers) {
                            if (marker.equals(mapObject)) {
                                selectedMarker = marker;
                                notifyLongPress(touchPoint);
                                return true;
                            }
                        }
                    }

                }
            }
        }
        return false;
    }


    public boolean onTouch(MotionEvent motionEvent) {
        boolean consumed = false;
        // Actions are compared unmasked, so a second pointer's pointer-down and pointer-up actions
        // fall into the log branch; three or more pointers leave the event unconsumed.
        if (motionEvent.getPointerCount() <= 2) {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                consumed = handleMove(motionEvent);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                consumed = handleUp(motionEvent);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                consumed = handleCancel(motionEvent);
            } else {
                Logger.e(logTag, "Unhandled event");

            }
        }

        return consumed;

    }

    /**
     * Each move event reports a press at the move position, so listeners get onMarkerPress
     * repeatedly while the finger moves.
     */
    private boolean handleMove(MotionEvent event) {
        handleDown(event);
        return true;
    }

    private boolean handleUp(MotionEvent event) {
        handleRelease(event);
        return true;
    }

    private boolean handleCancel(MotionEvent event) {
        return handleUp(event);
    }


    public void addListener(MarkerTouchListener listener) {
        // The lock makes the contains check and the add one step, so the same listener is never
        // stored twice.
        synchronized (touchListeners) {
            if (!touchListeners.contains(listener)) {
                touchListeners.add(listener);
            }
        }
    }


    public void removeListener(MarkerTouchListener listener) {
        synchronized (touchListeners) {
            touchListeners.remove(listener);
        }
    }

    private void handleDown(MotionEvent event) {
        notifyPress(new PointF(event.getX(), event.getY()));
    }

    private void handleRelease(MotionEvent event) {
        notifyRelease(new PointF(event.getX(), event.getY()));
        // Cleared after notifying, so release listeners still receive the marker that was held.
        selectedMarker = null;
    }

    /**
     * Drops the selection without any release notification.
     */
    public void clearSelection() {
        selectedMarker = null;
    }

    private void notifyRelease(PointF point) {
        for (MarkerTouchListener listener : touchListeners) {
            listener.onMarkerRelease(selectedMarker, point);
        }
    }

    private void notifyLongPress(PointF point) {
        for (MarkerTouchListener listener : touchListeners) {
            listener.onMarkerLongPress(selectedMarker, point);
        }
    }

    private void notifyPress(PointF point) {
        for (MarkerTouchListener listener : touchListeners) {
            listener.onMarkerPress(selectedMarker, point);
        }
    }


}
