package com.here.android.mpa.internal;

import android.graphics.PointF;

/**
 * A cubic Bezier curve from p0 to p3 with control points p1 and p2, read as y for a given x, like
 * an easing curve in the unit square. x must grow along the curve.
 */
public class BezierCurve {

    private final PointF p0;
    private final PointF p1;
    private final PointF p2;
    private final PointF p3;

    public BezierCurve(PointF p0, PointF p1, PointF p2, PointF p3) {
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    private static float at(float t, float v0, float v1, float v2, float v3) {
        float u = 1 - t;
        return u * u * u * v0 + 3 * u * u * t * v1 + 3 * u * t * t * v2 + t * t * t * v3;
    }

    /**
     * @return the curve's y where its x equals the given value, found by halving the parameter
     * range.
     */
    public float getY(float x) {
        float low = 0;
        float high = 1;
        for (int i = 0; i < 24; i++) {
            float t = (low + high) / 2;
            if (at(t, p0.x, p1.x, p2.x, p3.x) < x) {
                low = t;
            } else {
                high = t;
            }
        }
        return at((low + high) / 2, p0.y, p1.y, p2.y, p3.y);
    }
}
