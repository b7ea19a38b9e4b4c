// Stand-in for the Adjust SDK (an analytics service, not served here). It records what it is given
// in the log under the tag "Adjust", where the real SDK would send it to Adjust's servers. The
// deferred deep link that Adjust's attribution would deliver is the one the system property
// adjust.deferredDeeplink gives, if any; it reaches the listener on the main thread after onCreate.
package com.adjust.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Adjust {

    static final String TAG = "Adjust";

    public static void onCreate(final AdjustConfig config) {
        Log.i(TAG, "onCreate appToken=" + config.appToken + " environment=" + config.environment);
        final String deeplink = System.getProperty("adjust.deferredDeeplink");
        if (deeplink != null && !deeplink.isEmpty() && config.deeplinkResponseListener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    config.deeplinkResponseListener.launchReceivedDeeplink(Uri.parse(deeplink)));
        }
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
    }

    public static void setPushToken(String token) {
        Log.i(TAG, "setPushToken " + token);
    }

    public static void trackPlayStoreSubscription(AdjustPlayStoreSubscription subscription) {
        Log.i(TAG, "trackPlayStoreSubscription " + subscription);
    }
}
