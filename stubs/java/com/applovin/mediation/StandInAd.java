// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
// The stand-in's plain ad: it serves each ad unit itself ("AppLovin" network) with a fixed revenue
// per format, and records loads and shows in the log under the tag "AppLovin".
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.util.concurrent.atomic.AtomicInteger;

public class StandInAd implements MaxAd {

    private static final AtomicInteger CREATIVES = new AtomicInteger();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String creativeId = "creative-" + CREATIVES.incrementAndGet();
    private final MaxNativeAd nativeAd;

    public StandInAd(String adUnitId, MaxAdFormat format, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.nativeAd = nativeAd;
    }

    /** Runs on the main thread after the current work, as the SDK calls back. */
    public static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void log(String message) {
        Log.i("AppLovin", message);
    }

    @Override
    public double getRevenue() {
        return format == MaxAdFormat.BANNER ? 0.0005 : format == MaxAdFormat.NATIVE ? 0.002
                : format == MaxAdFormat.REWARDED ? 0.02 : 0.01;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getNetworkName() {
        return "AppLovin";
    }

    @Override
    public String getNetworkPlacement() {
        return adUnitId;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public String toString() {
        return format.getDisplayName() + " " + adUnitId + " " + creativeId;
    }
}
