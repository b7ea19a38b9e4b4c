/*
 * Wraps an AppLovin MAX interstitial as a network ad that reports to loader and viewer listeners,
 * optionally getting one Amazon result before the first MAX load. The constructor reads the zone,
 * APPLOVIN and AMAZON values from the defined tag and builds the MaxInterstitialAd. When an AMAZON
 * value exists, it also prepares an Amazon loader whose callbacks attach their result to the MAX
 * ad and then load it. MAX callbacks drive the state: onAdLoaded stores the ad that isLoaded
 * needs, load failures are reported and retried with backoff, and display events go to the viewer
 * listener. reset destroys the MAX object and builds a new one for the current activity.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import android.app.Activity
import android.os.Handler
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.AmazonLoadAd
import com.lormeren.smartads.adtype.fullscreen.interstitial.network.amazon.AmazonInterstitialNetworkAd
import com.lormeren.smartads.analytics.TrackAdRevenue
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdPresentationError.NetworkAdPresentationErrorType
import com.lormeren.smartads.networkAd.NetworkAdProviderManager
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdRequestError.NetworkAdRequestErrorType
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import java.io.UnsupportedEncodingException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class AppLovinMaxInterstitialNetworkAd(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener,
    revenueListener: RevenueListener,
    placementName: String?
) : AbstractInterstitialNetworkAd(
    level,
    adUnitId,
    NetworkModel.APPLOVIN,
    viewerListener,
    placementName,
    revenueListener
), MaxAdListener, MaxAdRevenueListener {

    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.INTERSTITIAL.logValue, this)
    /**
     * Set by onAdLoaded; isLoaded needs it to be non-null.
     */
    private var max: MaxAd? = null
    private var interstitialAd: MaxInterstitialAd? = null

    /**
     * Used as the MAX ad unit id: the APPLOVIN query value if present, otherwise the whole defined
     * tag.
     */
    private var definedAppLovinTag: String? = null

    /**
     * Counts load failures; it is a Double so it feeds pow directly.
     */
    private var retryAttempt = 0.0

    private var definedTagAmazon: String? = null
    private var definedTagAppLovin: String? = null
    private var amazonInterstitialNetworkAd: AmazonInterstitialNetworkAd? = null
    /**
     * Stays true until the first loadAd that goes through Amazon; later loads go straight to MAX.
     */
    private var isFirstAmazon = true
    private var zoneId: String? = null
    /**
     * Copied from AdTypeManager when this object is built, so later changes to that flag do not
     * reach this instance.
     */
    private var isFirebaseAdImpression = AdTypeManager.FIREBASE_AD_IMPRESSION

    init {
        logger.verbose("Creating AppLovinMaxInterstitialNetworkAd")

        // If decoding throws, any of the three values not yet assigned stays null, so AppLovin
        // falls back to the whole tag and Amazon is skipped.
        try {
            zoneId = URLHelper.decodeQueryString((definedTag))["zone"]
            definedTagAppLovin = URLHelper.decodeQueryString((definedTag))["APPLOVIN"]
            definedTagAmazon = URLHelper.decodeQueryString((definedTag))["AMAZON"]
        } catch (exceptions: UnsupportedEncodingException) {
            logger.error("Could not decode 'zone' correctly: $definedTag")
        }

        definedAppLovinTag = definedTagAppLovin
        if (definedTagAppLovin == null) {
            definedAppLovinTag = definedTag
        }

        // The activity must exist when this object is built; the !! throws otherwise, and createAd
        // needs definedAppLovinTag already set.
        interstitialAd = createAd(
            activity = AdTypeManager.instance?.activity!!,
            listener = this
        )

        // The Amazon loader is created only for a non-empty AMAZON value, and
        // needsToRequestAmazonAd also needs this object to exist.
        if (!definedTagAmazon.isNullOrEmpty()) {
            initAdLoadAmazon()
        }
    }

    private fun initAdLoadAmazon() {
        amazonInterstitialNetworkAd = AmazonInterstitialNetworkAd()
        // Both Amazon outcomes end in a MAX load, with the error or the response stored under its
        // own local extra key first so the request carries it.
        amazonInterstitialNetworkAd?.init(definedTagAmazon, object : AmazonLoadAd {
            override fun onCodeError(adError: AdError) {
                interstitialAd?.setLocalExtraParameter("amazon_ad_error", adError)
                interstitialAd?.loadAd()
            }

            override fun onAmazonLoadAd(adResponse: DTBAdResponse) {
                interstitialAd?.setLocalExtraParameter("amazon_ad_response", adResponse)
                interstitialAd?.loadAd()
            }

        })
    }

    /**
     * The Amazon initialization flag only affects logging; the result is true only while
     * isFirstAmazon holds, an AMAZON value exists and the loader exists.
     */
    private fun needsToRequestAmazonAd(): Boolean {
        if (!NetworkAdProviderManager.isInitializationAmazon) {
            if (!definedTagAmazon.isNullOrEmpty()) {
                logger.debug("[STD][AMZN] Will NOT request Amazon because it is NOT initialized")
            }
        }
        return isFirstAmazon && !definedTagAmazon.isNullOrEmpty() && amazonInterstitialNetworkAd != null
    }

    override val isInitialized: Boolean
        get() = true

    /**
     * Needs both an ad received in onAdLoaded and MAX reporting it ready.
     */
    override val isLoaded: Boolean
        get() = max != null && interstitialAd!!.isReady


    override fun loadAd()  {
        logger.verbose(LOG_LOAD)

        val activity = AdTypeManager.instance?.activity!!

        // Without an initialized SDK the failure is reported with code -22, which toAdRequestError
        // maps to OTHER with a not-initialized message, and no retry is scheduled.
        if (AppLovinSdk.getInstance(activity).isInitialized) {
            if (needsToRequestAmazonAd()) {
                // Cleared before the Amazon request, so every later load, retries included, skips
                // Amazon.
                isFirstAmazon = false
                amazonInterstitialNetworkAd?.loadAdInterstitialAmazon()
            } else {
                interstitialAd?.loadAd()
            }
        } else {
            logger.verbose("AppLovin Max not inicialized")
            adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(-22))
        }

    }

    /**
     * A missing ad object and an ad that is not ready are both reported to the viewer as
     * AD_EXPIRED.
     */
    override fun presentAd() {
        interstitialAd?.let {
            if (interstitialAd?.isReady!!) {
                logger.verbose(LOG_PRESENT)
                interstitialAd?.showAd()
            } else {
                logger.verbose("AppLovinMax currentAd is null")
                adViewerListener?.onNetworkAdError(
                    this,
                    NetworkAdPresentationError(
                        NetworkAdPresentationErrorType.AD_EXPIRED,
                        "AppLovinMax currentAd is null"
                    )
                )
            }
        } ?: run {
            logger.verbose("AppLovinMax currentAd is null")
            adViewerListener?.onNetworkAdError(
                this,
                NetworkAdPresentationError(
                    NetworkAdPresentationErrorType.AD_EXPIRED,
                    "AppLovin currentAd is null"
                )
            )
        }
    }

     override fun reset() {
        logger.verbose("reset")
        // Detaching the listener before destroy keeps the old object's callbacks away from this
        // instance; a new ad is built only if an activity is available.
        selfDestroy()
        AdTypeManager.instance?.activity?.let { activity ->
            interstitialAd = createAd(activity, this)
        }
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        interstitialAd?.setListener(null)
        interstitialAd?.destroy()
    }

    override fun onAdRevenuePaid(ad: MaxAd?) {
        logger.verbose("onAdRevenuePaid ${ad?.revenue}")

        // Revenue goes to the listener only for a non-null ad, while Firebase tracking depends
        // only on the flag captured at construction.
        ad?.let {
            revenueListener?.requestRevenueUsd(ad.revenue)
        }

        if(isFirebaseAdImpression) {
            TrackAdRevenue.sendTrackerRevenue(ad, "Interstitial", isFirebaseAdImpression)
        } else {
            logger.verbose("Firebase Ad Impression AeConfig is - false - Interstitial")
        }
    }

    override fun onAdLoaded(ad: MaxAd?) {
        // A null ad is ignored, so the loader gets no callback. Otherwise the ad is stored, which
        // makes isLoaded possible, and its revenue is reported at load time too.
        ad?.let {
            logger.verbose(LOG_LOADED)
            logger.verbose("onAdRevenuePaid ${ad?.revenue}")
            logger.verbose(
                "[DBG][INT][APPLOVIN] didLoadAd  [adUnitIdentifier:" + ad.adUnitId + "] [networkName:" + ad.networkName + "] " +
                        " [networkPlacement:" + ad.networkPlacement + "] [creativeId: " + ad.creativeId + "] "
            )

            revenueListener?.requestRevenueUsd(ad.revenue)
            max = ad
            adLoaderListener?.onNetworkFinishLoadAd(this)
        }
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        logger.verbose(LOG_SHOWN)
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onAdHidden(ad: MaxAd?) {
        logger.verbose(LOG_CLOSE)
        adViewerListener?.onNetworkAdClosed(this)
    }

    override fun onAdClicked(ad: MaxAd?) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logger.verbose(LOG_FAIL, "Load error [code = ${error?.code}] , [message = ${error?.message}")
        adLoaderListener?.onNetworkFailedLoadAd(this,  toAdRequestError(error?.code))

        // Exponential backoff before retrying, capped at 64 seconds
        retryAttempt++
        val delayMillis =
            TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt)).toLong())

        // After three failures retryAttempt is 3.0, so the reload waits 2^3 = 8 seconds; from the
        // sixth failure on the wait stays at 64 seconds. Handler() binds to the calling thread's
        // Looper.
        Handler().postDelayed({ interstitialAd?.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        logger.verbose(LOG_FAIL, "Load error [code = ${error?.code}]  , [message = ${error?.message}\"")
        // A display failure ends the presentation for the viewer, starts a new load and is
        // reported to the loader.
        adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(NetworkAdPresentationErrorType.AD_ERROR, "Error code: ${error?.code}"))
        // This reload happens at once and leaves retryAttempt unchanged.
        interstitialAd?.loadAd()
        adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(error?.code))
    }

    private fun createAd(activity: Activity, listener: MaxAdListener): MaxInterstitialAd {
        // The listener and the revenue listener are attached before any load, so the first
        // callbacks reach this instance.
        return MaxInterstitialAd(definedAppLovinTag, activity).apply {
            setListener(listener)
            setRevenueListener(this@AppLovinMaxInterstitialNetworkAd)
        }
    }

    private fun toAdRequestError(errorCode: Int?): NetworkAdRequestError {
        // Both 204 and the ordinal of Amazon's NO_FILL error code map to NO_FILL. A null code
        // falls to the last branch and gives "Error code: null".
        return when (errorCode) {
            204 -> NetworkAdRequestError(NetworkAdRequestErrorType.NO_FILL, NetworkAdRequestErrorType.NO_FILL.name)
            AdError.ErrorCode.NO_FILL.ordinal -> NetworkAdRequestError(NetworkAdRequestErrorType.NO_FILL, NetworkAdRequestErrorType.NO_FILL.toString())
            -22 -> NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, "Error code: $errorCode , message:AppLovinSDK not initialized")
            else -> NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, "Error code: $errorCode")
        }

    }

}
