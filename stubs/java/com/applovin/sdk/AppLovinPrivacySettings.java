// Stand-in for the AppLovin SDK (an ad service, not served here): the members the project calls.
// The consent is recorded in the log under the tag "AppLovin".
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {

    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
        Log.i("AppLovin", "setHasUserConsent " + consent);
    }
}
