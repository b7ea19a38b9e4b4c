package com.lormeren.smartads.networkAd

/**
 * Presentation callbacks, separate from NetworkAdLoaderListener, which covers loading; errors
 * arrive as NetworkAdPresentationError.
 */
interface NetworkAdViewerListener {

    /**
     * Called when Ad is shown to user.
     */
    fun onNetworkAdOpened(networkAd: NetworkAd)

    /**
     * Ad can be closed now.
     */
    fun onNetworkAdClosed(networkAd: NetworkAd)

    /**
     * Ad called some error.
     */
    fun onNetworkAdError(networkAd: NetworkAd, error: NetworkAdPresentationError)

    /**
     * Ad clicked.
     */
    fun onNetworkAdClicked(networkAd: NetworkAd)
}
