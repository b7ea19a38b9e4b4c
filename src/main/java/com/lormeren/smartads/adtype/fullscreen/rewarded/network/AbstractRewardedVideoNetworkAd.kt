/*
 * Gives rewarded-video network ads a shared base that holds their level, network, ad-unit tag and
 * placement, the viewer and revenue listeners, and fixed labels for logging.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener

abstract class AbstractRewardedVideoNetworkAd(
    level: Int,
    adUnitId: String,
    definedNetwork: NetworkModel,
    protected var adViewerListener: RewardNetworkAdViewerListener?,
    placementName: String? = "",
    protected var revenueListener: RevenueListener?
) : NetworkAd {

    override var adLoaderListener: NetworkAdLoaderListener? = null
    override var level = level
    override var definedNetwork = definedNetwork
    /**
     * The requested network and tag start equal to the defined ones, and being separate vars they
     * can later change without altering the defined values.
     */
    override var requestedNetwork = definedNetwork
    override var definedTag = adUnitId
    override var requestedTag = adUnitId
    /**
     * Starts as rewarded video for every subclass.
     */
    override var rewardedType = RewardedTypeModel.REWARDED_VIDEO
    override var placementName = placementName

    /**
     * Label strings for log messages, one each for loading, presenting and each ad callback.
     */
    val LOG_LOAD = "LoadAd"
    val LOG_PRESENT = "PresentAd"
    val LOG_LOADED = "onRewardedLoaded"
    val LOG_SHOWN = "onRewardedShown"
    val LOG_CLICK = "onRewardedClicked"
    val LOG_LEAVE_APPLICATION = "onRewardedLeftApplication"
    val LOG_CLOSE = "onRewardedDismissed"
    val LOG_FAIL = "onRewardedFailed"
    val LOG_EXPIRED = "onRewardedExpired"

}
