/*
 * Callbacks from a loader: one loaded NetworkAd and how it was obtained, or the failure of all
 * tags.
 */
package com.lormeren.smartads.adloader

import com.lormeren.smartads.networkAd.NetworkAd

interface AdLoaderListener {
    fun onAdLoaded(networkAd: NetworkAd, loadMethod: LoadMethod)
    fun onFailedToLoadAllTags()

    enum class LoadMethod {
        PRE_LOOP_CACHE, LOOP_CACHE, REQUEST
    }
}
