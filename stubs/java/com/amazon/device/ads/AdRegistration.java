// Stand-in for Amazon Publisher Services (an ad service, not served here): the members the project calls.
// Registration is recorded in the log under the tag "Amazon".
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

public class AdRegistration {

    private static AdRegistration instance;
    private static String appKey;

    public static synchronized AdRegistration getInstance(String key, Context context) {
        appKey = key;
        if (instance == null) instance = new AdRegistration();
        Log.i("Amazon", "registered " + key);
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void enableTesting(boolean testing) {
    }

    static boolean isRegistered() {
        return appKey != null;
    }
}
