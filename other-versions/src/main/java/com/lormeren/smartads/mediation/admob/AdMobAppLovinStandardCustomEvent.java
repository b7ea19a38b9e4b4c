/*
 * Adapts AppLovin banners to AdMob's custom-event banner contract. AdMob calls requestBannerAd,
 * which stores the listener and zone, maps the requested AdMob size to an AppLovin size, builds an
 * AppLovinAdView that reports back to this same object, and starts loading. AppLovin then calls
 * the load, display and click callbacks here. On success they record the mediation info, and every
 * result goes to the stored listener with its error code translated. The listener, zone and view
 * are instance state set by requestBannerAd, so the callbacks and the pause, resume and destroy
 * calls depend on that request having run first.
 */
package com.lormeren.smartads.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;
import com.lormeren.appengine.log.Logger;
import com.lormeren.smartads.adtype.standard.StandardMediationInfo;
import com.lormeren.smartads.entity.NetworkModel;
import com.lormeren.smartads.helper.URLHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.io.UnsupportedEncodingException;

/**
 * Custom Event implementation to deal with AppLovin's banner mediation for AdMob.
 */
public class AdMobAppLovinStandardCustomEvent implements CustomEventBanner, AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdClickListener {

    private static final String DEFAULT_ZONE = "";

    /**
     * Height in dp that counts as a standard banner; any other size whose height is within the
     * tolerance below of it is served as an AppLovin banner.
     */
    private static final int BANNER_STANDARD_HEIGHT = 50;
    private static final int BANNER_HEIGHT_OFFSET_TOLERANCE = 10;

    private final Logger logger;

    /* Internal variables */
    private String zone;
    /**
     * Created per request in createAdView; it stays null when the size is unsupported or creation
     * fails, which is why the lifecycle methods check it.
     */
    private AppLovinAdView adView;
    private CustomEventBannerListener listener;

    public AdMobAppLovinStandardCustomEvent() {
        logger = Logger.getLogger("SmartAds", getClass().getName());
        zone = DEFAULT_ZONE;

        logger.verbose("instance created");
    }

    @Override
    public void requestBannerAd(
            final Context context,
            final CustomEventBannerListener listener,
            final String serverParameter,
            final AdSize adSize,
            final MediationAdRequest mediationAdRequest,
            final Bundle bundle) {

        logger.verbose("requestBannerAd - [serverParameter = %s]", serverParameter);

        // Stored first because adReceived and failedToReceiveAd report through these fields rather
        // than through the parameters.
        this.listener = listener;
        this.zone = extractZone(serverParameter);

        AppLovinAdSize appLovinAdSize = appLovinAdSizeFromAdMobAdSize(adSize);
        // A null size means no mapping applies, so the request fails at once with an internal
        // error and nothing is loaded.
        if (appLovinAdSize == null) {
            logger.error("Unable to request AppLovin banner");
            listener.onAdFailedToLoad(AdRequest.ERROR_INTERNAL_ERROR);
            return;
        }

        adView = createAdView(appLovinAdSize, serverParameter, context, listener);
        // createAdView has already told the listener about its own failure when it returns null,
        // so only a built view is loaded.
        if (adView != null) {
            adView.loadNextAd();
        }
    }

    // AppLovinAdLoadListener

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        logger.verbose("adReceived");

        // An unset or empty zone is recorded as null rather than as an empty string.
        String zone = (this.zone == null || this.zone.isEmpty() ? null : this.zone);
        StandardMediationInfo.INSTANCE.setInfo(NetworkModel.ADMOB, NetworkModel.APPLOVIN, zone);

        if (listener != null) {
            listener.onAdLoaded(adView);
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        logger.verbose("failedToReceiveAd - [error code = %d]", errorCode);

        if (listener != null) {
            // Codes that toAdMobErrorCode does not list, such as any positive code other than 204,
            // reach AdMob as an internal error.
            listener.onAdFailedToLoad(toAdMobErrorCode(errorCode));
        }
    }

