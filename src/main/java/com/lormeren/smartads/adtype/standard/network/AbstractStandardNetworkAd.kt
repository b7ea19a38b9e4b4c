/*
 * Base class that fills in the common state of a standard network ad and leaves loading to
 * subclasses, which receive viewer and revenue listeners through the constructor.
 */
package com.lormeren.smartads.adtype.standard.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.StandardNetworkAd

abstract class AbstractStandardNetworkAd(
    override var level: Int,
    adUnitId: String,
    definedNetwork: NetworkModel,
    var adViewerListener: NetworkAdViewerListener?,
    var revenueListener: RevenueListener?,
    override var placementName: String? = ""
) : StandardNetworkAd {

    /**
     * Starts as null and is set from outside after construction.
     */
    override var adLoaderListener: NetworkAdLoaderListener? = null

    /**
     * The defined and requested network and tag all start from the same constructor arguments, and
     * they differ only once something reassigns the requested pair.
     */
    override var definedNetwork: NetworkModel = definedNetwork
    override var requestedNetwork: NetworkModel = definedNetwork
    override var definedTag: String = adUnitId
    override var requestedTag: String = adUnitId
    override var rewardedType: RewardedTypeModel = RewardedTypeModel.UNKNOWN

    val LOG_LOAD = "LoadAd"
    val LOG_LOADED = "onBannerLoaded"
    val LOG_CLICK = "onBannerClicked"
    val LOG_EXPANDED = "onBannerExpanded"
    val LOG_COLLAPSED = "onBannerCollapsed"
    val LOG_FAIL = "onBannerFailed"

    /**
     * Empty defaults: an override member stays open in Kotlin, so subclasses may replace
     * presentAd, resume and pause.
     */
    override fun presentAd() {
    }

    override fun resume() {
    }

    override fun pause() {
    }
}
