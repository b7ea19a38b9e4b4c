package com.lormeren.smartads.adtype.standard.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.common.exception.UnsupportedAdNetworkException
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.interceptor.InterceptableNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

/**
 * A standard [NetworkAd] instance factory object.
 */
object StandardNetworkFactory {

    /**
     * Returns a new standard [NetworkAd] instance based on an ad network name. The new
     * [NetworkAd] will be configured with the provided parameters.
     *
     * @param level The sequence number of the instance in the ad sequence defined by the publisher.
     * @param networkName The name of the Ad Network that will be responsible for displaying the ads.
     * @param tag The Ad Unit id used by the Ad Network.
     * @param tagConfig A configuration dictionary customized by the Publisher.
     * @param interceptors A list of objects capable of intercepting the behaviour of the ad.
     * @param viewerListener Provides a listener for the ad viewer events.
     * @param revenueListener Provides a listener for the ad revenue events.
     *
     * @return An [InterceptableNetworkAd] wrapping the standard ad of the requested Ad Network.
     * @throws UnsupportedAdNetworkException if the Ad Network has no standard ad support.
     */
    @Throws(UnsupportedAdNetworkException::class)
    fun createStandardNetworkAd(
        networkName: String,
        level: Int,
        tag: String,
        tagConfig: Map<String, String>? = null,
        interceptors: List<NetworkAdInterceptor>,
        viewerListener: NetworkAdViewerListener,
        revenueListener: RevenueListener
    ): NetworkAd {
        // The name is resolved to a NetworkModel first. Only APPLOVIN has a standard ad here, and
        // the result is always wrapped so the given interceptors see its behaviour. tagConfig is
        // not passed on.
        return when (val model = NetworkModel.withName(networkName)) {
            /*
            Adds this case block to refer to the AppLovin Ad Network.
             */
            NetworkModel.APPLOVIN ->
            InterceptableNetworkAd(
                    AppLovinMaxStandardNetworkAd(level, tag, viewerListener, revenueListener),
                    interceptors
                )

            else -> {
                // Every other model lands here, so supporting a new network for standard ads needs
                // its own branch above. The error reports the model's jsonName, not the raw name
                // given.
                throw UnsupportedAdNetworkException(model.jsonName, AdTypeModel.STANDARD)
            }
        }
    }
}
