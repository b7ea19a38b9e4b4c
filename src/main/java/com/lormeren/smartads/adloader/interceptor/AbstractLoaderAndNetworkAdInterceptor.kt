package com.lormeren.smartads.adloader.interceptor

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.interceptor.AbstractNetworkAdInterceptor

/**
 * Base class for implementation of an [AdLoaderInterceptor] or a [NetworkAdInterceptor].
 * Subclasses of this class can choose the methods that they will override instead of overriding all the methods of the interface.
 */
abstract class AbstractLoaderAndNetworkAdInterceptor : AbstractNetworkAdInterceptor(), AdLoaderInterceptor {
    /**
     * Every AdLoaderInterceptor callback is a no-op here, so subclasses override only the loader
     * events they need, next to whatever they take from AbstractNetworkAdInterceptor.
     */
    override fun fetch(adLoader: AdLoader) {}
    override fun pause(adLoader: AdLoader) {}
    override fun resume(adLoader: AdLoader) {}
    override fun destroy(adLoader: AdLoader) {}
    override fun selfDestroy() {}
    override fun reset(adLoader: AdLoader) {}
    override fun onAdLoaded(adLoader: AdLoader, networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {}
    override fun onFailedToLoadAllTags(adLoader: AdLoader) {}
}
