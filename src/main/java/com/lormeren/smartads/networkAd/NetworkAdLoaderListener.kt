/*
 * Callback that gets the NetworkAd either when it loads or with its request error.
 */
package com.lormeren.smartads.networkAd

interface NetworkAdLoaderListener {

    fun onNetworkFinishLoadAd(networkAd: NetworkAd)

    fun onNetworkFailedLoadAd(networkAd: NetworkAd, error: NetworkAdRequestError)
}
