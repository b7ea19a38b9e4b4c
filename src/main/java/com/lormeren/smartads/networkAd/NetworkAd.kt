package com.lormeren.smartads.networkAd

import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel

/**
 * Contract each network adapter implements. The requested network and tag are what was asked for;
 * the defined network and tag are what actually serves the ad.
 */
interface NetworkAd {

    /**
     * Starting management process to request new Ad from network
     */
    @Throws(UnsupportedOperationException::class)
    fun loadAd()

    /**
     * Presents the loaded Ad.
     */
    fun presentAd()
    val isLoaded: Boolean

    /**
     * Resets the Ad state.
     */
    fun reset()
    var adLoaderListener: NetworkAdLoaderListener?
    var rewardedType: RewardedTypeModel
    var requestedNetwork: NetworkModel
    var requestedTag: String
    var definedNetwork: NetworkModel
    var definedTag: String
    var placementName: String?

    /**
     * Try to destroy a view if it can
     */
    fun selfDestroy()
    var level: Int
    val isInitialized: Boolean

    fun resume()

    fun pause()

}
