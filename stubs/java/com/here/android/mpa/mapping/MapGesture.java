// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.List;

/** The map's touch gestures, each of which can be turned off, and their listeners. */
public interface MapGesture {

    /** Returning true consumes the event, and the map skips its own action. */
    interface OnGestureListener {
        void onPanStart();

        void onPanEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        boolean onPinchZoomEvent(float scaleFactor, PointF pivot);

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();

        boolean onTwoFingerTapEvent(PointF point);
    }

    void addOnGestureListener(OnGestureListener listener);

    void removeOnGestureListener(OnGestureListener listener);

    MapGesture setPanningEnabled(boolean enabled);

    boolean isPanningEnabled();

    MapGesture setKineticFlickEnabled(boolean enabled);

    boolean isKineticFlickEnabled();

    boolean isKineticFlickAllowed();

    MapGesture setPinchEnabled(boolean enabled);

    boolean isPinchEnabled();

    MapGesture setRotateEnabled(boolean enabled);

    boolean isRotateEnabled();

    MapGesture setTiltEnabled(boolean enabled);

    boolean isTiltEnabled();

    MapGesture setSingleTapEnabled(boolean enabled);

    boolean isSingleTapEnabled();

    MapGesture setDoubleTapEnabled(boolean enabled);

    boolean isDoubleTapEnabled();

    MapGesture setLongPressEnabled(boolean enabled);

    boolean isLongPressEnabled();

    MapGesture setTwoFingerTapEnabled(boolean enabled);

    boolean isTwoFingerTapEnabled();

    MapGesture setAllGesturesEnabled(boolean enabled);

    MapGesture setTwoFingerPanningEnabled(boolean enabled);

    boolean isTwoFingerPanningEnabled();

    MapGesture setTwoFingerPinchRotateEnabled(boolean enabled);

    boolean isTwoFingerPinchRotateEnabled();

    MapGesture setKineticRotationEnabled(boolean enabled);

    boolean isKineticRotationEnabled();

    MapGesture setKineticPinchEnabled(boolean enabled);

    boolean isKineticPinchEnabled();

    MapGesture setFixedMapCenterOnMapRotateZoom(boolean enabled);

    boolean isFixedMapCenterOnMapRotateZoom();

    void cancelKineticPanning();
}
