/*
 * Callbacks that report an interstitial's opening, closing, click away from the app and
 * presentation failure, each with its placement.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.presenter

import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError

interface InterstitialPresenterListener {
    fun onAdClosed(networkAd: NetworkAd, placement: String)
    fun onAdOpened(networkAd: NetworkAd, placement: String)
    fun onAdLeaveApplication(networkAd: NetworkAd, placement: String)
    /**
     * Unlike the other callbacks, the ad may be null here.
     */
    fun onAdPresentationError(networkAd: NetworkAd?, placement: String, error: NetworkAdPresentationError)
}
