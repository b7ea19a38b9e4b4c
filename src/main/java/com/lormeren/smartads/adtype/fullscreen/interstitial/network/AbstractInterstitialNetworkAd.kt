/*
 * Base class for one network's interstitial ad. It holds the level, ad unit id, network, listeners
 * and placement that a subclass needs, plus labels for log events. Its defined and requested
 * network and tag start equal to the constructor's network and ad unit id. Because both pairs are
 * mutable, the requested values can later differ from the defined ones.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

abstract class AbstractInterstitialNetworkAd(
    level: Int,
    adUnitId: String,
    definedNetwork: NetworkModel,
    adViewerListener: NetworkAdViewerListener?,
    placementName: String?,
    revenueListener: RevenueListener?,
) : NetworkAd {

    override var level = level
    /**
     * Starts null until something assigns a loader listener.
     */
    override var adLoaderListener: NetworkAdLoaderListener? = null
    var adViewerListener: NetworkAdViewerListener? = adViewerListener
    var revenueListener: RevenueListener? = revenueListener
    override var definedNetwork = definedNetwork
    /**
     * Starts equal to definedNetwork; as a separate var it can be changed on its own.
     */
    override var requestedNetwork = definedNetwork
    override var definedTag = adUnitId
    override var requestedTag = adUnitId
    /**
     * UNKNOWN until a subclass sets a specific type.
     */
    override var rewardedType = RewardedTypeModel.UNKNOWN
    override var placementName = placementName

    /**
     * Per-instance log labels: the first two name actions and the rest name interstitial
     * callbacks.
     */
    val LOG_LOAD = "LoadAd"
    val LOG_PRESENT = "PresentAd"
    val LOG_LOADED = "onInterstitialLoaded"
    val LOG_SHOWN = "onInterstitialShown"
    val LOG_CLICK = "onInterstitialClicked"
    val LOG_LEAVE_APPLICATION = "onInterstitialLeftApplication"
    val LOG_CLOSE = "onInterstitialDismissed"
    val LOG_FAIL = "onInterstitialFailed"
    val LOG_EXPIRED = "onInterstitialExpired"

    /**
     * These lifecycle hooks do nothing here; as overrides they stay open, so a subclass can
     * replace them.
     */
    override fun resume() {}
    override fun pause() {}
}
