// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
// loadAd fills the ad unit with a plain ad; showAd opens it full screen (StandInFullscreenActivity).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.StandInAd;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {

    final String adUnitId;
    final Activity activity;
    final MaxAdFormat format;
    final Map<String, Object> localExtraParameters = new HashMap<>();
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    StandInAd loadedAd;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this(adUnitId, activity, MaxAdFormat.INTERSTITIAL);
    }

    MaxInterstitialAd(String adUnitId, Activity activity, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /**
     * Always succeeds with a plain ad; unlike AppLovin MAX, it never calls onAdLoadFailed.
     */
    public void loadAd() {
        StandInAd.later(() -> {
            loadedAd = new StandInAd(adUnitId, format, null);
            StandInAd.log("loaded " + loadedAd);
            if (listener != null) listener.onAdLoaded(loadedAd);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd() {
        showAd(null);
    }

    /**
     * The placement is ignored here, whereas AppLovin MAX reports it with the impression.
     */
    public void showAd(String placement) {
        StandInAd ad = loadedAd;
        loadedAd = null;
        if (ad == null) {
            StandInAd.log("show without a loaded ad: " + adUnitId);
            return;
        }
        StandInFullscreenActivity.show(this, ad);
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        loadedAd = null;
    }
}
