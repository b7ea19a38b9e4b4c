/*
 * Adapts MoPub's rewarded video API to this library's network-ad contract by subscribing itself to
 * the shared router under definedTag and turning that unit's callbacks into loader and viewer
 * listener events. loadAd clears the mediation flag, subscribes and starts a MoPub load, and the
 * first load success then fills in the requested network and tag before telling the loader. A
 * completion callback only sets hasVideoPlayed, and the close callback reads that flag to send
 * either a rewarded event or a plain close event. Readiness and presentation both ask MoPub's
 * cache through the router, so no ad object is kept here.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network.mopub

import com.lormeren.smartads.adtype.fullscreen.rewarded.RewardedMediationInfo
import com.lormeren.smartads.adtype.fullscreen.rewarded.network.AbstractRewardedVideoNetworkAd
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.MediationHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.mopub.mobileads.MoPubErrorCode

class MoPubRewardedVideoNetworkAd(level: Int,
                                  adUnitId: String,
                                  rewardedViewerListener: RewardNetworkAdViewerListener)
    : AbstractRewardedVideoNetworkAd(level, adUnitId, NetworkModel.MOPUB, rewardedViewerListener),
        MoPubRewardedVideoRouterListener {

    /**
     * Set by onRewardedVideoCompleted and read and cleared by onRewardedVideoClosed, so the reward
     * decision covers a single showing.
     */
    private var hasVideoPlayed = false

    /**
     * Guards updateMediationInfo so that it runs once per loadAd, even if MoPub reports more than
     * one load success for the unit.
     */
    private var hasMediationInfoConfigured: Boolean = false

    private val logger = NetworkAdLogger(this::class.java.simpleName, AdTypeModel.REWARDED.logValue, this)

    init {
        logger.verbose("Creating MoPubRewardedVideoNetworkAd")
    }

    /**
     * No SDK state is checked here, so the ad always reports itself initialised.
     */
    override fun isInitialized(): Boolean {
        return true
    }

    override fun isLoaded(): Boolean {
        // MoPub is asked directly, so this is true whenever an ad for the unit is cached,
        // including one whose load was started by another subscriber.
        return MoPubRewardedVideoRouter.isReady(definedTag)
    }

    override fun loadAd() {
        // Precondition: a loader listener must be set before loading, and the throw happens before
        // any subscription or load request is made.
        if (adLoaderListener == null) {
            logger.error("No listener configured")
            throw UnsupportedOperationException("No loader listener configured.")
        }

        // Reset before the load so that the next success applies mediation info again rather than
        // keeping the values from an earlier load.
        resetMediationConfigSignal()

        logger.verbose("loadAd")

        // Any other listener on the same tag is replaced, so from here on only this instance
        // receives that unit's callbacks.
        MoPubRewardedVideoRouter.subscribeAndLoadRewardedVideo(definedTag, this)
    }

    override fun presentAd() {
        logger.verbose("presentAd")

        // A false result means MoPub had no cached ad, and the failure goes to the viewer listener
        // as a presentation error.
        if (!MoPubRewardedVideoRouter.presentVideoAd(definedTag)) {
            logger.error("Rewarded video not found")
            adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(
                    NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                    "Rewarded video not found"))

        }
    }

    override fun pause() {
        logger.verbose("pause")
    }

    override fun resume() {
        logger.verbose("resume")
    }

    override fun reset() {
        // No MoPub or listener state is cleared here, and the router subscription stays in place.
        logger.verbose("reset - A MoPub RewardedVideo ad cannot be reset")
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        // A newer ad of the same unit that has subscribed since keeps its subscription.
        if (MoPubRewardedVideoRouter.rewardedEventsListener[definedTag] === this) {
            MoPubRewardedVideoRouter.unsubscribe(definedTag)
        }
    }

    //region MoPubRewardedVideoRouterListener

    override fun onRewardedVideoLoadSuccess() {
        logger.verbose("onRewardedVideoLoadSuccess")
        // Exceptions from the mediation update or from the loader listener are logged and
        // swallowed, so they never propagate back into the router's MoPub callback.
        try {
            updateMediationInfo()
            adLoaderListener?.onNetworkFinishLoadAd(this)
        } catch (e: Exception) {
            logger.error("Error running onRewardedVideoLoadSuccess - [errorMsg = ${e.message}]")
        }
    }

    override fun onRewardedVideoLoadFailure(errorCode: MoPubErrorCode) {
        logger.verbose("onRewardedVideoLoadFailure - [Error code = ${errorCode.name}] [errorMsg = $errorCode]")
        try {
            // The MoPub code is mapped by toAdRequestError, so only NO_FILL keeps a specific error
            // type.
            adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(errorCode))
        } catch (e: Exception) {
            logger.error("Error running onRewardedVideoLoadFailure - [errorMsg = ${e.message}]")
        }
    }

    override fun onRewardedVideoStarted() {
        logger.verbose("onRewardedVideoStarted")
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onRewardedVideoClicked() {
        logger.verbose("onRewardedVideoClicked")
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onRewardedVideoCompleted(rewardAmount: Int, rewardName: String) {
        logger.verbose("onRewardedVideoCompleted - [rewardName = $rewardName] [rewardAmount = $rewardAmount]")
        // The reward amount and name are only logged, and the reward itself is reported later,
        // when the ad closes.
        hasVideoPlayed = true
    }

    override fun onRewardedVideoClosed() {
        logger.verbose("onRewardedVideoClosed")

        if (!hasVideoPlayed) { // User didn't complete the video.
            adViewerListener?.onNetworkAdClosed(this)
        } else {
            // The reward is passed as null with an amount of 0, so MoPub's reward label and amount
            // never reach the viewer listener.
            adViewerListener?.onNetworkAdRewarded(this, null, 0)
        }

        // Cleared after either branch so that the next showing starts out unrewarded.
        hasVideoPlayed = false
    }

    override fun onRewardedVideoPlaybackError(errorCode: MoPubErrorCode) {
        logger.error("onRewardedVideoPlaybackError - [errorCode = ${errorCode.name}]")
        adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(
                NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR, errorCode.toString()))
    }

    //endregion MoPubRewardedVideoRouterListener

    private fun resetMediationConfigSignal() {
        hasMediationInfoConfigured = false
    }

    private fun updateMediationInfo() {
        if (!hasMediationInfoConfigured) {
            // The flag is set first, so later successes within the same load skip the whole block.
            hasMediationInfoConfigured = true
            requestedNetwork = MediationHelper.getRewardedRequestedNetwork(definedNetwork)
            requestedTag = MediationHelper.getRewardedRequestedTag(definedTag)
            logger.verbose("Updating mediation info")
            RewardedMediationInfo.reset()
        }
    }

    internal fun toAdRequestError(errorCode: MoPubErrorCode): NetworkAdRequestError {
        return when (errorCode) {
            // For example, NO_FILL becomes type NO_FILL with the message "No Fill", while every
            // other code becomes OTHER with the code's own toString as its message.
            MoPubErrorCode.NO_FILL -> NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL, "No Fill")
            else -> NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER, errorCode.toString())
        }
    }


}
