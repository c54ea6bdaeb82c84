/*
 * Runs as a started Android service that requests periodic location fixes and posts each one to
 * the server's location endpoint. onStartCommand either stops on a stop extra or sets up the
 * location manager and one listener, and startLocating then registers that listener with GPS or
 * else the network provider. Each fix goes through gotLocation, which saves the coordinates to
 * preferences and queues a Volley POST carrying a session cookie. onDestroy unregisters the
 * listener and restarts the service with the same settings unless stopping was requested.
 */
package com.evlenor.logistic.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evlenor.logistic.LogisticApp;
import com.evlenor.logistic.Utilities;
import com.evlenor.logistic.models.LogModel;
import com.evlenor.logistic.utilities.LogUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationUpdateService extends Service {
    public static final String BROADCAST_ACTION = "Hello World";
    /**
     * 60000 ms, used as the per-attempt timeout of the location POST.
     */
    private static final int ONE_MINUTE = 1000 * 60;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Context context;
    private Location previousBestLocation = null;
    private Intent intent;
    private int checkInterval = 0;
    private int minCheckDistance = 0;
    /**
     * Static, so the cookie read by one instance stays visible to later instances in the same
     * process, and getHeaders reloads it when it is null or empty.
     */
    private static String cookie;
    /**
     * Set only from the stop extra and read in onDestroy to decide whether the service restarts
     * itself.
     */
    private boolean stopService = false;

    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // A stop request sets stopService before stopSelf, so the following onDestroy skips
            // the restart, and this instance never registers a listener.
            stopService = intent.getBooleanExtra("stop", false);

            if (stopService) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        context = getApplicationContext();

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // The listener is created once per instance and reused, so onDestroy's removeUpdates
        // unregisters the same object that startLocating registered.
        if (locationListener == null) {
            locationListener = new MyLocationListener();
        }

        startLocating(intent);
        // START_STICKY lets the system recreate the service with a null intent, and startLocating
        // then keeps the current checkInterval, which on a fresh instance is 0 and becomes 100.
        return START_STICKY;
    }

    private void startLocating(Intent intent) {
        cookie = getApplicationContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("cookie", "");
        if (intent != null) {
            checkInterval = intent.getIntExtra("MIN_CHECK_INTERVAL", 0);
            minCheckDistance = intent.getIntExtra("MIN_CHECK_DISTANCE", 0);
        }

        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Intervals below 10, including the 0 used when the extra is absent, fall back to 100.
        if (checkInterval < 10) {
            checkInterval = 100;
        }

        if (gps_enabled) {
            // The update interval in ms is checkInterval * 800, so 100 gives 80000 ms (80 s) and
            // 10 gives 8000 ms. The minimum distance is 0, so only time throttles updates, and GPS
            // is preferred when both providers are on.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    checkInterval * 8 * 100,
                    0,
                    locationListener);
        } else if (network_enabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    checkInterval * 8 * 100,
                    0,
                    locationListener);
        } else {
            // With neither provider enabled, no listener is registered and the user is sent to
            // location settings instead. FLAG_ACTIVITY_NEW_TASK is needed because a service
            // context has no activity task.
            Toast t = Toast.makeText(getApplicationContext(), "please turn on GPS", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();

            Intent settinsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            settinsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(settinsIntent);
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location loc) {
            // Exceptions from gotLocation are caught here so a failure while reading or posting a
            // fix does not escape into the location callback.
            try {
                gotLocation(loc);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            Intent settinsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            settinsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(settinsIntent);
        }
    }

    private void gotLocation(Location location) {
        // A null fix falls back to the last known location of the first enabled provider, GPS
        // before network. With neither enabled, a "Location not posted" entry is logged and
        // nothing is sent.
        if (location == null)
        {
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gps_enabled) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (network_enabled) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            else{
                List<LogModel> logPlacePayList = LogUtils.logDeviceStatus(this);
                String time = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
                logPlacePayList.add(new LogModel(time,"Location not posted",""));
                LogUtils.printLog(this,logPlacePayList);

                return;
            }

        }

        SharedPreferences mSharedPreferences = getSharedPreferences("LOGISTIC_PREFS", Context.MODE_PRIVATE);
        final String timestamp = Long.toString((System.currentTimeMillis() / 1000));
        final String latitude = Double.toString(location.getLatitude());
        final String longtitude = Double.toString(location.getLongitude());

        // The latest coordinates are saved under "latitude" and "longtitude" in LOGISTIC_PREFS
        // before the POST is queued, whether or not it later succeeds.
        mSharedPreferences.edit().putString("latitude", latitude).apply();
        mSharedPreferences.edit().putString("longtitude", longtitude).apply();

        RequestQueue queue = LogisticApp.getInstance().getRequestQueue();
        String url = Utilities.getAPIUrl();

        // When the app-wide API URL is null or empty, the base_url preference is used instead.
        // "location" is appended directly, so the base must already end with the path separator.
        if (null == url || url.isEmpty()) {
            url = mSharedPreferences.getString("base_url", "");
        }

        StringRequest sr = new StringRequest(Request.Method.POST,url + "location", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Date currentTime = new Date();
                Log.d("TIMe location posting", currentTime.toString());
                List<LogModel> logPlacePayList = LogUtils.logDeviceStatus(getApplicationContext());
                String time = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
                // A success only logs the device status plus a "Location posted" entry, and the
                // response body is not read.
                logPlacePayList.add(new LogModel(time,"Location posted",""));
                LogUtils.printLog(getApplicationContext(),logPlacePayList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("error","Location not posted");
                // Failures while logging the error are swallowed so the error callback itself
                // cannot throw.
                try {
                    List<LogModel> logPlacePayList = LogUtils.logDeviceStatus(getApplicationContext());
                    String time = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
                    logPlacePayList.add(new LogModel(time,"Location not posted",error.getMessage()));
                    LogUtils.printLog(getApplicationContext(),logPlacePayList);
                } catch (Exception ignored) {
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                if (null == cookie || cookie.isEmpty()) {
                    cookie = getApplicationContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("cookie", "");
                }

                headers.put("cookie", cookie);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form parameters come from the final locals captured when the request was built,
                // so retries send the same time and coordinates.
                HashMap<String, String> map = new HashMap<>();
                map.put("time", timestamp);
                map.put("lat", latitude);
                map.put("lng", longtitude);

                return map;
            }
        };

        // Each attempt waits up to ONE_MINUTE, with 2 retries after the first try and Volley's
        // default backoff multiplier applied to the timeout.
        sr.setRetryPolicy(new DefaultRetryPolicy(ONE_MINUTE, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(sr);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        // Removes updates before any restart, so the destroyed instance's listener stops getting
        // fixes. An instance that only got a stop request never registered any.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        // Restart the service unless stopping was explicitly requested
        if (!stopService) {
            Intent broadcastIntent = new Intent(this, LocationUpdateService.class);
            // The restart carries checkInterval after normalisation (at least 10) and
            // minCheckDistance, so the new instance resumes with the same settings.
            broadcastIntent.putExtra("MIN_CHECK_INTERVAL", checkInterval);
            broadcastIntent.putExtra("MIN_CHECK_DISTANCE", minCheckDistance);
            startService(broadcastIntent);
        }
    }

}
