/*
 * Builds an interstitial network ad from a network name. APPLOVIN is the only supported model; its
 * ad is wrapped in an InterceptableNetworkAd with the given interceptors. Any other model throws
 * UnsupportedAdNetworkException with that model's JSON name.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.common.exception.InvalidNetworkException
import com.lormeren.smartads.common.exception.UnsupportedAdNetworkException
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.interceptor.InterceptableNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

object InterstitialNetworkFactory{

    @Throws(UnsupportedAdNetworkException::class, InvalidNetworkException::class)
    fun createInterstitialNetworkAd(
        networkName: String,
        level: Int,
        tag: String,
        tagConfig: Map<String, String>? = null,
        interceptors: List<NetworkAdInterceptor>,
        viewerListener: NetworkAdViewerListener,
        revenueListener: RevenueListener,
        placementName: String? = ""
    ): NetworkAd {
        val model = NetworkModel.withName(networkName)
        return when (model) {
            // placementName.toString() turns a null placement into the text "null" instead of
            // passing null, and tagConfig is not passed on.
            NetworkModel.APPLOVIN -> InterceptableNetworkAd(
                AppLovinMaxInterstitialNetworkAd(
                    level,
                    tag,
                    viewerListener,
                    revenueListener,
                    placementName.toString()
                ),
                interceptors
            )
            else -> throw UnsupportedAdNetworkException(model.jsonName, AdTypeModel.INTERSTITIAL)
        }
    }
}