    // AppLovinAdDisplayListener

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        logger.verbose("adDisplayed");
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        logger.verbose("adHidden");
    }

    // AppLovinAdClickListener

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        logger.verbose("adClicked");

        // A single AppLovin click is reported to AdMob as three events in turn: clicked, opened
        // and left application.
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdOpened();
            listener.onAdLeftApplication();
        }
    }

    /**
     * Helpers
     */

    private AppLovinAdSize appLovinAdSizeFromAdMobAdSize(AdSize adMobAdSize) {
        // A full-width, auto-height request is treated the same as a standard banner.
        final boolean isWideBanner = (adMobAdSize.getWidth() == AdSize.FULL_WIDTH && adMobAdSize.getHeight() == AdSize.AUTO_HEIGHT);

        // Banner and large banner both map to AppLovin's banner size, and these exact-size checks
        // run before the height tolerance is tried.
        if (AdSize.BANNER.equals(adMobAdSize) || AdSize.LARGE_BANNER.equals(adMobAdSize) || isWideBanner) {
            return AppLovinAdSize.BANNER;
        }
        else if (AdSize.LEADERBOARD.equals(adMobAdSize)) {
            return AppLovinAdSize.LEADER;
        }
        else if (Math.abs(BANNER_STANDARD_HEIGHT - adMobAdSize.getHeight()) <= BANNER_HEIGHT_OFFSET_TOLERANCE) {
            return AppLovinAdSize.BANNER;
        }

        return null;
    }

    /**
     * Builds the view by reflection, choosing the constructor that takes a zone when the server
     * parameter yields one, and wires this object in as all three AppLovin listeners. Any
     * Throwable during decoding or construction is caught, the listener is told of an internal
     * error, and null is returned.
     */
    private AppLovinAdView createAdView(AppLovinAdSize appLovinSize, String serverParameter, Context context, CustomEventBannerListener listener) {
        AppLovinAdView view = null;
        try {

            String zoneId = null;
            // The zone id here is looked up under the key "zone", separately from extractZone. A
            // decoding failure only logs and leaves it null, which selects the zoneless
            // constructor.
            try {
                zoneId = (String) URLHelper.decodeQueryString(serverParameter).get("zone");
            } catch (UnsupportedEncodingException e) {
                logger.error("Could not decode 'zone' correctly: %s", serverParameter);
            }

            if (zoneId != null) {
                view = AppLovinAdView.class.getConstructor(AppLovinAdSize.class, String.class, Context.class).newInstance(appLovinSize, zoneId, context);
            } else {
                view = AppLovinAdView.class.getConstructor(AppLovinAdSize.class, Context.class).newInstance(appLovinSize, context);
            }
        } catch (Throwable th) {
            logger.error("Unable to create AppLovinAdView.");
            listener.onAdFailedToLoad(AdRequest.ERROR_INTERNAL_ERROR);
            return null;
        }
        // The height is the chosen size's dp height converted to pixels.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                AppLovinSdkUtils.dpToPx(context, appLovinSize.getHeight())));
        // Because the view reports to this object, its callbacks reach the listener stored by
        // requestBannerAd.
        view.setAdLoadListener(this);
        view.setAdDisplayListener(this);
        view.setAdClickListener(this);
        return view;
    }

    /**
     * Returns the value decoded from the server parameter under AppLovin's mediation tag, or null
     * when that key is absent. Any exception during decoding, including a non-string value failing
     * the cast, is logged and leaves the default zone in place.
     */
    private String extractZone(String serverParameter) {
        String zone = DEFAULT_ZONE;
        try {
            zone = (String) URLHelper.decodeQueryString(serverParameter).get(NetworkModel.APPLOVIN.getParamTagMediation());
        } catch (UnsupportedEncodingException e) {
            logger.error("Could not decode 'zone' correctly: %s", serverParameter);
        } catch (Exception e) {
            logger.error("Could not decode 'zone' correctly: %s. \n%s",serverParameter, e.getMessage());
        }
        return zone;
    }

    @Override
    public void onPause() {
        logger.verbose("onPause");
        // Lifecycle calls are forwarded only once a view exists.
        if (adView != null) adView.pause();
    }

    @Override
    public void onResume() {
        logger.verbose("onResume");
        if (adView != null) adView.resume();
    }

    @Override
    public void onDestroy() {
        logger.verbose("onDestroy");
        if (adView != null) adView.destroy();
    }

    // Maps AppLovin error codes (204 = no fill, -1001/-1009 = network errors) to AdMob ones
    private static int toAdMobErrorCode(final int errorCode) {
        if (errorCode == 204) {
            return AdRequest.ERROR_NO_FILL;
        } else if ((errorCode == -1001) || (errorCode == -1009)) {
            return AdRequest.ERROR_NETWORK_ERROR;
        } else {
            return AdRequest.ERROR_INTERNAL_ERROR;
        }
    }

}
