// Stand-in for the AppLovin SDK (an ad service, not served here): the members the project calls.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {

    private boolean verboseLogging;

    public AppLovinSdkSettings(Context context) {
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
