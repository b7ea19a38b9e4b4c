/*
 * Runs the shared Google Ads interstitial flow under the ADX network model, inheriting all loading
 * and presenting unchanged.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network.googleAd

import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

internal class AdxInterstitialNetworkAd(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener
) : GoogleAdsInterstitialNetworkAd(level, adUnitId, NetworkModel.ADX, viewerListener)
