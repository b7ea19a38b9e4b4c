/*
 * A standard ad controller that runs one loader per placement and hands each ready ad straight to
 * the presenter instead of holding it. createLoadPlacement builds, for each placement, a metrics
 * buffer and interceptors stored in placementMetricModels, then a RegularAdLoader wrapped in
 * InterceptableAdLoader and stored in the matching placementLoaders entry. Ads are tracked per
 * placement in placementNetworkAdModels, where an entry named "GLOBAL" (any case) serves
 * placements without their own entry. createMetricsBufferPlacement must run before createNetWorkAd
 * for a placement, because the latter reads the interceptors it stores.
 */
package com.lormeren.smartads.adtype.standard.controller

import android.app.Activity

import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.adloader.interceptor.InterceptableAdLoader
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.PlacementLoaderModel
import com.lormeren.smartads.entity.PlacementMetricModel
import com.lormeren.smartads.entity.PlacementModel
import com.lormeren.smartads.entity.PlacementNetworkAdModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.helper.ControllerHelper
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.StandardNetworkAd
import com.lormeren.smartads.networkAd.interceptor.InterceptableNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

/**
 * The superclass receives retryIntervalInSec before bannerRefreshIntervalInSec, the reverse of
 * this constructor's own order; every other argument is forwarded in place.
 */
