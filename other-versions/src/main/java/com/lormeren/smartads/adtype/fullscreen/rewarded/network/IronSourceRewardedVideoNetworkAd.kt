/*
 * Adapts an IronSource rewarded video instance to the SDK's rewarded network-ad contract by
 * sending every load and show through IronSourceRouter, keyed by an instance id read from the ad
 * unit string. The object registers itself with the router at construction, and the router's
 * callbacks are forwarded to the loader and viewer listeners. A reward callback only sets a flag,
 * and the close callback then reports either a reward or a plain close. loadAd and presentAd
 * depend on the instance id having been parsed.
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
import com.lormeren.smartads.networkAd.manager.ironSource.IronSourceRouter
import com.lormeren.smartads.networkAd.manager.ironSource.IronSourceRouterListener

class IronSourceRewardedVideoNetworkAd(level: Int, adUnitId: String, rewardedViewerListener: RewardNetworkAdViewerListener) : AbstractRewardedVideoNetworkAd(level, adUnitId, NetworkModel.IRON_SOURCE, rewardedViewerListener), IronSourceRouterListener.RewardedListener {

    private val logger = NetworkAdLogger(this::class.java.simpleName, AdTypeModel.REWARDED.logValue, this)

    /**
     * Stays null when the ad unit string cannot be decoded or has no instanceId, so isInitialized
     * reports false and loadAd or presentAd would throw on the forced unwrap.
     */
    private var instanceId: String? = null

    override val isInitialized
        get() = instanceId != null && IronSourceRouter.initialized

    override val isLoaded
        get() = instanceId?.let { IronSourceRouter.isRewardedReady(it) } ?: false

    /**
     * Set by onAdRewarded and read and cleared by onAdClosed.
     */
    private var hasVideoPlayed = false

    init {
        logger.verbose("Creating IronSourceInterstitial")
        try {
            instanceId = URLHelper.decodeQueryString(adUnitId)["instanceId"]
            // If the key is missing, the forced unwrap throws a NullPointerException that the
            // catch below absorbs, so no listener is registered and instanceId remains null.
            IronSourceRouter.addRewardedListener(instanceId!!, this)
        } catch (e: Exception) {
            logger.error("Could not decode definedTag correctly: $adUnitId")
        }
    }

    override fun resume() {
        // no-op
    }

    override fun pause() {
        // no-op
    }

    override fun selfDestroy() {
        // no-op
    }

    override fun reset() {
        // no-op
    }

    override fun loadAd() {
        logger.verbose("loadAd")
        // Needs both an AdTypeManager instance with an activity and a parsed instance id, and
        // otherwise throws.
        IronSourceRouter.requestRewarded(AdTypeManager.getInstance()?.activity!!, instanceId!!)
    }

    override fun presentAd() {
        logger.verbose("presentAd")
        IronSourceRouter.showRewarded(instanceId!!)
    }

    override fun onAdLoaded() {
        logger.verbose("onAdLoaded")
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onAdFailedToLoad(error: NetworkAdRequestError) {
        logger.verbose("onAdFailedToLoad", "[error = ${error.msg}]")
        adLoaderListener?.onNetworkFailedLoadAd(this, error)
    }

    override fun onAdOpened() {
        logger.verbose("onAdOpened")
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onAdClosed() {
        logger.verbose("onAdClosed")
        // The reward is reported at close time: after onAdRewarded then onAdClosed the viewer gets
        // one onNetworkAdRewarded(this, null, 0) and no onNetworkAdClosed.
        if (hasVideoPlayed)
            adViewerListener?.onNetworkAdRewarded(this, null, 0)
        else
            adViewerListener?.onNetworkAdClosed(this)
        // Cleared so that the next presentation starts unrewarded.
        hasVideoPlayed = false
    }

    override fun onAdRewarded() {
        hasVideoPlayed = true
    }

    override fun onAdLeftApplication() {
        logger.verbose("onAdLeftApplication")
        // Leaving the application is reported to the viewer as a click.
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onAdShowFailed(message: String) {
        logger.verbose("onAdShowFailed")
        adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR, message))
    }

}
