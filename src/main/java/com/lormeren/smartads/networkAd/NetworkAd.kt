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

    fun isLoaded(): Boolean

    /**
     * Resets the Ad state.
     */
    fun reset()

    /**
     * Define which network is expected to serve ad.
     */
    fun setRequestedNetwork(networkAdapter: NetworkModel)

    /**
     * Define what is tag used to work with adapter
     */
    fun setRequestedTag(requestedTag: String)

    /**
     * Define which network serves ad.
     */
    fun setDefinedNetwork(networkAdapter: NetworkModel)

    /**
     * Define what is tag used to work with NetworkModel
     */
    fun setDefinedTag(definedTag: String)

    /**
     * Takes a nullable listener, and getAdLoaderListener may return null.
     */
    fun setAdLoaderListener(listener: NetworkAdLoaderListener?)

    fun getAdLoaderListener(): NetworkAdLoaderListener?

    fun setLevel(newLevel: Int)

    fun setRewardedType(rewardedType: RewardedTypeModel)

    fun getRewardedType(): RewardedTypeModel

    fun getRequestedNetwork(): NetworkModel

    fun getRequestedTag(): String

    fun getDefinedNetwork(): NetworkModel

    fun getDefinedTag(): String

    /**
     * May be null, matching the nullable value accepted by setPlacementName.
     */
    fun getPlacementName(): String?

    /**
     * Try to destroy a view if it can
     */
    fun selfDestroy()

    fun setPlacementName(placement: String?)

    /**
     * Get the defined level.
     */
    fun getLevel(): Int

    /**
     * Check if adapter is initialized or not
     */
    fun isInitialized(): Boolean

    fun resume()

    fun pause()

}
