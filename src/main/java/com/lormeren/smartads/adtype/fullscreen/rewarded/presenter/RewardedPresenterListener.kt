/*
 * Callbacks a RewardedPresenter sends to its owner, each with the network ad; all except the cache
 * callback carry the placement, and open, click and finish also carry the stored impression count.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.presenter

import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError

interface RewardedPresenterListener {
    fun onAdOpened(networkAd: NetworkAd, placement: String, impressions: Int)
    fun onAdLeaveApplication(networkAd: NetworkAd, placement: String, impressions: Int)
    /**
     * shouldReward is true when the ad reported a reward and false when it was closed before one.
     */
    fun onAdPresentationFinished(
        networkAd: NetworkAd,
        placement: String,
        impressions: Int,
        shouldReward: Boolean
    )

    fun onAdPresentationError(
        networkAd: NetworkAd,
        placement: String,
        error: NetworkAdPresentationError
    )

    fun onCacheNetWorkAppLovin(
        networkAd: NetworkAd
    )
}
