/*
 * Creates native ad network ads in three steps. It resolves a network name to a NetworkModel,
 * builds the matching implementation, and wraps that implementation in an InterceptableNetworkAd
 * along with the given interceptors. Only APPLOVIN is handled; any other network raises
 * UnsupportedAdNetworkException.
 */
package com.lormeren.smartads.adtype.nativead.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.common.exception.InvalidNetworkException
import com.lormeren.smartads.common.exception.UnsupportedAdNetworkException
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.interceptor.InterceptableNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

object NativeAdNetworkFactory {

    @Throws(UnsupportedAdNetworkException::class, InvalidNetworkException::class)
    fun createNativeAdNetworkAd(
        networkName: String,
        level: Int,
        tag: String,
        tagConfig: Map<String, String>? = null,
        interceptors: List<NetworkAdInterceptor>,
        viewerListener: NetworkAdViewerListener,
        placementName: String? = "",
        revenueListener: RevenueListener
    ): NetworkAd {

        val network = NetworkModel.withName(networkName)
        val delegate = when (network) {
            // The AppLovin ad gets the level, tag, viewer listener, placement name and revenue
            // listener; the interceptors go only to the wrapper.
            NetworkModel.APPLOVIN -> AppLovinNativeAdNetworkAd(level, tag, viewerListener, placementName.toString(), revenueListener)
            else -> throw UnsupportedAdNetworkException(network.jsonName, AdTypeModel.NATIVE_AD)
        }
        // Callers always receive the InterceptableNetworkAd wrapper rather than the raw delegate.
        return InterceptableNetworkAd(delegate, interceptors)
    }
}
