/*
 * Adds two callbacks to the network ad viewer listener: one for when a reward is granted, one for
 * handing over a ready ad.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.presenter

import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

interface RewardNetworkAdViewerListener : NetworkAdViewerListener {
    fun onNetworkAdRewarded(networkAd: NetworkAd, rewardName: String?, rewardAmount: Int)
    fun setReadyNetworkAd(networkAd: NetworkAd)
}
