package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.networkAd.NetworkAd

/**
 * A state of [com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader]; each decides
 * whether to act on a call or ignore it.
 */
interface RegularAdLoaderState {
    val name: String
    fun fetchAd()
    fun pause()
    fun resume()
    fun onRetryTimerFinished()
    fun onAdFailedToLoad(networkAd: NetworkAd, errorMessage: String)
    fun onAdReceived(networkAd: NetworkAd)
    fun onAdReceivedFromCache(networkAd: NetworkAd, fromLoop: Boolean)
    fun reset()
    fun destroy()
}
