// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
// A banner: loadAd fills it with a plain coloured strip that reads "Test ad", and reports it
// loaded and its revenue paid.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.StandInAd;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends RelativeLayout {

    private final String adUnitId;
    private final Map<String, Object> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean autoRefresh = true;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    /**
     * Extra parameters are kept but never read, so none of them changes this banner, unlike
     * AppLovin MAX.
     */
    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        StandInAd.later(() -> {
            StandInAd ad = new StandInAd(adUnitId, MaxAdFormat.BANNER, null);
            removeAllViews();
            TextView strip = new TextView(getContext());
            strip.setText("Test ad");
            strip.setTextColor(Color.WHITE);
            strip.setGravity(Gravity.CENTER);
            strip.setBackgroundColor(Color.rgb(0x4a, 0x14, 0x8c));
            addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            StandInAd.log("loaded " + ad);
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    /**
     * Only sets a flag that nothing reads: this banner never reloads on its own, unlike AppLovin
     * MAX banners, which refresh automatically.
     */
    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        removeAllViews();
    }
}
