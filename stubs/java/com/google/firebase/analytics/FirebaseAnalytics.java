// Stand-in for Firebase Analytics (an analytics service, not served here). It records what it is
// given in the log under the tag "FirebaseAnalytics", where the real SDK would send it to Firebase.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.i(TAG, "logEvent " + name + " " + values);
    }
}
