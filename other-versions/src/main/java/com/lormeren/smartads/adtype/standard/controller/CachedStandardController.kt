/*
 * Runs standard ads so that one ad is shown while the next is preloaded, driven by the
 * StandardStatus state machine. When the status is ACTIVE, a ready ad goes to the presenter at
 * once. When that ad's presentation starts, per-placement loaders are rebuilt and fetched, and the
 * next ready ad is cached until the presenter reports that presentation time is over.
 * Per-placement state lives in four lists matched by placement name: placement models give tags
 * and networks, metric models hold interceptors and a metrics buffer, loader models hold loaders,
 * and network-ad models hold the last ad. Lookups fall back to the entry named GLOBAL when a
 * placement has no entry of its own.
 */
package com.lormeren.smartads.adtype.standard.controller

import android.app.Activity
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.RevenueListener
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
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

/**
 * Cached Standard Controller
 *
 * This controller is intended for standard ads.
 *
 * The main feature is the StandardStatus. Basically this controller uses this status to determine whenever it should
 * start the process to load an ad or not.
 *
 * When an ad presentation starts this controller starts the loader to load the next ad, storing the loaded ad to the
 * cache; when the presented ad presentation time is finished the ad from cache will be used.
 *
 */
internal class CachedStandardController(activity: Activity,
                                        tags: List<String>?,
                                        networks: List<String>?,
                                        placements: List<String>,
                                        controllerListener: AdTypeControllerListener,
                                        eventDispatcher: EventDispatcher,
                                        bannerRefreshIntervalInSec: Int,
                                        retryIntervalInSec: Int,
                                        networkRequestCounterConfigs: MutableMap<NetworkModel, RequestCounterModel>? = null,
                                        networkRequestTimeoutInSec: Int? = null,
                                        presenter : StandardPresenter?=null,
                                        loader: RegularAdLoader? = null,
                                        logger: SmartAdsLogger? = null,
                                        placementsModel: ArrayList<PlacementModel>? = null,
                                        placementLoaders: ArrayList<PlacementLoaderModel>? = null,
                                        placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null,
                                        placementMetricModels: ArrayList<PlacementMetricModel>? = null,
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
    // Moves ACTIVE to WAITING_TO_PRELOAD in onAdReady, then to PRELOADING in
    // onAdStartPresentation, then to CACHED when an ad arrives while preloading.
    // onAdPresentationTimeFinish moves it back to WAITING_TO_PRELOAD, or to ACTIVE if nothing was
    // cached.
    var status: StandardStatus = StandardStatus.ACTIVE
    // Holds at most one ad received during PRELOADING; it is set only on entering CACHED and is
    // cleared as soon as it is handed to the presenter.
    var preLoadedAd: StandardNetworkAd? = null

    private var adRevenueUsd: Double? = 0.0

    override fun onAdReady(networkAd: NetworkAd) {

        // The cast throws ClassCastException for any NetworkAd that is not a StandardNetworkAd.
        val ad = networkAd as StandardNetworkAd

        // Only ACTIVE and PRELOADING accept an ad; in WAITING_TO_PRELOAD or CACHED the ad is only
        // logged and dropped, so a second ad arriving while one is cached never replaces it.
        when(status) {
            StandardStatus.ACTIVE -> {
                // The status changes before the presenter is called, so when onAdStartPresentation
                // arrives for this ad it finds WAITING_TO_PRELOAD and starts the preload.
                this.status = StandardStatus.WAITING_TO_PRELOAD
                presenter.setReadyNetworkAd(ad)
            }
            StandardStatus.PRELOADING -> {
                logger.debug(msg = "Caching received ad", obj = ad)
                this.preLoadedAd = ad
                this.status = StandardStatus.CACHED
            }
            else -> logger.verbose("Controller is not expecting any ad but received one.")
        }

    }

    // Status changes come from onAdPresentationTimeFinish rather than from closing.
    override fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String) {
        // No op.
    }

    // Any status other than PRELOADING or CACHED, such as ACTIVE or WAITING_TO_PRELOAD, is only
    // logged and leaves the state unchanged.
    override fun onAdPresentationTimeFinish() {
        when(this.status) {

            // The preloaded ad did not arrive in time; the next received ad will be presented right away.
            StandardStatus.PRELOADING -> { this.status = StandardStatus.ACTIVE }

            // Means that an ad was loaded while waiting for preload.
            // Present the preloaded ad.
            StandardStatus.CACHED -> {
                // Copies the field to a local so the null check and the presenter call see the
                // same ad.
                val preLoadedAd = this.preLoadedAd

                preLoadedAd?.let {
                    // Setting WAITING_TO_PRELOAD before presenting means the cached ad's own
                    // presentation start triggers the next preload, repeating the cycle.
                    this.status = StandardStatus.WAITING_TO_PRELOAD

                    logger.debug(msg = "Using cached ad", obj = this.preLoadedAd)
                    presenter.setReadyNetworkAd(preLoadedAd)
                    // Cleared after handing over so the same cached ad is not presented a second
                    // time.
                    this.preLoadedAd = null
                } ?: logger.error("Controller status is CACHED but it doesn't have any preloaded ad")
            }
            else -> { logger.error("onAdPresentationTimeFinish - Controller is in an unexpected status: ${this.status}") }
        }
    }

    // The base class handling runs first; preloading starts only from WAITING_TO_PRELOAD, so any
    // other status, for example a second start while already PRELOADING, just logs an error.
    override fun onAdStartPresentation(networkAd: StandardNetworkAd, placement: String) {
        super.onAdStartPresentation(networkAd, placement)
        when(status) {

            // Start preloading another ad
            // Do not to wait for the ad presentation to finish.
            StandardStatus.WAITING_TO_PRELOAD -> {
                logger.debug("Restarting loader")
                this.status = StandardStatus.PRELOADING
                // Builds new loaders and metrics for every placement and stores them in
                // placementLoaders; it must come before requestLoaderToFetch, which fetches
                // whatever loaders are stored there.
                createLoadPlacement()
                requestLoaderToFetch()
            }
            else -> logger.error("onAdStartPresentation - Controller is in an unexpected status: ${this.status}\"")
        }
    }

    // Fetches one loader on the UI thread; a null loader makes this a no-op.
    override fun requestLoaderToFetchPlacement(loader: AdLoader?) {
        runOnUIThread (
            controller = this,
            runnable = {
                loader?.fetch()
            }
        )
    }

    override fun requestLoaderToFetch() {
        // Nothing is fetched while showAd is false; otherwise every placement's stored loader is
        // fetched on the UI thread, skipping null loaders.
        if (showAd) {
            runOnUIThread(controller = this, runnable = {
                placementLoaders?.let { list ->
                    for(item in list){
                        item.placementLoader?.fetch()
                        logger.verbose("Starting loader for placement " + item.placementName)
                    }
                }
            })
        }
    }

    // For each placement model, the metrics buffer and interceptors are built first because
    // createNetWorkAd reads them back through the interceptor lookups. The placement name, tags
    // and networks must be non-null, or the !! operators throw NullPointerException.
    override fun createLoadPlacement() {
        placementsModel?.let { list ->
            for(item in list){
                createMetricsBufferPlacement(item.placementName!!)
                logger.verbose("Creating loader for placement " + item.placementName)
                val placementLoader = createNetWorkAd(tags = item.tagsPlacement!!,networks = item.netWorksPlacement!!, placementName = item.placementName!!)
                placementLoaders?.let { itemList ->
                    for(item2 in itemList){
                        // This name match is case-sensitive, unlike the metric and network-ad
                        // lookups; every loader entry with the same name receives the same new
                        // loader.
                        if(item2.placementName.equals(item.placementName)){
                            item2.placementLoader = placementLoader
                        }
                    }
                }
            }
        }
    }

    // placementName must be non-null and must resolve to a non-null network-ad interceptor list,
    // either the placement's own or GLOBAL's, or the !! operators throw.
    override fun createNetWorkAd(tags: List<String>, networks: List<String>, placementName: String?): AdLoader {
        logger.verbose("---> Loader Policy Definitions Start (${placementName})")
        // Overwrites the inherited networkAds field on every call, so after createLoadPlacement it
        // holds the ads of the last placement processed.
        networkAds = ControllerHelper.Companion.createNetworkAds(adType = AdTypeModel.STANDARD,
            networks = networks,
            tags = tags,
            loaderInterceptor = getPlacementNetworkAdInterceptor(placementName!!)!!,
            presenter = presenter as NetworkAdViewerListener,
            adRevenueListener = this.NetWorkAdRevenue() as RevenueListener)
        // Built with loopInfinitely set to false, and its results are reported to this
        // controller's LoaderListener inner class.
        var loader =
            RegularAdLoader(
                networkAds = networkAds!!,
                retryIntervalInSec = retryIntervalInSec,
                loopInfinitely = false,
                loaderListener = this.LoaderListener(),
                adType = AdTypeModel.STANDARD)

        // Wraps the loader with the placement's AdLoader interceptors, which are its own or
        // GLOBAL's; the list is empty when no metric entry matches.
        return InterceptableAdLoader(loaderAd = loader, interceptorList = getPlacementAdLoaderInterceptors(placementName))
    }

    // Pauses every placement's loader and skips null ones.
    override fun pausePlacementsLoader() {
        placementLoaders?.let { list ->
            for(item in list){
                if(item.placementLoader == null){
                    continue
                }
                item.placementLoader?.pause()
            }
        }
    }

    // Resumes every loader except the one whose name matches, ignoring case; e.g. with loaders top
    // and bottom, passing "TOP" resumes only bottom.
    override fun resumePlacementsLoader(placement: String) {
        placementLoaders?.let { list ->
            for(item in list){
                if(!item.placementName.equals(placement, ignoreCase = true)){
                    if(item.placementLoader == null){
                        continue
                    }
                    item.placementLoader?.resume()
                }
            }
        }
    }

    override fun resumePlacementsLoader() {
        placementLoaders?.let { list ->
            for(item in list){
                if(item.placementLoader == null){
                    continue
                }
                item.placementLoader?.resume()
            }
        }
    }

    // Destroys each stored loader but leaves the references in placementLoaders;
    // createLoadPlacement replaces them on the next preload.
    override fun destroyPlacementsLoaders() {
        placementLoaders?.let { list ->
            for(item in list){
                item.placementLoader?.destroy()
                logger.verbose("Destroy loader for placement " + item.placementName)
            }
        }
    }

    // Unlike resumePlacementsLoader, this match is case-sensitive, so "Top" does not pause a
    // loader named top.
    override fun pauseLoader(placement: String) {
        placementLoaders?.let { list ->
            for(item in list){
                if(item.placementName.equals(placement)){
                    item.placementLoader?.pause()
                    logger.verbose("Pause loader for placement " + item.placementName)
                }
            }
        }
    }

    // Returns true when placementNetworkAdModels has an entry with this name, ignoring case, and
    // false otherwise, including when the list is null; it never returns null, and the log line is
    // written on every call.
    override fun isNetworkPlacement(placement: String): Boolean? {
        logger.verbose("Placement " + placement + " has private tag list")
        placementNetworkAdModels?.let { list ->
            for(item in list){
                if(placement.equals(item.placementName,ignoreCase = true)){
                    return true
                }
            }
        }
        return false
    }
    // Resets globalTag, then returns the placement's own stored ad if it is non-null. Otherwise it
    // returns the first GLOBAL entry's ad and sets globalTag to true, for later use as isGlobalTag
    // in removeNetworkPlacement. Example: placement top with a null ad and GLOBAL holding ad A
    // returns A, with globalTag true.
    override fun getNetWorkPlacement(placement: String): NetworkAd? {
        globalTag = false

        if(placement.equals("GLOBAL", ignoreCase = true)){
            logger.verbose("Checking global tag list")
        }
        placementNetworkAdModels?.let { list ->
            for(item in list){
                if(placement.equals(item.placementName,ignoreCase = true) && item.networkAd != null){
                    return item.networkAd
                }
            }
        }

        placementNetworkAdModels?.let { list ->
            for (item in list) {
                if ("GLOBAL".equals(item.placementName, ignoreCase = true)) {
                    globalTag = true
                    logger.verbose("Ad Global used  " + placement)
                    // The GLOBAL entry's ad is returned even when it is null, still with globalTag
                    // set to true.
                    return item.networkAd
                }
            }
        }
        // Reached only when no placement entry has a non-null ad and there is no GLOBAL entry.
        return null
    }

    // Case-sensitive match; a null placement matches only entries whose name is also null.
    override fun getLoaderPlacement(placement: String?): AdLoader? {
        placementLoaders?.let { list ->
            for(item in list){
                if(placement.equals(item.placementName)){
                    return item.placementLoader
                }
            }
        }
        return null
    }
    // Clears the ad of the named placement, or of every GLOBAL entry when isGlobalTag is true,
    // then resets globalTag so the next lookup starts afresh.
    override fun removeNetworkPlacement(placement: String, isGlobalTag: Boolean) {
        if(!isGlobalTag){
            placementNetworkAdModels?.let { list ->
                for (item in list) {
                    if(item.placementName.equals(placement,ignoreCase = true)){
                        item.networkAd = null
                    }
                }
            }
        }else{
            placementNetworkAdModels?.let { list ->
                for (item in list) {
                    if ("GLOBAL".equals(item.placementName, ignoreCase = true)){
                        item.networkAd = null
                    }
                }
            }
        }
        globalTag = false
    }

    // Clears the stored ad of every placement, GLOBAL included.
    override fun removeNetworkPlacements() {
        placementNetworkAdModels?.let { list ->
            for(placementNetworkAdModel in list){
                placementNetworkAdModel.networkAd = null
            }
        }
    }

    // Stores the ad under every entry whose name equals the ad's placementName, ignoring case; if
    // no entry matches, the ad is not kept.
    override fun setNetWorkAdPlacement(networkAd: NetworkAd) {
        placementNetworkAdModels?.let { list ->
            for(item in list){
                if(item.placementName.equals(networkAd.placementName,ignoreCase = true)){
                    item.networkAd = networkAd
                }
            }
        }
    }

    // maxNetworkRequests is the total tag count of all placement models with this name; e.g. one
    // model with tags [a, b, c] gives 3, and no match gives 0.
    override fun createMetricsBufferPlacement(placement: String) {
        var count = 0
        placementsModel?.let { list ->
            for (item in list){
                if(placement.equals(item.placementName, ignoreCase = true)){
                    if(item.tagsPlacement != null){
                        count += item.tagsPlacement!!.size
                    }
                }
            }
        }
        val adLoaderMetrics = AdLoaderMetricsBuffer(maxNetworkRequests = count)
        // The same buffer instance is the only AdLoader interceptor and is also passed as a custom
        // network-ad interceptor, so both levels share it.
        val adLoaderInterceptors = listOf(adLoaderMetrics as AdLoaderInterceptor)

        val networkAdInterceptors = ControllerHelper.buildNetworkAdInterceptorList(
            adType = AdTypeModel.STANDARD,
            networkRequestCounterConfigs = networkRequestCounterConfigs,
            networkRequestTimeoutInSec = networkRequestTimeoutInSec,
            customInterceptors = listOf(adLoaderMetrics)
        )

        // The results are stored on every metric entry with this name; if none matches, they are
        // not kept and the lookups cannot find them.
        placementMetricModels?.let { list ->
            for(item in list){
                if(placement.equals(item.placementName, ignoreCase = true)){
                    item.adLoaderInterceptors = adLoaderInterceptors
                    item.adLoaderMetrics = adLoaderMetrics
                    item.networkAdInterceptors = networkAdInterceptors
                }
            }
        }

    }

    // The entry read depends on isNetworkPlacement: a placement with its own network-ad entry uses
    // its own metric entry, and any other uses GLOBAL's. The result is null when that entry is
    // absent.
    override fun getPlacementNetworkAdInterceptor(placement: String): List<NetworkAdInterceptor>? {
        if(isNetworkPlacement(placement) == true){
            placementMetricModels?.let { list ->
                for (item in list){
                    if(placement.equals(item.placementName, ignoreCase = true)){
                        return item.networkAdInterceptors
                    }
                }
            }
        }else{
            placementMetricModels?.let { list ->
                for (item in list){
                    if("GLOBAL".equals(item.placementName, ignoreCase = true)){
                        return item.networkAdInterceptors
                    }
                }
            }
        }

        return null
    }

    // Uses the same selection as getPlacementNetworkAdInterceptor; a found entry with null
    // adLoaderInterceptors throws through !!, while no matching entry gives an empty list.
    override fun getPlacementAdLoaderInterceptors(placement: String): List<AdLoaderInterceptor> {

        if(isNetworkPlacement(placement) == true){
            placementMetricModels?.let { list ->
                for (item in list){
                    if(placement.equals(item.placementName, ignoreCase = true)){
                        return  item.adLoaderInterceptors!!
                    }
                }
            }
        }else{
            placementMetricModels?.let { list ->
                for (item in list){
                    if("GLOBAL".equals(item.placementName, ignoreCase = true)){
                        return item.adLoaderInterceptors!!
                    }
                }
            }
        }

        return emptyList()
    }

    // Uses the same selection rule as the interceptor lookups and returns null when no matching
    // entry exists.
    override fun getPlacementAdLoaderMetricsBuffer(placement: String): AdLoaderMetricsBuffer? {

        if(isNetworkPlacement(placement) == true){
            placementMetricModels?.let { list ->
                for (item in list){
                    if(placement.equals(item.placementName, ignoreCase = true)){
                        return item.adLoaderMetrics
                    }
                }
            }
        }else{
            placementMetricModels?.let { list ->
                for (item in list){
                    if("GLOBAL".equals(item.placementName, ignoreCase = true)){
                        return item.adLoaderMetrics
                    }
                }
            }
        }


        return null
    }

    // Calls selfDestroy on every stored interceptor in both lists but keeps the lists on the
    // models.
    override fun destroyPlacementMetrics(){
        placementMetricModels?.let { list ->
            for(placementMetricModel in list){
                placementMetricModel.networkAdInterceptors?.let {
                    for(networkAdInterceptor in it){
                        networkAdInterceptor.selfDestroy()
                    }
                }
                placementMetricModel.adLoaderInterceptors?.let {
                    for(adLoaderInterceptor in it){
                        adLoaderInterceptor.selfDestroy()
                    }
                }
            }
        }
    }

    // Resets every non-null loader and fetches it again on the UI thread; unlike
    // requestLoaderToFetch, this does not check showAd.
    override fun resetLoadersPlacement() {
        placementLoaders?.let { list ->
            for(item in list){
                item.placementLoader?.reset()
                if(item.placementLoader == null){
                    continue
                }
                logger.verbose("Restarting loader for placement " + item.placementName)
                requestLoaderToFetchPlacement(item.placementLoader)
            }
        }
    }

    // The allowed transitions between these values are listed on the status field.
    internal enum class StandardStatus {
        ACTIVE, // listening for ads
        WAITING_TO_PRELOAD, // preloading will start on ad presentation start.
        PRELOADING, // preloading the next ad.
        CACHED, // preloading complete, waiting for ad presentation finish.
    }
}
