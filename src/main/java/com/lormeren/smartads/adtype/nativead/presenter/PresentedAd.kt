/*
 * Pairs a presented network ad with the placement map string it was shown for.
 */
package com.lormeren.smartads.adtype.nativead.presenter

import com.lormeren.smartads.networkAd.NetworkAd

data class PresentedAd(val placementMap: String, val presentedAd: NetworkAd)
