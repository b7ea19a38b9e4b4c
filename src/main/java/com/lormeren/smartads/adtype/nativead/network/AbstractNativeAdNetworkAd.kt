/*
 * Base for native ad implementations of NetworkAd. It starts the defined and requested network and
 * tag from the constructor's network and ad unit id, and fixes the rewarded type to UNKNOWN. It
 * also holds the viewer and revenue listeners, provides empty resume and pause methods, and gives
 * subclasses a shared set of log label strings.
 */
package com.lormeren.smartads.adtype.nativead.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

abstract class AbstractNativeAdNetworkAd(

        override var level: Int,
        adUnitId: String,
        override var definedNetwork: NetworkModel,
        var adViewerListener: NetworkAdViewerListener?,
        var revenueListener: RevenueListener?,
        placementName: String? = ""

) : NetworkAd {

    override var definedTag: String = adUnitId
    /**
     * requestedNetwork and requestedTag start equal to the defined values, but as vars they can
     * later be changed separately.
     */
    override var requestedNetwork: NetworkModel = definedNetwork
    override var requestedTag: String = adUnitId
    override var rewardedType: RewardedTypeModel = RewardedTypeModel.UNKNOWN
    override var placementName: String? = placementName

    /**
     * Stays null until a loader listener is assigned.
     */
    override var adLoaderListener: NetworkAdLoaderListener? = null
    val LOG_LOAD: String = "LoadAd"
    val LOG_PRESENT: String = "PresentAd"

    val LOG_LOADED: String = "onNativeAdLoaded"
    val LOG_SHOWN: String = "onNativeAdShown"
    val LOG_CLICK: String = "onNativeAdClicked"
    val LOG_LEAVE_APPLICATION: String = "onNativeAdLeftApplication"
    val LOG_CLOSE: String = "onNativeAdDismissed"
    val LOG_FAIL: String = "onNativeAdFailed"
    val LOG_EXPIRED: String = "onNativeAdExpired"

    /**
     * These lifecycle calls do nothing unless a subclass overrides them.
     */
    override fun resume() {}

    override fun pause() {}
}
