/*
 * Stand-in for Firebase's instance id (see FirebaseInstanceIdService). init() makes one token per
 * install, keeps it in the app's preferences, and tells the app's INSTANCE_ID_EVENT service when
 * the token is new, as the real library does.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token;

    private FirebaseInstanceId(String token) {
        this.token = token;
    }

    public static synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        instance = new FirebaseInstanceId(token != null ? token : UUID.randomUUID().toString());
        if (token == null) {
            prefs.edit().putString("token", instance.token).commit();
            context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()));
        }
    }

    public static synchronized FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
