/*
 * Serves an interstitial as a rewarded ad by wrapping an inner network ad. The constructor and
 * reset build the inner ad with this instance as its loader listener, and load, present, pause,
 * resume and destroy calls are passed down to it. Its callbacks come back here and are re-emitted
 * with this wrapper as the source. The hasVideoPlayed flag links an open to the following close,
 * so that the close becomes a reward. AppLovin revenue callbacks record the amount and, when the
 * impression flag is on, forward it to TrackAdRevenue.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.rewarded.RewardedMediationInfo
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.analytics.TrackAdRevenue
import com.lormeren.smartads.common.exception.UnsupportedAdNetworkException
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

/**
 * config is kept as a property because reset needs it again to rebuild the inner ad; the other
 * constructor values go to the base class.
 */
class RewardedInterstitialAdapterNetworkAd(
    level: Int,
    adUnitId: String,
    definedAdNetwork: NetworkModel,
    val config: Map<String, String> = emptyMap(),
    adFormat: RewardedTypeModel,
    rewardedViewerListener: RewardNetworkAdViewerListener,
    placementName: String?,
    revenueListener: RevenueListener,
) : AbstractRewardedVideoNetworkAd(level, adUnitId, definedAdNetwork, rewardedViewerListener, placementName, revenueListener),
    NetworkAdLoaderListener, NetworkAdViewerListener, MaxAdRevenueListener {

    /**
     * Declared above the init block because initializers and init blocks run in source order, and
     * the init block logs through this logger.
     */
    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.REWARDED.logValue, this)
    override var rewardedType: RewardedTypeModel = adFormat

    private var adRevenueUsd: Double = 0.0

    /**
     * Cleared on every loadAd, so updateMediationInfo resets RewardedMediationInfo once per load.
     */
    private var hasMediationInfoConfigured = false
    private var hasVideoPlayed = false


    init {
        logger.verbose("Creating RewardedInterstitialAdapterNetworkAd")
    }

    /**
     * Read once at construction; decides in onAdRevenuePaid whether revenue reaches the tracker.
     */
    private var isFirebaseAdImpression = AdTypeManager.FIREBASE_AD_IMPRESSION

    /**
     * Built during construction, with this partly constructed instance as the listener; an
     * UnsupportedAdNetworkException from retrieveNetworkAd propagates out of the constructor, and
     * out of reset.
     */
    private var interstitialAdapted = createNetworkAd(level, adUnitId, config, this)

    private fun createNetworkAd(
        level: Int,
        adUnitId: String,
        config: Map<String, String>,
        listener: NetworkAdLoaderListener
    ): NetworkAd {
        val adNetwork = retrieveNetworkAd(level, adUnitId, config)
        adNetwork.adLoaderListener = listener
        return adNetwork
    }

    // No network is currently supported as the adapted interstitial
    private fun retrieveNetworkAd(level: Int, adUnitId: String, config: Map<String, String>): NetworkAd {
        return when (definedNetwork) {
            else -> throw UnsupportedAdNetworkException(definedNetwork.jsonName, AdTypeModel.REWARDED_INTERSTITIAL)
        }
    }

    /**
     * Always reports initialized, so readiness is judged only through isLoaded, which asks the
     * inner ad.
     */
    override val isInitialized: Boolean get() = true

    override val isLoaded: Boolean get() = interstitialAdapted.isLoaded

    override fun loadAd() {
        logger.verbose("loadAd")
        // Without a listener the load result would have nowhere to go, so this fails before the
        // inner ad is touched.
        if (adLoaderListener == null) {
            logger.error("No listener configured")
            throw UnsupportedOperationException("No loader listener configured.")
        }
        hasMediationInfoConfigured = false
        interstitialAdapted.loadAd()
    }

    override fun presentAd() {
        logger.verbose("presentAd")
        interstitialAdapted.presentAd()
    }

    /**
     * Destroys the wrapped network ad and creates a new one with this instance as its loader listener.
     */
    override fun reset() {
        logger.verbose("reset")
        selfDestroy()
        // Uses the base class's definedTag as the ad unit id; selfDestroy has already detached the
        // old inner ad.
        interstitialAdapted = createNetworkAd(level, definedTag, config, this)
    }

    override fun pause() {
        logger.verbose("pause")
        interstitialAdapted.pause()
    }

    override fun resume() {
        logger.verbose("resume")
        interstitialAdapted.resume()
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        interstitialAdapted.selfDestroy()
        // Clearing the listener stops the destroyed inner ad from delivering late load callbacks
        // to this instance.
        interstitialAdapted.adLoaderListener = null
    }

    override fun onNetworkFinishLoadAd(networkAd: NetworkAd) {
        logger.verbose("onNetworkFinishLoadAd")
        // Errors from updating mediation info or from the outer listener are logged and swallowed,
        // not thrown back into the inner ad's callback.
        try {
            updateMediationInfo()
            // Passes this wrapper, not networkAd, so upstream code sees the rewarded ad.
            adLoaderListener?.onNetworkFinishLoadAd(this)
        } catch (e: Exception) {
            logger.error("Error loading ad - [errorMsg = ${e.message}]")
        }
    }

    override fun onNetworkFailedLoadAd(networkAd: NetworkAd, error: NetworkAdRequestError) {
        logger.verbose("onAdFailedToLoad - [Error code = ${error.type}] [ErrorMsg = ${error.msg}]")
        try {
            adLoaderListener?.onNetworkFailedLoadAd(this, error)
        } catch (e: Exception) {
            logger.error("Error handling onAdFailedToLoad - [errorMsg = ${e.message}]")
        }
    }

    override fun onNetworkAdOpened(networkAd: NetworkAd) {
        logger.verbose("onAdOpened")
        adViewerListener?.onNetworkAdOpened(this)
        // Marks that an opened callback happened, so the matching close is reported as rewarded.
        hasVideoPlayed = true
    }

    override fun onNetworkAdClosed(networkAd: NetworkAd) {
        logger.verbose("onAdClosed")
        // A close after an open is reported as a reward with a null reward and amount 0; a close
        // without an open as a plain close.
        if (hasVideoPlayed) {
            adViewerListener?.onNetworkAdRewarded(this, null, 0)
        } else {
            adViewerListener?.onNetworkAdClosed(this)
        }
        // Cleared after either branch, so each presentation needs its own open. For example, open
        // then close gives onNetworkAdRewarded(this, null, 0), while a later close without an open
        // gives onNetworkAdClosed.
        hasVideoPlayed = false
    }

    override fun onNetworkAdClicked(networkAd: NetworkAd) {
        logger.verbose("onAdLeftApplication")
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onNetworkAdError(networkAd: NetworkAd, error: NetworkAdPresentationError) {
        logger.debug("onNetworkAdError")
        adViewerListener?.onNetworkAdError(networkAd, error)
    }

    /**
     * Repeated finish callbacks within one load reset RewardedMediationInfo only the first time.
     */
    private fun updateMediationInfo() {
        if (!hasMediationInfoConfigured) {
            hasMediationInfoConfigured = true
            logger.verbose("Updating mediation info")
            RewardedMediationInfo.reset()
        }
    }

    /**
     * AppLovin revenue callback
     */
    override fun onAdRevenuePaid(ad: MaxAd?) {
        logger.verbose("onAdRevenuePaid ${ad?.revenue}")
        // A null ad leaves the previous adRevenueUsd unchanged, but is still passed to
        // sendTrackerRevenue when the flag is on.
        ad?.let {
            adRevenueUsd = ad.revenue
        }
        if (isFirebaseAdImpression) {
            TrackAdRevenue.sendTrackerRevenue(
                ad,
                "RewardedInterstitial",
                isFirebaseAdImpression
            )
        } else {
            logger.verbose("Flag value Firebase Ad Impression AeConfig is - $isFirebaseAdImpression - RewardedInterstitial")
        }
    }
}
