// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
// loadAd fills the given view with a native ad and reports it loaded and its revenue paid.
package com.applovin.mediation.nativeAds;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.StandInAd;

public class MaxNativeAdLoader {

    private final String adUnitId;
    private final Activity activity;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd(final MaxNativeAdView view) {
        StandInAd.later(() -> {
            MaxNativeAd nativeAd = new MaxNativeAd(activity, adUnitId);
            StandInAd ad = new StandInAd(adUnitId, MaxAdFormat.NATIVE, nativeAd);
            view.render(nativeAd);
            StandInAd.log("loaded " + ad);
            if (listener != null) listener.onNativeAdLoaded(view, ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy(MaxAd ad) {
        StandInAd.log("destroyed " + ad);
    }
}
