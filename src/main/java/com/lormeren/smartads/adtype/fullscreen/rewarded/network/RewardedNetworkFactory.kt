/*
 * Turns a network name and a rewarded type string into a rewarded NetworkAd. The type decides the
 * path. Plain rewarded video goes to a network-specific class, and only AppLovin is handled. The
 * rewarded interstitial and interstitial-adapted types go to RewardedInterstitialAdapterNetworkAd
 * for any network. The result is wrapped in an InterceptableNetworkAd with the given interceptors,
 * and unsupported combinations end in UnsupportedAdNetworkException.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.common.exception.UnsupportedAdNetworkException
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.interceptor.InterceptableNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

object RewardedNetworkFactory {
    /**
     * Declared for Java callers; the exception can come from the UNKNOWN branch or from either
     * builder below.
     */
    @Throws(UnsupportedAdNetworkException::class)
    fun createRewardedVideoNetworkAd(
        networkName: String,
        tag: String,
        rewardedTypeString: String,
        level: Int,
        config: Map<String, String>?,
        interceptors: List<NetworkAdInterceptor>,
        rewardedViewerListener: RewardNetworkAdViewerListener,
        placementName: String? = "",
        revenueListener: RevenueListener
    ): NetworkAd {
        val network = NetworkModel.withName(networkName)
        val rewardedType = RewardedTypeModel.withTypeNameOrUnknown(rewardedTypeString)
        // The when has no else, so every RewardedTypeModel value must be listed for it to compile;
        // an unrecognised type string maps to UNKNOWN and throws, reported as
        // AdTypeModel.REWARDED.
        return when (rewardedType) {
            RewardedTypeModel.REWARDED_VIDEO -> InterceptableNetworkAd(
                createRewardedVideoNetworkAd(network, level, tag, rewardedViewerListener, placementName, revenueListener), interceptors
            )
            RewardedTypeModel.REWARDED_INTERSTITIAL, RewardedTypeModel.INTERSTITIAL_ADAPTED_FOR_REWARDED -> InterceptableNetworkAd(
                createInterstitialAdaptedRewardedVideo(network, level, tag, rewardedType, config, rewardedViewerListener, placementName, revenueListener), interceptors
            )
            RewardedTypeModel.UNKNOWN -> throw UnsupportedAdNetworkException(network.jsonName, AdTypeModel.REWARDED)
        }
    }

    private fun createInterstitialAdaptedRewardedVideo(
        network: NetworkModel,
        waterfallLevel: Int,
        tag: String,
        rewardedType: RewardedTypeModel,
        config: Map<String, String>?,
        viewerListener: RewardNetworkAdViewerListener,
        placementName: String? = "",
        revenueListener: RevenueListener
    ): NetworkAd {
        // A null config becomes an empty map because the adapter requires a non-null one.
        return RewardedInterstitialAdapterNetworkAd(waterfallLevel, tag, network, config ?: emptyMap(), rewardedType, viewerListener, placementName, revenueListener)
    }

    @Throws(UnsupportedAdNetworkException::class)
    private fun createRewardedVideoNetworkAd(network: NetworkModel, waterfallLevel: Int, tag: String,
                                             viewerListener: RewardNetworkAdViewerListener, placementName: String?,revenueListener: RevenueListener): NetworkAd {
        return when (network) {
            // Any other network throws here, even though its name resolved; the AppLovin class
            // takes placementName after revenueListener.
            NetworkModel.APPLOVIN -> AppLovinMaxRewardedVideoNetworkAd(waterfallLevel, tag, viewerListener, revenueListener, placementName)
            else -> throw UnsupportedAdNetworkException(network.jsonName, AdTypeModel.REWARDED)
        }
    }
}
