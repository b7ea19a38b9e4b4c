/*
 * Lists the per-unit events the router delivers once it has stripped the ad unit id, so each
 * implementation sees only its own unit's load, playback, click, close and reward callbacks.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network.mopub

import com.mopub.mobileads.MoPubErrorCode

interface MoPubRewardedVideoRouterListener {
    fun onRewardedVideoLoadSuccess()
    fun onRewardedVideoLoadFailure(errorCode: MoPubErrorCode)
    fun onRewardedVideoStarted()
    fun onRewardedVideoPlaybackError(errorCode: MoPubErrorCode)
    fun onRewardedVideoClicked()
    fun onRewardedVideoClosed()
    fun onRewardedVideoCompleted(rewardAmount: Int, rewardName: String)
}
