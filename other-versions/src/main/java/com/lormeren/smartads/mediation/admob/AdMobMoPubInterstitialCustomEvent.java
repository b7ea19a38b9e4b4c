/*
 * Adapts MoPub interstitials to AdMob's custom-event interstitial contract. requestInterstitialAd
 * stores the listener, ad unit and context, then builds a MoPubInterstitial on the activity held
 * by AdTypeManager and starts loading. MoPub calls back into this object, which records mediation
 * info on load and forwards results to the listener with error codes translated. showInterstitial
 * displays the loaded ad later, and onDestroy releases the interstitial and the context so that
 * any later show call does nothing.
 */
package com.lormeren.smartads.mediation.admob;

import android.content.Context;
import android.os.Bundle;

import com.lormeren.appengine.log.Logger;
import com.lormeren.smartads.adtype.AdTypeManager;
import com.lormeren.smartads.adtype.fullscreen.interstitial.InterstitialMediationInfo;
import com.lormeren.smartads.entity.NetworkModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AdMobMoPubInterstitialCustomEvent implements CustomEventInterstitial,
        MoPubInterstitial.InterstitialAdListener {

    private final Logger logger;

    private CustomEventInterstitialListener listener;
    /**
     * The server parameter doubles as the MoPub ad unit id, and it is recorded as the mediation
     * detail once an ad loads.
     */
    private String adUnitAd = "";
    private MoPubInterstitial mMoPubInterstitial;
    /**
     * Kept only as a guard for showInterstitial; the interstitial itself is built on the activity
     * from AdTypeManager, not on this context.
     */
    private Context context;

    public AdMobMoPubInterstitialCustomEvent() {
        logger = Logger.getLogger("SmartAds", getClass().getName());
        logger.verbose("instance created");
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                      String adUnitAd, MediationAdRequest mediationAdRequest, Bundle bundle) {

        logger.verbose("requestInterstitialAd - [serverParameter = %s]", adUnitAd);

        this.adUnitAd = adUnitAd;
        this.listener = customEventInterstitialListener;
        this.context = context;

        mMoPubInterstitial = new MoPubInterstitial(AdTypeManager.Companion.getInstance().getActivity(), adUnitAd);
        // The listener is registered before load so that load results reach this object.
        mMoPubInterstitial.setInterstitialAdListener(this);
        mMoPubInterstitial.load();
    }


    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        logger.verbose("onInterstitialDismissed");

        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        logger.verbose("onInterstitialFailed - [error code = %s]", moPubErrorCode.toString());

        int errorCode;
        // NO_FILL, NETWORK_TIMEOUT and SERVER_ERROR have AdMob counterparts; every other MoPub
        // code becomes an internal error.
        switch (moPubErrorCode) {
            case NO_FILL:
                errorCode = AdRequest.ERROR_NO_FILL;
                break;
            case NETWORK_TIMEOUT:
                errorCode = AdRequest.ERROR_NETWORK_ERROR;
                break;
            case SERVER_ERROR:
                errorCode = AdRequest.ERROR_INVALID_REQUEST;
                break;
            default:
                errorCode = AdRequest.ERROR_INTERNAL_ERROR;
        }

        if (listener != null) {
            listener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        logger.verbose("onInterstitialLoaded");

        InterstitialMediationInfo.INSTANCE.setInfo(NetworkModel.ADMOB, NetworkModel.MOPUB, adUnitAd);

        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        logger.verbose("onInterstitialShown");
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        // A MoPub click is reported only as leaving the application, not as a click or an open.
        logger.verbose("onInterstitialClicked");
        if (listener != null) {
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void showInterstitial() {
        logger.verbose("showInterstitial");
        // Show is skipped silently when no request has run, or after onDestroy has cleared both
        // fields.
        if (mMoPubInterstitial == null) {
            return;
        }

        if (context == null) {
            return;
        }

        mMoPubInterstitial.show();
    }

    /**
     * MoPub interstitials get no pause or resume forwarding; these hooks only log.
     */
    @Override
    public void onPause() {
        logger.verbose("onPause");
    }

    @Override
    public void onResume() {
        logger.verbose("onResume");
    }

    @Override
    public void onDestroy() {
        logger.verbose("onDestroy");

        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
        }
        mMoPubInterstitial = null;
        this.context = null;
    }
}
