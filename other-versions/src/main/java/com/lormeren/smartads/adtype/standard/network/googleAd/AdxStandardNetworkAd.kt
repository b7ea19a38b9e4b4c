/*
 * Declares the Ad Exchange banner as a GoogleAdsStandardNetworkAd with NetworkModel.ADX, adding no
 * behavior of its own.
 */
package com.lormeren.smartads.adtype.standard.network.googleAd

import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

internal class AdxStandardNetworkAd(
   level: Int,
   adUnitId: String,
   viewerListener: NetworkAdViewerListener
) : GoogleAdsStandardNetworkAd(level, adUnitId, NetworkModel.ADX, viewerListener)
