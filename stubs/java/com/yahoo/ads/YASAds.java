// Stand-in for the Yahoo Mobile SDK (an ad service, not served here): initialization only,
// recorded in the log under the tag "Yahoo".
package com.yahoo.ads;

import android.app.Application;
import android.util.Log;

public class YASAds {

    private static boolean initialized;

    public static boolean initialize(Application application, String siteId) {
        initialized = true;
        Log.i("Yahoo", "initialize " + siteId);
        return true;
    }
}
