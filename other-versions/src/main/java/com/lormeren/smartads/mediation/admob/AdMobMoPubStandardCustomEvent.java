/*
 * Adapts MoPub banners to AdMob's custom-event banner contract. requestBannerAd treats the server
 * parameter as the MoPub ad unit id, builds a MoPubView on the activity held by AdTypeManager,
 * registers this object as its listener and starts loading. The banner callbacks record mediation
 * info on success. They forward load, failure, click and expand events to the stored AdMob
 * listener, translating MoPub error codes. onDestroy destroys the view and drops the reference.
 */
package com.lormeren.smartads.mediation.admob;

import android.content.Context;
import android.os.Bundle;

import com.lormeren.appengine.log.Logger;
import com.lormeren.smartads.adtype.AdTypeManager;
import com.lormeren.smartads.adtype.standard.StandardMediationInfo;
import com.lormeren.smartads.entity.NetworkModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class AdMobMoPubStandardCustomEvent implements CustomEventBanner, MoPubView.BannerAdListener {

    private final Logger logger;

    private MoPubView mMoPubView;
    private CustomEventBannerListener listener;
    /**
     * Ad unit id from the last request, recorded as the mediation detail when a banner loads.
     */
    private String adUnitId = "";

    public AdMobMoPubStandardCustomEvent() {
        logger = Logger.getLogger("SmartAds", getClass().getName());
        logger.verbose("instance created");
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener,
                                String adUnitId, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {

        logger.verbose("requestBannerAd - [serverParameter = %s]", adUnitId);

        this.adUnitId = adUnitId;
        listener = customEventBannerListener;

        // The view is built on the activity from AdTypeManager rather than on the context AdMob
        // passes in.
        mMoPubView = new MoPubView(AdTypeManager.Companion.getInstance().getActivity());
        mMoPubView.setBannerAdListener(this);

        mMoPubView.setAdUnitId(adUnitId);
        mMoPubView.loadAd();
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        logger.verbose("onBannerLoaded");

        StandardMediationInfo.INSTANCE.setInfo(NetworkModel.ADMOB, NetworkModel.MOPUB, adUnitId);

        if (listener != null) {
            // The MoPubView itself is handed to AdMob as the banner to display.
            listener.onAdLoaded(moPubView);
        }
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        logger.verbose("onBannerFailed - [error message = %s]", moPubErrorCode.toString());

        int adMobErrorCode;
        // Uses the same mapping as the interstitial adapter: no fill, timeout and server error
        // have AdMob equivalents, and anything else becomes internal.
        switch (moPubErrorCode) {
            case NO_FILL:
                adMobErrorCode = AdRequest.ERROR_NO_FILL;
                break;
            case NETWORK_TIMEOUT:
                adMobErrorCode = AdRequest.ERROR_NETWORK_ERROR;
                break;
            case SERVER_ERROR:
                adMobErrorCode = AdRequest.ERROR_INVALID_REQUEST;
                break;
            default:
                adMobErrorCode = AdRequest.ERROR_INTERNAL_ERROR;
        }

        if (listener != null) {
            listener.onAdFailedToLoad(adMobErrorCode);
        }
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        logger.verbose("onBannerClicked");

        // A click is reported as clicked then opened; an expand reports opened alone, and a
        // collapse is only logged.
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdOpened();
        }
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        logger.verbose("onBannerExpanded");

        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        logger.verbose("onBannerCollapsed");
    }

    /**
     * Pause and resume are not forwarded to the MoPub view; only destroy releases it.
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

        if (mMoPubView != null) {
            mMoPubView.destroy();
            mMoPubView = null;
        }
    }

}
