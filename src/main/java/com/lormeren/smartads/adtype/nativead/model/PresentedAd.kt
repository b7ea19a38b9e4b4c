/*
 * Pairs a placementMap string with the NetworkAd presented for it.
 */
package com.lormeren.smartads.adtype.nativead.model

import com.lormeren.smartads.networkAd.NetworkAd

data class PresentedAd(val placementMap: String, val presentedAd: NetworkAd)
