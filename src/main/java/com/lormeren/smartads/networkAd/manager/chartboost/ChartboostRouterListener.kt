/*
 * Callbacks a Chartboost ad receives for load, open, close, load failure and leaving the
 * application.
 */
package com.lormeren.smartads.networkAd.manager.chartboost

import com.lormeren.smartads.networkAd.NetworkAdRequestError

internal interface ChartboostRouterListener {
    fun onAdLoaded()
    fun onAdOpened()
    fun onAdClosed()
    fun onAdFailedToLoad(error: NetworkAdRequestError)
    fun onAdLeftApplication()
}
