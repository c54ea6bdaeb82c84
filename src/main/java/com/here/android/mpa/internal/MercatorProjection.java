package com.here.android.mpa.internal;

import android.graphics.RectF;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

/**
 * Web Mercator in normalized units: x and y run from 0 to 1, x grows east from -180 degrees and y
 * grows south from the top of the world. A tile index is a value times 2^zoom.
 */
public final class MercatorProjection {

    private MercatorProjection() {
    }

    public static double toNormalizedX(GeoCoordinate coordinate) {
        return (coordinate.getLongitude() + 180.0) / 360.0;
    }

    public static double toNormalizedY(GeoCoordinate coordinate) {
        double sin = Math.sin(Math.toRadians(coordinate.getLatitude()));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static double yToLatitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public static double xToLongitude(double x) {
        return x * 360.0 - 180.0;
    }

    public static GeoCoordinate toGeoCoordinate(double x, double y) {
        return new GeoCoordinate(yToLatitude(y), xToLongitude(x));
    }

    /**
     * The box's extent in normalized units: left/top from its top-left corner, right/bottom from
     * its bottom-right corner.
     */
    public static RectF toNormalizedRect(GeoBoundingBox box) {
        return new RectF((float) toNormalizedX(box.getTopLeft()), (float) toNormalizedY(box.getTopLeft()),
                (float) toNormalizedX(box.getBottomRight()), (float) toNormalizedY(box.getBottomRight()));
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
