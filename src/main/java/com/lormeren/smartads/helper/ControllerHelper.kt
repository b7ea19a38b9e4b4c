/*
 * Builds the lists an ad controller loads with: the network ads for a placement's networks and
 * tags, and an interceptor chain. createNetworkAds picks the factory by ad type and hands every ad
 * the same interceptor list. buildNetworkAdInterceptorList's result fits that parameter. Both
 * return new lists and keep no state besides a logger.
 */
package com.lormeren.smartads.helper

import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.fullscreen.interstitial.network.InterstitialNetworkFactory
import com.lormeren.smartads.adtype.fullscreen.rewarded.network.RewardedNetworkFactory
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.adtype.nativead.network.NativeAdNetworkFactory
import com.lormeren.smartads.adtype.standard.network.StandardNetworkFactory
import com.lormeren.smartads.common.exception.InvalidNetworkException
import com.lormeren.smartads.common.exception.UnsupportedAdNetworkException
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor
import com.lormeren.smartads.networkAd.interceptor.impl.NetworkRequestCounterController
import com.lormeren.smartads.networkAd.interceptor.impl.NetworkRequestTimeoutController

/**
 * Builds what the controllers load ads with: the network ads of a placement's waterfall and the
 * interceptors around them.
 */
class ControllerHelper {
    companion object {
        /**
         * Used to warn about each network/tag pair that is skipped.
         */
        private val logger = Logger.getLogger("SmartAds", ControllerHelper::class.java.name)

        /**
         * One ad for each network/tag pair, in waterfall order. A pair whose network this version
         * cannot build is left out, and each ad's level is its index in the result.
         */
        internal fun createNetworkAds(
            adType: AdTypeModel,
            networks: List<String>,
            tags: List<String>,
            networkAdInterceptors: List<NetworkAdInterceptor>,
            viewerListener: NetworkAdViewerListener,
            rewardedTypes: List<String?>? = null,
            placementName: String? = null,
            revenueListener: RevenueListener
        ): List<NetworkAd> {
            val networkAds = ArrayList<NetworkAd>()
            // networks and tags are parallel lists; a tags list shorter than networks makes
            // tags[i] throw IndexOutOfBoundsException.
            for (i in networks.indices) {
                // The level is the count of ads already built, not i, so skipped pairs leave no
                // gaps: with networks A, B and C and B skipped, A gets level 0 and C gets level 1.
                val level = networkAds.size
                try {
                    // Each factory gets the network, tag, level, null for one argument, the shared
                    // interceptors, the viewer listener and the revenue listener; interstitial,
                    // rewarded and native also get the placement name.
                    networkAds.add(when (adType) {
                        AdTypeModel.STANDARD -> StandardNetworkFactory.createStandardNetworkAd(
                            networks[i], level, tags[i], null, networkAdInterceptors, viewerListener, revenueListener)
                        AdTypeModel.INTERSTITIAL -> InterstitialNetworkFactory.createInterstitialNetworkAd(
                            networks[i], level, tags[i], null, networkAdInterceptors, viewerListener, revenueListener, placementName)
                        // The rewarded type comes from rewardedTypes at the same index and falls
                        // back to rewarded_video when the list is null, too short or holds null
                        // there. A viewer listener that is not a RewardNetworkAdViewerListener
                        // makes the cast throw an uncaught ClassCastException.
                        AdTypeModel.REWARDED -> RewardedNetworkFactory.createRewardedVideoNetworkAd(
                            networks[i], tags[i], rewardedTypes?.getOrNull(i) ?: "rewarded_video", level, null,
                            networkAdInterceptors, viewerListener as RewardNetworkAdViewerListener, placementName, revenueListener)
                        AdTypeModel.NATIVE_AD -> NativeAdNetworkFactory.createNativeAdNetworkAd(
                            networks[i], level, tags[i], null, networkAdInterceptors, viewerListener, placementName, revenueListener)
                        else -> throw UnsupportedAdNetworkException(networks[i], adType)
                    })
                } catch (e: UnsupportedAdNetworkException) {
                    // Only these two exceptions are caught: the pair is logged with its message
                    // and skipped, and the loop goes on. Any ad type besides the four listed lands
                    // here for every pair.
                    logger.warn("Skipping ${networks[i]} (${tags[i]}): ${e.message}")
                } catch (e: InvalidNetworkException) {
                    logger.warn("Skipping ${networks[i]} (${tags[i]}): ${e.message}")
                }
            }
            // Empty when networks is empty or every pair was skipped.
            return networkAds
        }

        /**
         * The request counter (when there are counter configurations) and the timeout (when a
         * timeout is given) come first, then the given interceptors.
         */
        fun buildNetworkAdInterceptorList(
            adType: AdTypeModel,
            networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>?,
            networkRequestTimeoutInSec: Int?,
            adLoaderInterceptors: List<NetworkAdInterceptor>
        ): List<NetworkAdInterceptor> {
            val interceptors = ArrayList<NetworkAdInterceptor>()
            // The counter controller is added only for a non-null, non-empty map, and it gets the
            // ad type's log value.
            if (!networkRequestCounterConfigs.isNullOrEmpty()) {
                interceptors.add(NetworkRequestCounterController(networkRequestCounterConfigs, adType.logValue))
            }
            // Any non-null timeout, whatever its value, adds the timeout controller.
            if (networkRequestTimeoutInSec != null) {
                interceptors.add(NetworkRequestTimeoutController(networkRequestTimeoutInSec, adType))
            }
            // The caller's interceptors are copied in their own order into a new list, so later
            // changes to the result don't touch adLoaderInterceptors.
            interceptors.addAll(adLoaderInterceptors)
            return interceptors
        }
    }
}
