// Stand-in for the map SDK's public API, which is not served; written from the callers in com.here.android.mpa.internal.
// The device position comes from Android's LocationManager.
package com.here.android.mpa.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.here.android.mpa.internal.AppContext;

public class PositioningManager {
    private static PositioningManager instance;

    public enum LocationMethod {
        GPS, NETWORK
    }

    public enum LocationStatus {
        AVAILABLE, OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE
    }

    public interface OnPositionChangedListener {
        void onPositionUpdated(LocationMethod method, GeoPosition position, boolean isMapMatched);

        void onPositionFixChanged(LocationMethod method, LocationStatus status);
    }

    /** Needs AppContext.init first. */
    public static synchronized PositioningManager getInstance() {
        if (instance == null) {
            instance = new PositioningManager();
        }
        return instance;
    }

    /** Null when the device knows no position or the app may not read it. */
    public GeoPosition getLastKnownPosition() {
        Location location = null;
        try {
            location = ((LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            // no location permission: no position
        }
        return location == null ? null : new GeoPosition(new GeoCoordinate(location.getLatitude(), location.getLongitude()));
    }

    /** Tells the listener of each new GPS fix, on the main thread; without location permission of none. */
    public void addListener(final OnPositionChangedListener listener) {
        try {
            ((LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            listener.onPositionUpdated(LocationMethod.GPS, new GeoPosition(
                                    new GeoCoordinate(location.getLatitude(), location.getLongitude())), false);
                        }
                    }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // no location permission: no positions
        }
    }
}
