/*
 * Wraps an Audience Network rewarded video and acts as its own SDK listener, turning SDK callbacks
 * into loader and viewer listener calls. The ad object is built at construction from adUnitId and
 * the manager's activity. loadAd loads it with this listener, and presentAd shows it.
 * onRewardedVideoCompleted sets hasVideoPlayed, which onRewardedVideoClosed reads to report a
 * reward or a close. The close handler then calls reset, which destroys the object and builds a
 * new, unloaded one for definedTag.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError

internal class FANRewardedVideoNetworkAd(
    level: Int, adUnitId: String,
    rewardedViewerListener: RewardNetworkAdViewerListener)
    : AbstractRewardedVideoNetworkAd(level, adUnitId, NetworkModel.AUDIENCE_NETWORK, rewardedViewerListener),
        RewardedVideoAdListener {
    /**
     * Replaced by reset(), so it always refers to the current ad object. The manager's activity
     * must be non-null whenever one is built, or !! throws.
     */
    private var rewardedVideoAd: RewardedVideoAd
    private val logger: NetworkAdLogger =
        NetworkAdLogger(FANRewardedVideoNetworkAd::class.java.simpleName, AdTypeModel.REWARDED.logValue, this)
    private var hasVideoPlayed = false

    init {
        logger.verbose("Creating FANRewardedVideo")
        rewardedVideoAd = RewardedVideoAd(AdTypeManager.instance?.activity!!, adUnitId)
    }

    override val isInitialized: Boolean get() {
        return true
    }

    override val isLoaded: Boolean get() {
        // Loaded means the SDK holds an ad that has not since been invalidated.
        return rewardedVideoAd.isAdLoaded && !rewardedVideoAd.isAdInvalidated
    }

    override fun loadAd() {
        logger.verbose("loadAd")
        // The listener is attached per load through the load config, so every load routes its
        // callbacks back to this object.
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig()
            .withAdListener(this@FANRewardedVideoNetworkAd)
            .build()
        )
    }

    override fun presentAd() {
        logger.verbose("presentAd")
        rewardedVideoAd.show()
    }

    override fun pause() {
        logger.verbose("pause")
    }

    override fun resume() {
        logger.verbose("resume")
    }

    override fun reset() {
        logger.verbose("reset")
        // Destroys the spent ad object and builds a fresh one for the defined tag but does not
        // load it; loadAd() must be called.
        rewardedVideoAd.destroy()
        rewardedVideoAd = RewardedVideoAd(AdTypeManager.instance?.activity!!, definedTag)
    }

    override fun selfDestroy() {
        logger.verbose("reset")
        rewardedVideoAd.destroy()
    }

    override fun onRewardedVideoClosed() {
        logger.verbose("onRewardedAdClosed")
        // When completion came before the close, the close is reported as a reward with an empty
        // string and 0; otherwise it is reported as a plain close.
        if(hasVideoPlayed) {
            adViewerListener?.onNetworkAdRewarded(this, "", 0)
        } else {
            adViewerListener?.onNetworkAdClosed(this)
        }
        hasVideoPlayed = false
        // Leaves a fresh, unloaded ad object, so isLoaded() is false until loadAd() runs again.
        this.reset()
    }

    override fun onAdClicked(ad: Ad?) {
        logger.verbose("onAdClicked")
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onRewardedVideoCompleted() {
        logger.verbose("onRewardedVideoCompleted")
        hasVideoPlayed = true
    }

    override fun onError(ad: Ad, error: AdError) {
        logger.verbose("onError")
        // Only NO_FILL_ERROR_CODE maps to NO_FILL, and every other code maps to OTHER. All SDK
        // errors are reported to the loader listener as load failures.
        val errorType: NetworkAdRequestError = if (error.errorCode == AdError.NO_FILL_ERROR_CODE) {
            NetworkAdRequestError(type = NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL, message = error.errorMessage)
        } else {
            NetworkAdRequestError(type = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER, message = error.errorMessage)
        }
        adLoaderListener?.onNetworkFailedLoadAd(this, errorType)
    }

    override fun onAdLoaded(ad: Ad?) {
        logger.verbose("onAdLoaded")
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onLoggingImpression(ad: Ad?) {
        logger.verbose("onLoggingImpression")
        // The SDK's impression callback is what tells the viewer listener that the ad opened.
        adViewerListener?.onNetworkAdOpened(this)
    }
}
