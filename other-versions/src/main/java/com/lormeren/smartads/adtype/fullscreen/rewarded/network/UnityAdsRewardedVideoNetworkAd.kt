/*
 * Wraps a Unity Ads rewarded placement, reading gameId and placement from the defined tag and
 * using itself as both the load and show listener for UnityAds. placementIsLoaded is the only
 * readiness record. It is set only when a load succeeds and is cleared when a load starts, when
 * loading or showing fails, when a show completes, and on reset. The completion state of a show
 * decides whether the viewer hears of a reward or of a plain close.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

class UnityAdsRewardedVideoNetworkAd(level: Int, adUnitId: String, rewardedViewerListener: RewardNetworkAdViewerListener) : AbstractRewardedVideoNetworkAd(level, adUnitId, NetworkModel.UNITY_ADS, rewardedViewerListener), IUnityAdsShowListener, IUnityAdsLoadListener {

    private val logger = NetworkAdLogger(this::class.java.simpleName, AdTypeModel.REWARDED.logValue, this)

    /**
     * Backs isLoaded, so readiness comes from this adapter's own callbacks and not from a query to
     * the SDK.
     */
    private var placementIsLoaded = false
    private var gameId: String? = null
    private var placementId: String? = null

    /**
     * Both ids must have been parsed and the SDK itself initialized.
     */
    override val isInitialized
        get() = UnityAds.isInitialized() && gameId != null && placementId != null

    override val isLoaded
        get() = placementIsLoaded

    init {
        logger.verbose("Creating UnityAdsRewarded")
        try {
            // If decoding throws, both ids stay null and isInitialized stays false.
            URLHelper.decodeQueryString(definedTag).apply {
                gameId = get("gameId")
                placementId = get("placement")
            }

        } catch (e: Exception) {
            logger.error("Could not decode definedTag correctly: $definedTag")
        }
    }

    override fun resume() {
        // no-op
    }

    override fun pause() {
        // no-op
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        // no-op
    }

    override fun reset() {
        logger.verbose("reset")
        // After reset, isLoaded is false until a new load succeeds.
        placementIsLoaded = false
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        // Cleared first so that isLoaded stays false until onUnityAdsAdLoaded arrives for this
        // request.
        placementIsLoaded = false
        UnityAds.load(placementId!!, this)
    }

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)
        // Throws if AdTypeManager has no instance, and passes placementId through unchecked.
        UnityAds.show(AdTypeManager.getInstance()!!.activity, placementId, this)
    }

    override fun onUnityAdsAdLoaded(placementId: String?) {
        logger.verbose(LOG_LOADED)
        placementIsLoaded = true
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
        logger.verbose(LOG_FAIL, "[error = $message]")
        placementIsLoaded = false
        // Only NO_FILL keeps its own type; any other error, or a null one, becomes OTHER. The
        // message is the error's name, which reads "null" when no error is given.
        val type = if (error == UnityAds.UnityAdsLoadError.NO_FILL) NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL else NetworkAdRequestError.NetworkAdRequestErrorType.OTHER
        adLoaderListener?.onNetworkFailedLoadAd(this, NetworkAdRequestError(type, "${error?.name}"))
    }

    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
        logger.verbose(LOG_FAIL, "[error = $message]")
        // A failed show counts as having used up the loaded ad, and the SDK message goes to the
        // viewer as a presentation error.
        placementIsLoaded = false
        adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR, message))
    }

    override fun onUnityAdsShowStart(placementId: String?) {
        logger.verbose(LOG_SHOWN)
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        logger.verbose("$LOG_CLOSE $state")
        // Every completion, skipped or not, uses up the ad, so a new load is needed before the
        // next show.
        placementIsLoaded = false
        // Only the COMPLETED state grants a reward; any other state, such as SKIPPED, reports a
        // close without reward.
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
            adViewerListener?.onNetworkAdRewarded(this, null, 0)
        else
            adViewerListener?.onNetworkAdClosed(this)
    }

}
