/*
 * Declares the hooks an interceptor receives for each lifecycle call of an AdLoader and for its
 * load results; every hook except selfDestroy is handed the wrapped loader.
 */
package com.lormeren.smartads.adloader.interceptor

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAd

interface AdLoaderInterceptor {
    fun fetch(adLoader: AdLoader)
    fun pause(adLoader: AdLoader)
    fun resume(adLoader: AdLoader)
    fun destroy(adLoader: AdLoader)
    fun selfDestroy()
    fun reset(adLoader: AdLoader)
    fun onAdLoaded(adLoader: AdLoader, networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod)
    fun onFailedToLoadAllTags(adLoader: AdLoader)
}