class NoCacheStandardController(
    activity: Activity?,
    tags: List<String>?,
    networks: List<String>?,
    placements: List<String>,
    controllerListener: AdTypeControllerListener,
    eventDispatcher: EventDispatcher,
    bannerRefreshIntervalInSec: Int,
    retryIntervalInSec: Int,
    networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null,
    networkRequestTimeoutInSec: Int? = null,
    presenter: StandardPresenter? = null,
    loader: RegularAdLoader? = null,
    logger: SmartAdsLogger? = null,
    placementsModel: ArrayList<PlacementModel>? = null,
    placementLoaders: ArrayList<PlacementLoaderModel>? = null,
    placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null,
    placementMetricModels: ArrayList<PlacementMetricModel>? = null
) : StandardController(
    activity,
    tags,
    networks,
    placements,
    controllerListener,
    eventDispatcher,
    retryIntervalInSec,
    bannerRefreshIntervalInSec,
    networkRequestCounterConfigs,
    networkRequestTimeoutInSec,
    presenter,
    loader,
    logger,
    placementsModel,
    placementLoaders,
    placementNetworkAdModels,
    placementMetricModels
) {
    
    /**
     * An intercepted wrapper around a standard ad is unwrapped before it reaches the presenter;
     * any other type that is not a StandardNetworkAd fails the cast with ClassCastException.
     */
    override fun onAdReady(networkAd: NetworkAd) {
        // Unwrap intercepted ads that wrap a standard ad
        if (networkAd is InterceptableNetworkAd && networkAd.networkAd is StandardNetworkAd) {
            presenter.setReadyNetworkAd(networkAd.networkAd as StandardNetworkAd)
            return
        }
        presenter.setReadyNetworkAd(networkAd as StandardNetworkAd)
    }
    
    /**
     * Closing a presentation and running out its display time both take the same reload path.
     */
    override fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String) {
        recreateLoaderAndFetch()
    }

    override fun onAdPresentationTimeFinish() {
        recreateLoaderAndFetch()
    }


    /**
     * The fetch is posted to the UI thread; a null loader makes this a no-op.
     */
    override fun requestLoaderToFetchPlacement(loader: AdLoader?) {
        runOnUIThread {
            loader?.fetch()
        }
    }
    
    /**
     * All placement loaders are started in one UI-thread pass; entries without a loader are
     * skipped, but their start is still logged.
     */
    override fun requestLoaderToFetch() {
        runOnUIThread {
            placementLoaders?.forEach {
                it.placementLoader?.fetch()
                logger.verbose("Starting loader for placement ${it.placementName}")
            }
        }
    }
    
    /**
     * Each placement gets its metrics first and then its loader, which relies on them.
     * placementName, tagsPlacement and netWorksPlacement must be non-null or the !! throws. The
     * loader goes to every placementLoaders entry with an exactly equal (case-sensitive) name;
     * with no such entry it is stored nowhere.
     */
    override fun createLoadPlacement() {
        placementsModel?.forEach{
            logger.verbose("Creating loader for placement ${it.placementName}")
            createMetricsBufferPlacement(it.placementName!!)
            val loader = createNetWorkAd(it.tagsPlacement!!, it.netWorksPlacement!!, it.placementName!!)
            placementLoaders?.forEach { item ->
                if (item.placementName == it.placementName) {
                    item.placementLoader = loader
                }
            }
        }
    }

    override fun createNetWorkAd(
        tags: List<String>,
        networks: List<String>,
        placementName: String?
    ): AdLoader {
        logger.verbose("---> Loader Policy Definitions Start ($placementName)")
        
        // Resolves to the placement's own interceptors if it has a placementNetworkAdModels entry,
        // otherwise to the GLOBAL metric entry's; a null result throws here.
        val networkAdInterceptors = getPlacementNetworkAdInterceptor(placementName!!)!!
        
        // This overwrites the shared networkAds field, so after createLoadPlacement it holds only
        // the last placement's ads.
        networkAds = ControllerHelper.createNetworkAds(
            adType = AdTypeModel.STANDARD,
            networks = networks,
            tags = tags,
            networkAdInterceptors = networkAdInterceptors,
            viewerListener = presenter,
            revenueListener = NetWorkAdRevenue()
        )
        
        // Loader interceptors are resolved by the same own-or-GLOBAL rule as the network ad
        // interceptors above.
        return InterceptableAdLoader(RegularAdLoader(
            networkAds!!,
            retryIntervalInSec,
            false,
            LoaderListener(),
            AdTypeModel.STANDARD
        ), getPlacementAdLoaderInterceptors(placementName))
    }

    override fun pausePlacementsLoader() {
        placementLoaders?.forEach { it.placementLoader?.pause() }
    }

    override fun resumePlacementsLoader(placement: String) {
        // Resumes every loader except the named placement's, matched ignoring case.
        placementLoaders?.forEach { if(!it.placementName.equals(placement, true)) it.placementLoader?.resume() }
    }
    
    override fun resumePlacementsLoader() {
        placementLoaders?.forEach { it.placementLoader?.resume() }
    }

    override fun destroyPlacementsLoaders() {
        placementLoaders?.forEach {
            it.placementLoader?.destroy()
            logger.verbose("Destroy loader for placement ${it.placementName}")
        }
    }
    
    override fun pauseLoader(placement: String) {
        placementLoaders?.forEach {
            // Unlike most lookups here this match is case-sensitive, so "Top" does not pause a
            // loader named "top".
            if (it.placementName.equals(placement)) {
                it.placementLoader?.pause()
                logger.verbose("Pause loader for placement ${it.placementName}")
            }
        }
    }

    /**
     * Returns true when any placementNetworkAdModels entry has this name, ignoring case, and false
     * otherwise, including when the list is null; it never returns null.
     */
    override fun isNetworkPlacement(placement: String): Boolean? {
        logger.verbose("Placement $placement has private tag list")
        placementNetworkAdModels?.forEach {
            if (placement.equals(it.placementName, true)) return true
        }
        return false
    }

    /**
     * Prefers the first own entry holding a non-null ad, else returns the first GLOBAL entry's ad
     * even if null. Example: "top" has a null ad and GLOBAL holds ad X, so X is returned and
     * isGlobalTag becomes true, telling removeNetworkPlacement which slot to clear.
     */
    override fun getNetWorkPlacement(placement: String): NetworkAd? {
        isGlobalTag = false
        if (placement.equals("GLOBAL", true)) logger.verbose("Checking global tag list")
        placementNetworkAdModels?.forEach {
            if (placement.equals(it.placementName, true) && it.networkAd != null) return it.networkAd
        }
        // Fall back to the global tag list
        placementNetworkAdModels?.forEach {
            if ("GLOBAL".equals(it.placementName, true)) {
                isGlobalTag = true
                logger.verbose("Ad Global used  $placement")
                return it.networkAd
            }
        }

        return null
    }

    override fun getLoaderPlacement(placement: String?): AdLoader? {
        placementLoaders?.forEach { if (placement == it.placementName) return it.placementLoader }
        return null
    }

    /**
     * Clears either the placement's entries or the GLOBAL ones, matching the slot
     * getNetWorkPlacement served from, then resets the flag for the next lookup.
     */
    override fun removeNetworkPlacement(placement: String, isGlobalTag: Boolean) {
        if (!isGlobalTag) placementNetworkAdModels?.forEach {
            if(it.placementName.equals(placement, true)) {
                it.networkAd = null
            }
        } else placementNetworkAdModels?.forEach {
            if(it.placementName.equals("GLOBAL", true)) {
                it.networkAd = null
            }
        }
        this.isGlobalTag = false
    }

    override fun removeNetworkPlacements() {
        placementNetworkAdModels?.forEach {
            it.networkAd = null
        }
    }
    
    /**
     * The ad is filed under its own placementName; if no entry matches, it is not stored.
     */
    override fun setNetWorkAdPlacement(networkAd: NetworkAd) {
        placementNetworkAdModels?.forEach {
            if (it.placementName.equals(networkAd.placementName, true)) {
                it.networkAd = networkAd
            }
        }
    }

    /**
     * The tag count sums tagsPlacement sizes over every matching placement model, e.g. two "top"
     * models with 3 and 2 tags give 5.
     */
    override fun createMetricsBufferPlacement(placement: String) {
        var numberOfTagsForPlacement = 0
        placementsModel?.forEach {
            if (placement.equals(it.placementName, true)) it.tagsPlacement?.let { list -> numberOfTagsForPlacement += list.size }
        }
        // This one buffer is the sole loader interceptor and is also passed to the network ad
        // interceptors, so both layers share it; the same instances go to every matching metric
        // entry.
        val adLoaderBuffer = AdLoaderMetricsBuffer(numberOfTagsForPlacement)
        val interceptors = listOf(adLoaderBuffer)
        val networkAdInterceptors = ControllerHelper.buildNetworkAdInterceptorList(
            adType = AdTypeModel.STANDARD,
            networkRequestCounterConfigs = networkRequestCounterConfigs,
            networkRequestTimeoutInSec = networkRequestTimeoutInSec,
            adLoaderInterceptors = listOf(adLoaderBuffer)
        )
        placementMetricModels?.forEach {
            if (placement.equals(it.placementName, true)) {
                it.adLoaderInterceptors = interceptors
                it.adLoaderMetrics = adLoaderBuffer
                it.networkAdInterceptors = networkAdInterceptors
            }
        }
    }

    /**
     * This and the next two getters share one rule: a placement with its own
     * placementNetworkAdModels entry reads its own metric entry, any other reads GLOBAL's, and a
     * missing entry yields null.
     */
    override fun getPlacementNetworkAdInterceptor(placement: String) : List<NetworkAdInterceptor>?{
        if(isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (placement.equals(it.placementName, true)) {
                    return it.networkAdInterceptors
                }
            }
        }else{
            placementMetricModels?.forEach {
                if ("GLOBAL".equals(it.placementName, true)) {
                    return it.networkAdInterceptors
                }
            }
        }
        return null
    }

    /**
     * Returns an empty list when nothing matches, but a matching entry whose adLoaderInterceptors
     * is null throws on the !!.
     */
    override fun getPlacementAdLoaderInterceptors(placement: String) : List<AdLoaderInterceptor>{
        if(isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (placement.equals(it.placementName, true)) {
                    return it.adLoaderInterceptors!!
                }
            }
        }else{
            placementMetricModels?.forEach {
                if ("GLOBAL".equals(it.placementName, true)) {
                    return it.adLoaderInterceptors!!
                }
            }
        }
        return emptyList()
    }

    override fun getPlacementAdLoaderMetricsBuffer(placement: String): AdLoaderMetricsBuffer?{
        if(isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (placement.equals(it.placementName, true)) {
                    return it.adLoaderMetrics
                }
            }
        }else{
            placementMetricModels?.forEach {
                if ("GLOBAL".equals(it.placementName, true)) {
                    return it.adLoaderMetrics
                }
            }
        }
        return null
    }

    /**
     * Calls selfDestroy on every interceptor of every metric entry; the lists stay assigned
     * afterwards.
     */
    override fun destroyPlacementMetrics(){
        placementMetricModels?.forEach {
            it.networkAdInterceptors?.let { networkAdsList ->
                networkAdsList.forEach { interceptor ->
                    interceptor.selfDestroy()
                }
            }
            it.adLoaderInterceptors?.let { adLoaderList ->
                adLoaderList.forEach { interceptor ->
                    interceptor.selfDestroy()
                }
            }
        }
    }

    /**
     * Each non-null loader is reset and then asked to fetch again through the UI-thread path
     * above.
     */
    override fun resetLoadersPlacement() {
        placementLoaders?.forEach {
            it.placementLoader?.reset()
            it.placementLoader?.let { loader->
                logger.verbose("Restarting loader for placement ${it.placementName}")
                requestLoaderToFetchPlacement(loader)
            }

        }
    }

}
