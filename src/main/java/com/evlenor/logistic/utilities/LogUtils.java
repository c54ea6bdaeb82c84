/*
 * logDeviceStatus takes a snapshot of the GPS and network location providers and of the internet
 * connection as log entries. printLog turns a list of entries into text and appends it to LOG_FILE
 * in the app's private files.
 */
package com.evlenor.logistic.utilities;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Log;

import com.evlenor.logistic.models.LogModel;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local diagnostic log: device status entries, appended to a file in the app's files
 * folder.
 */
public class LogUtils {
    public static final String LOG_FILE = "logistic_log.txt";

    /**
     * Returns a new, mutable list with the state of the location providers and the network.
     */
    public static List<LogModel> logDeviceStatus(Context context) {
        // One timestamp shared by all three entries, so they read as one snapshot.
        String time = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        List<LogModel> list = new ArrayList<>();
        list.add(new LogModel(time, "GPS", onOff(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))));
        list.add(new LogModel(time, "Network location", onOff(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))));
        // getActiveNetworkInfo returns null when no network is active; that case counts as "off"
        // rather than throwing.
        list.add(new LogModel(time, "Internet", onOff(network != null && network.isConnected())));
        return list;
    }

    /**
     * Each entry is written as its toString plus a newline, e.g. "time | GPS | on", all in a
     * single write.
     */
    public static void printLog(Context context, List<LogModel> logs) {
        StringBuilder text = new StringBuilder();
        for (LogModel log : logs) {
            text.append(log).append('\n');
        }
        // MODE_APPEND keeps earlier entries, and the file is created on first use; an empty list
        // still opens it and writes no bytes.
        try (FileOutputStream out = context.openFileOutput(LOG_FILE, Context.MODE_APPEND)) {
            out.write(text.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // Any write failure is only logged at debug level, so the caller never sees an
            // exception and the entries are lost.
            Log.d("LogUtils", "Log not written", e);
        }
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
