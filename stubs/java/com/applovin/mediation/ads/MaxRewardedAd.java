// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
// A rewarded ad: full screen like the interstitial; the reward is earned once it was watched for
// StandInFullscreenActivity.REWARD_AFTER_MS.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxInterstitialAd {

    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId, activity);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        super.setListener(listener);
    }
}
