/*
 * Acts as the single MoPub rewarded-video listener and routes MoPub's unit-keyed callbacks to at
 * most one MoPubRewardedVideoRouterListener per ad unit id. The object's init runs on first access
 * and registers it with MoPub, so any call into the router sets up routing before a load is
 * requested. subscribeAndLoadRewardedVideo replaces a unit's previous listener and then starts the
 * load, and callbacks for units that have no listener are dropped. Readiness and presentation
 * query MoPub's cache directly.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network.mopub

import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.log.DefaultLogger
import com.mopub.common.MoPubReward
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedVideoListener
import com.mopub.mobileads.MoPubRewardedVideos

object MoPubRewardedVideoRouter : MoPubRewardedVideoListener {

    private val logger = DefaultLogger(MoPubRewardedVideoRouter::class.java.simpleName, AdTypeModel.REWARDED.logValue)

    /**
     * Maps an ad unit id to its one listener; it is public so that a network ad can check by
     * identity whether it is still the subscriber.
     */
    var rewardedEventsListener: HashMap<String, MoPubRewardedVideoRouterListener>

    init {
        MoPubRewardedVideos.setRewardedVideoListener(this)
        rewardedEventsListener = hashMapOf()
    }

    fun isReady(adUnitId: String): Boolean {
        return MoPubRewardedVideos.hasRewardedVideo(adUnitId)
    }

    fun subscribeAndLoadRewardedVideo(adUnitId: String, listener: MoPubRewardedVideoRouterListener) {
        subscribe(adUnitId, listener)
        MoPubRewardedVideos.loadRewardedVideo(adUnitId)
    }

    private fun subscribe(adUnitId: String, listener: MoPubRewardedVideoRouterListener) {
        // Re-subscribing the same instance does nothing, while a different instance evicts the old
        // one, which then stops getting events for that unit.
        if (rewardedEventsListener.containsKey(adUnitId)) {
            if (rewardedEventsListener[adUnitId] === listener) {
                return
            }
            unsubscribe(adUnitId)
        }
        rewardedEventsListener[adUnitId] = listener
    }

    fun unsubscribe(adUnitId: String) {
        if (rewardedEventsListener.containsKey(adUnitId)) {
            rewardedEventsListener.remove(adUnitId)
        }
    }

    /**
     * Returns true only when MoPub had a cached ad and show was requested; a failure while playing
     * arrives later through onRewardedVideoPlaybackError.
     */
    fun presentVideoAd(adUnitId: String): Boolean {

        logger.verbose("Request to present videoAd with definedTag $adUnitId")

        if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            logger.verbose("MoPubRewardedVideos has ad available for definedTag $adUnitId")
            MoPubRewardedVideos.showRewardedVideo(adUnitId)
            return true
        }

        logger.verbose("MoPubRewardedVideos doesn't have ad available for definedTag $adUnitId")
        return false
    }

    override fun onRewardedVideoLoadSuccess(adUnitId: String) {
        // The lookup is null-safe, so an event for a unit with no subscriber is silently ignored;
        // the other callbacks below follow the same pattern.
        rewardedEventsListener[adUnitId]?.onRewardedVideoLoadSuccess()
    }

    override fun onRewardedVideoLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
        logger.verbose("onRewardedVideoLoadFailure for definedTag $adUnitId")
        rewardedEventsListener[adUnitId]?.onRewardedVideoLoadFailure(errorCode)
    }

    override fun onRewardedVideoStarted(adUnitId: String) {
        rewardedEventsListener[adUnitId]?.onRewardedVideoStarted()
    }

    override fun onRewardedVideoPlaybackError(adUnitId: String, errorCode: MoPubErrorCode) {
        rewardedEventsListener[adUnitId]?.onRewardedVideoPlaybackError(errorCode)
    }

    override fun onRewardedVideoClicked(adUnitId: String) {
        rewardedEventsListener[adUnitId]?.onRewardedVideoClicked()
    }

    override fun onRewardedVideoClosed(adUnitId: String) {
        rewardedEventsListener[adUnitId]?.onRewardedVideoClosed()
    }

    /**
     * MoPub reports a set of unit ids, and the loop rewards only the first one that has a listener
     * before returning. For example, with {A, B} where only B is subscribed, A is skipped by
     * continue, B is notified, and then the method returns.
     */
    override fun onRewardedVideoCompleted(adUnitIds: Set<String>, reward: MoPubReward) {

        val rewardAmount = reward.amount
        val rewardName = reward.label

        for (tag in adUnitIds) {
            rewardedEventsListener[tag]?.run {
                onRewardedVideoCompleted(rewardAmount, rewardName)
                return
            } ?: continue
        }
    }
}
