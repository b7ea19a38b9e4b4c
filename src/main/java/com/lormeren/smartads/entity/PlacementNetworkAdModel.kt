/*
 * Pairs a placement name with a reassignable NetworkAd, initially null.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.networkAd.NetworkAd

data class PlacementNetworkAdModel(
    val placementName: String?,
    var networkAd: NetworkAd? = null
)
