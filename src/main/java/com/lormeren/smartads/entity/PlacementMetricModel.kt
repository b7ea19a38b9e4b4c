/*
 * Groups per-placement metric state: an optional metrics buffer plus ad-loader and network-ad
 * interceptor lists, all nullable, null by default and reassignable after construction.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

data class PlacementMetricModel(
    val placementName: String?,
    var adLoaderMetrics: AdLoaderMetricsBuffer? = null,
    var adLoaderInterceptors: List<AdLoaderInterceptor>? = null,
    var networkAdInterceptors: List<NetworkAdInterceptor>? = null
)
