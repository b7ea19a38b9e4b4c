/*
 * Records per-session waterfall metrics for an ad loader by reacting to interceptor callbacks.
 * fetch stamps the start time, request counts each network request and notes its level, and load
 * outcomes update loop counts and match data. Every value lives in one private Metrics object
 * exposed through delegating properties, so reset and destroy clear all values at once by
 * replacing that object.
 */
package com.lormeren.smartads.adloader.interceptor.impl

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.interceptor.AbstractLoaderAndNetworkAdInterceptor
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAd
import java.util.Date

/**
 * An [AdLoaderInterceptor] that is responsible to perform the controls of the current session for the performance metrics.
 * - Save the loaderStartTime
 * - Saves metrics of the first good match
 * - Adjust the actual level on the waterfall
 */
class AdLoaderMetricsBuffer(
    var loaderSize: Int
) : AbstractLoaderAndNetworkAdInterceptor() {

    /**
     * Replaced as a whole rather than field by field; the public properties read through it, so
     * they show the fresh defaults right after a replacement.
     */
    private var metrics = Metrics()

    var loopCountFirstMatch: Int
        get() = metrics.loopCountFirstMatch
        set(value) {
            metrics.loopCountFirstMatch = value
        }
    var requestCount: Int
        get() = metrics.requestCount
        set(value) {
            metrics.requestCount = value
        }
    var requestCountFirstMatch: Int
        get() = metrics.requestCountFirstMatch
        set(value) {
            metrics.requestCountFirstMatch = value
        }
    var loaderStartTime: Date?
        get() = metrics.loaderStartTime
        set(value) {
            metrics.loaderStartTime = value
        }
    var loopCount: Int
        get() = metrics.loopCount
        set(value) {
            metrics.loopCount = value
        }
    var adIsCached: Boolean
        get() = metrics.adIsCached
        set(value) {
            metrics.adIsCached = value
        }
    var adNetworkFirstMatch: NetworkModel?
        get() = metrics.adNetworkFirstMatch
        set(value) {
            metrics.adNetworkFirstMatch = value
        }
    var adUnitFirstMatch: String?
        get() = metrics.adUnitFirstMatch
        set(value) {
            metrics.adUnitFirstMatch = value
        }
    var requestCountLastMatch: Int
        get() = metrics.requestCountLastMatch
        set(value) {
            metrics.requestCountLastMatch = value
        }
    var adWaterfallLevel: Int
        get() = metrics.adWaterfallLevel
        set(value) {
            metrics.adWaterfallLevel = value
        }
    var requestAdLevel: Int
        get() = metrics.requestAdLevel
        set(value) {
            metrics.requestAdLevel = value
        }

    override fun fetch(adLoader: AdLoader) {
        loaderStartTime = Date()
    }

    override fun reset(adLoader: AdLoader) {
        // Reset shares destroy's behaviour, which also discards loaderStartTime; the next fetch
        // stamps a new one.
        destroy(adLoader)
    }

    override fun destroy(adLoader: AdLoader) {
        metrics = Metrics()
    }

    override fun onAdLoaded(adLoader: AdLoader, networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        // isLoaded keeps the first-match fields from the first successful load until the next
        // reset or destroy. For example, loads after 3 and then 5 requests leave
        // requestCountFirstMatch at 3 while requestCountLastMatch becomes 5; the first load on the
        // first loop records loopCountFirstMatch as 0, because loopCount is read before the
        // increment below.
        if (!metrics.isLoaded) {
            loopCountFirstMatch = loopCount
            requestCountFirstMatch = requestCount

            adUnitFirstMatch = networkAd.definedTag
            adNetworkFirstMatch = networkAd.requestedNetwork
            metrics.isLoaded = true
        }
        // Any load method other than REQUEST counts as cached.
        adIsCached = loadMethod != AdLoaderListener.LoadMethod.REQUEST
        requestCountLastMatch = requestCount
        adWaterfallLevel = networkAd.level
        // Back to -1 once an outcome arrives; request sets it again for the next request.
        requestAdLevel = -1
        // ads served from the pre-loop cache do not count as a loop
        if (loadMethod != AdLoaderListener.LoadMethod.PRE_LOOP_CACHE) {
            loopCount++
        }
    }

    override fun onFailedToLoadAllTags(adLoader: AdLoader) {
        // A failed pass over all tags also ends a loop, so loopCount advances on every outcome
        // except a pre-loop cache hit.
        loopCount++
        metrics.requestAdLevel = -1
    }

    /**
     * Notes the level being requested and counts the request; requestCount only returns to zero
     * when Metrics is replaced.
     */
    override fun request(networkAd: NetworkAd) {
        metrics.requestAdLevel = networkAd.level
        ++requestCount
    }

    private class Metrics {
        var loopCount: Int = 0
        var requestCount: Int = 0
        var loaderStartTime: Date? = null
        var adIsCached: Boolean = false
        var isLoaded: Boolean = false

        // should be set in the first match on the loader
        var loopCountFirstMatch: Int = -1
        var requestCountFirstMatch: Int = -1
        var adNetworkFirstMatch: NetworkModel? = null
        var adUnitFirstMatch: String? = null
        var adWaterfallLevel: Int = -1
        var requestAdLevel: Int = -1
        var requestCountLastMatch: Int = -1
    }
}
