/*
 * Wraps an AdLoader so that each lifecycle call and each load callback passes first through every
 * interceptor, in list order, and then on to the wrapped loader or the outer listener. At
 * construction the wrapper makes itself the inner loader's listener and keeps the previous
 * listener in its own adLoaderListener. Callbacks therefore flow from the inner loader to this
 * wrapper, then to the interceptors, then to the original listener.
 */
package com.lormeren.smartads.adloader.interceptor

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.networkAd.NetworkAd

class InterceptableAdLoader(
    val adLoader: AdLoader,
    val interceptors: List<AdLoaderInterceptor>
) : AdLoader, AdLoaderListener {

    override var loaderLogIdentifier: String
        get() = adLoader.loaderLogIdentifier
        set(value) {
            adLoader.loaderLogIdentifier = value
        }

    override val adType: AdTypeModel
        get() = adLoader.adType

    override var networkAds: List<NetworkAd>
        get() = adLoader.networkAds
        set(value) {
            adLoader.networkAds = value
        }

    /**
     * Property initializers run before the init block, so this still captures the inner loader's
     * original listener before init replaces it with this wrapper.
     */
    override var adLoaderListener: AdLoaderListener? = adLoader.adLoaderListener

    init {
        adLoader.adLoaderListener = this
    }

    /**
     * Interceptors run before the loader acts, so their fetch hooks observe the state from before
     * the fetch starts.
     */
    override fun fetch() {
        interceptors.forEach { it.fetch(adLoader) }
        adLoader.fetch()
    }

    override fun pause() {
        interceptors.forEach { it.pause(adLoader) }
        adLoader.pause()
    }

    override fun resume() {
        interceptors.forEach { it.resume(adLoader) }
        adLoader.resume()
    }

    override fun destroy() {
        interceptors.forEach { it.destroy(adLoader) }
        adLoader.destroy()
    }

    override fun reset() {
        interceptors.forEach { it.reset(adLoader) }
        adLoader.reset()
    }

    override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        interceptors.forEach { it.onAdLoaded(adLoader, networkAd, loadMethod) }
        adLoaderListener?.onAdLoaded(networkAd, loadMethod)
    }

    override fun onFailedToLoadAllTags() {
        interceptors.forEach { it.onFailedToLoadAllTags(adLoader) }
        adLoaderListener?.onFailedToLoadAllTags()
    }
}
