/*
 * Declares the AdMob banner as a GoogleAdsStandardNetworkAd with NetworkModel.ADMOB, adding no
 * behavior of its own.
 */
package com.lormeren.smartads.adtype.standard.network.googleAd

import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

internal class AdMobStandardNetworkAd(
   level: Int,
   adUnitId: String,
   viewerListener: NetworkAdViewerListener
) : GoogleAdsStandardNetworkAd(level, adUnitId, NetworkModel.ADMOB, viewerListener)
