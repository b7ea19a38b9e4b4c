/*
 * Callbacks through which IronSourceRouter forwards per-instance ad events; rewarded listeners add
 * onAdRewarded, while interstitial listeners add nothing to the shared set.
 */
package com.lormeren.smartads.networkAd.manager.ironSource

import com.lormeren.smartads.networkAd.NetworkAdRequestError

internal interface IronSourceRouterListener {
    fun onAdClosed()
    fun onAdFailedToLoad(error: NetworkAdRequestError)
    fun onAdLeftApplication()
    fun onAdLoaded()
    fun onAdOpened()
    fun onAdShowFailed(message: String)

    interface InterstitialListener : IronSourceRouterListener {
    }

    interface RewardedListener : IronSourceRouterListener {
        fun onAdRewarded()
    }
}
