/*
 * Contract for managing ad loaders keyed by placement name. It covers creating loaders and network
 * ads, and fetching, pausing, resuming, resetting and destroying them. It also looks up each
 * placement's network ad, interceptors and metrics buffer.
 */
package com.lormeren.smartads.adloader

import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

interface AdLoaderPlacement {

    fun createLoadPlacement()

    fun requestLoaderToFetch()


    fun resumePlacementsLoader()

    fun pausePlacementsLoader()

    fun destroyPlacementsLoaders()

    fun createMetricsBufferPlacement(placement: String)


    fun setNetWorkAdPlacement(networkAd: NetworkAd)

    /**
     * Returns a nullable Boolean, so callers must handle null as well as true and false.
     */
    fun isNetworkPlacement(placement: String): Boolean?

    fun getNetWorkPlacement(placement: String): NetworkAd?

    fun getLoaderPlacement(placement: String?): AdLoader?

    fun getPlacementNetworkAdInterceptor(placement: String): List<NetworkAdInterceptor>?

    fun getPlacementAdLoaderMetricsBuffer(placement: String): AdLoaderMetricsBuffer?

    fun getPlacementAdLoaderInterceptors(placement: String): List<AdLoaderInterceptor>


    /**
     * Takes a nullable loader, so implementations must accept null.
     */
    fun requestLoaderToFetchPlacement(loader: AdLoader?)

    fun removeNetworkPlacements()

    /**
     * The isGlobalTag flag lets callers mark the removal as a global-tag one.
     */
    fun removeNetworkPlacement(placement: String, isGlobalTag: Boolean)

    fun resumePlacementsLoader(placement: String)

    fun pauseLoader(placement: String)

    fun destroyPlacementMetrics()

    fun resetLoadersPlacement()

    /**
     * Takes tag and network name lists and an optional placement name, and returns an AdLoader
     * rather than a NetworkAd.
     */
    fun createNetWorkAd(tags: List<String>, networks: List<String>, placementName: String?): AdLoader
}
