/*
 * Adapts an AppLovin MAX rewarded ad to this library's loader, viewer and revenue listeners. The
 * MAX callbacks implemented here forward into those listeners. loadAdRewarded creates the MAX ad
 * for definedTagMax and registers this object for both the ad and revenue callbacks. maxAd is set
 * on load and cleared when the ad is hidden or destroyed. onUserRewarded sets hasVideoPlayed,
 * which onAdHidden reads to report either a reward or a plain close. Every load or display failure
 * raises retryAttempt, which sets an exponential delay before the next load. Loading, reset and
 * some reloads require AdTypeManager.instance and its activity to be non-null.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network

import android.app.Activity
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.analytics.TrackAdRevenue
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import java.io.UnsupportedEncodingException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * NetworkAd that works as an adapter between [RewardNetworkAdViewerListener] and an
 * [MaxRewardedAd].
 *
 * Works as an adapter between [MaxRewardedAd] and [RewardNetworkAdViewerListener] by delegating
 * [MaxRewardedAdListener] calls
 */
@Suppress("TooManyFunctions", "MaxLineLength")
class AppLovinMaxRewardedVideoNetworkAd(
    level: Int,
    adUnitId: String,
    val rewardedViewerListener: RewardNetworkAdViewerListener,
    val revenueAdListener: RevenueListener,
    placementName: String? = ""
) :
    AbstractRewardedVideoNetworkAd(
        level,
        adUnitId,
        NetworkModel.APPLOVIN,
        rewardedViewerListener,
        placementName,
        revenueAdListener
    ),
    MaxRewardedAdListener, MaxAdRevenueListener {

    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.REWARDED.logValue, this)

    /**
     * Set only by onUserRewarded and cleared in presentAd and onAdHidden, so it reflects the
     * current showing only.
     */
    private var hasVideoPlayed: Boolean = false
    /**
     * The ad from the last onAdLoaded; isLoaded needs it to be non-null.
     */
    private var maxAd: MaxAd? = null

    /**
     * Becomes null after selfDestroy; the callbacks then build a new one through loadAdRewarded
     * instead of reusing it.
     */
    private var adRewarded: MaxRewardedAd? = null
    /**
     * Counts failures and is never reset in this class; kept as a Double so it can go straight
     * into min and pow.
     */
    private var retryAttempt = 0.0
    private var adRevenueUsd = 0.0
    private var zoneId: String? = null

    /**
     * Read once, when the object is built.
     */
    private var isFirebaseAdImpression: Boolean = AdTypeManager.FIREBASE_AD_IMPRESSION
    private var definedTagMax: String?

    override val isInitialized: Boolean
        get() = true

    /**
     * Picks the MAX ad unit: the "zone" query parameter of definedTag if present, else definedTag
     * itself.
     */
    init {
        logger.verbose("Creating AppLovinMaxRewardedVideoNetworkAd")

        try {
            // Example: "zone=abc&x=1" gives "abc". A missing key gives null, and the fallback
            // below then uses the whole tag.
            zoneId = URLHelper.decodeQueryString(definedTag)["zone"]
        } catch (unsupportedException: UnsupportedEncodingException) {
            // zoneId stays null here, so definedTagMax falls back to the raw tag.
            logger.error("Could not decode 'zone' correctly: $definedTag")
        }
        definedTagMax = zoneId ?: definedTag
    }

    /**
     * True from onAdLoaded while the MAX ad is ready, as for the interstitial: a shown ad is used up.
     */
    override val isLoaded: Boolean get() = maxAd != null && adRewarded?.isReady == true

    override fun loadAd() {
        logger.verbose("loadAd")
        // Precondition: AdTypeManager.instance and its activity are set; the !! throws otherwise.
        if (AppLovinSdk.getInstance(AdTypeManager.instance?.activity!!).isInitialized) {
            AdTypeManager.instance?.activity?.let { activity ->
                loadAdRewarded(activity)
            }
        } else {
            logger.verbose("AppLovin Max not inicialized")
            // -22 is a local code that toAdRequestError turns into the "AppLovinSDK not
            // initialized" message.
            adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(-22))
        }
    }

    override fun presentAd() {
        val ad = adRewarded
        if (ad != null && ad.isReady) {
            logger.verbose("presentAd")
            // Cleared before showing so that only a reward granted during this showing counts in
            // onAdHidden.
            hasVideoPlayed = false
            adRewarded?.showAd(placementName)
        } else {
            logger.verbose("AppLovinMax currentAd is null")
            // When nothing is ready, this is reported to the viewer as AD_EXPIRED.
            adViewerListener?.onNetworkAdError(
                this,
                NetworkAdPresentationError(
                    NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_EXPIRED,
                    "AppLovinMax currentAd is null"
                )
            )
        }
    }

    override fun pause() {
        logger.verbose("pause")
    }

    override fun resume() {
        logger.verbose("resume")
    }

    /**
     * Drops the held ad, then creates and loads a fresh MAX instance.
     */
    override fun reset() {
        selfDestroy()
        logger.verbose("reset")
        loadAdRewarded(AdTypeManager.instance?.activity!!)
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        maxAd = null
        adRewarded = null
    }

    override fun onAdRevenuePaid(ad: MaxAd?) {
        logger.verbose("onAdRevenuePaid ${ad?.revenue}")

        ad?.let {
            // A null ad leaves the previous value in place.
            adRevenueUsd = it.revenue
        }

        if (isFirebaseAdImpression) {
            TrackAdRevenue.sendTrackerRevenue(ad, "rewarded", isFirebaseAdImpression)
        } else {
            logger.verbose("Firebase Ad Impression AeConfig is - $isFirebaseAdImpression - rewarded")
        }
    }

    override fun onAdLoaded(ad: MaxAd?) {
        ad?.let { _ ->
            logger.verbose("onAdLoaded")
            logger.verbose(
                "[DBG][RWD][APPLOVIN] didLoadAd  " +
                    "[adUnitIdentifier:${ad.adUnitId}] " +
                    "[networkName:${ad.networkName}]  " +
                    "[networkPlacement:${ad.networkPlacement}] " +
                    "[creativeId: ${ad.creativeId}]"
            )
            logger.verbose("onAdRevenuePaid ${ad.revenue}")
            // Revenue is reported at load time. The viewer's setReadyNetworkAd runs only after
            // maxAd is stored.
            revenueListener?.requestRevenueUsd(ad.revenue)
            adLoaderListener?.onNetworkFinishLoadAd(this)

            maxAd = ad
            this.rewardedViewerListener.setReadyNetworkAd(this)
        }
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        logger.verbose("onAdOpened")
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onAdHidden(ad: MaxAd?) {
        logger.verbose("onAdClosed")
        // A rewarded close goes out as onNetworkAdRewarded with a null reward and amount 0; any
        // other close goes out as onNetworkAdClosed.
        if (hasVideoPlayed) {
            adViewerListener?.onNetworkAdRewarded(this, null, 0)
        } else {
            adViewerListener?.onNetworkAdClosed(this)
        }
        // Cleared so a reward from this showing cannot carry over to the next one, and the shown
        // ad no longer counts as loaded.
        hasVideoPlayed = false
        maxAd = null

        // Preloads the next ad. The existing MAX instance is reused if it is still held; otherwise
        // a new one is created.
        val rewarded = adRewarded
        if (rewarded == null) {
            loadAdRewarded(AdTypeManager.instance?.activity!!)
        } else {
            rewarded.loadAd()
        }
    }

    override fun onAdClicked(ad: MaxAd?) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logger.verbose("onAdFailedToLoad - [Error code = ${error?.code}] [ErrorMsg = ${error?.message}]")
        try {
            // The loader hears of every failure, even though a retry follows.
            adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(error?.code))

            // The delay is 2^min(6, retryAttempt) seconds: the first failure waits 2 s, the third
            // 8 s, and the sixth and later 64 s.
            retryAttempt++
            val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt)).toLong())

            adRewarded?.let {
                // The Handler is tied to the calling thread's looper. The lambda reads adRewarded
                // again when it runs, so a selfDestroy before then means no retry load.
                Handler().postDelayed({
                    adRewarded?.loadAd()
                    logger.error(" Tentando pegar um ad apos onAdFailedToLoad loadAd")
                }, delayMillis)
            } ?: run {

                // View foi destruida
                logger.error("Tentando pegar um ad apos, view destruida , onAdFailedToLoad loadAd")
                // With no instance, a new one is built and loaded at once, with no delay.
                maxAd = null
                adRewarded = null
                loadAdRewarded(AdTypeManager.instance?.activity!!)
            }
        } catch (e: Exception) {
            logger.error("Error handling onAdFailedToLoad - [errorMsg = ${e.message}]")
        }
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        try {
            // A display failure ends the presentation for the viewer, and goes to the loader
            // listener as a load failure with the same backoff and retryAttempt counter as
            // onAdLoadFailed.
            adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(
                    NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR, "Error code: ${error?.code}"))
            // This is the same load-failure report as in onAdLoadFailed, so the loader can move
            // on.
            adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(error?.code))

            // This shares the counter with onAdLoadFailed, so mixed failures lengthen the same
            // backoff.
            retryAttempt++
            val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt)).toLong())

            adRewarded?.let {
                Handler().postDelayed({
                    adRewarded?.loadAd()
                }, delayMillis)
                logger.error("Error handling onAdFailedToLoad loadAd")
            } ?: run {
                logger.error("Error handling onAdFailedToLoad adRewarded no instance")
                // Builds a new instance immediately, without the backoff delay.
                loadAdRewarded(AdTypeManager.instance?.activity!!)
            }
        } catch (e: Exception) {
            logger.error("Error handling onAdFailedToLoad - [errorMsg = ${e.message}]")
        }
    }

    override fun onRewardedVideoStarted(ad: MaxAd?) {
        logger.verbose(LOG_SHOWN)
    }

    override fun onRewardedVideoCompleted(ad: MaxAd?) {
        logger.verbose("onRewardedVideoCompleted")
    }

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        logger.verbose("onUserRewarded")
        // The only place that marks a reward; onAdHidden reads it.
        hasVideoPlayed = true
    }

    private fun loadAdRewarded(activity: Activity) {
        // The instance is keyed by the zone-derived ad unit and the given activity.
        adRewarded = MaxRewardedAd.getInstance(definedTagMax, activity)
        adRewarded?.loadAd()
        // Both ad and revenue callbacks come back to this object.
        adRewarded?.setListener(this)
        adRewarded?.setRevenueListener(this)
    }

    /**
     * Maps a MAX error code or the local -22 to a request error. 204 becomes NO_FILL; everything
     * else, including null, becomes OTHER, so a null code gives "Error code: null".
     */
    private fun toAdRequestError(errorCode: Int?): NetworkAdRequestError {
        return when (errorCode) {
            204 -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.name
            )
            -22 -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Error code: $errorCode" + " , message:AppLovinSDK not initialized"
            )
            else -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Error code: $errorCode"
            )
        }
    }
}
