/*
 * Runs interstitial ads split across named placements, each with its own loader, plus a shared
 * "GLOBAL" placement that serves placements without an ad slot of their own. On construction it
 * builds a metrics buffer and a loader per placement on the UI thread, then starts every loader
 * fetching, optionally after a startup delay. Loaded ads are parked in the matching
 * placementNetworkAdModels slot. tryToShow picks the placement's ad or falls back to GLOBAL's,
 * hands it to the presenter, empties the slot and pauses that loader. Presenter callbacks report
 * events and, on close or error, reset and refetch the loader that supplied the ad. The
 * isGlobalTag field carries the GLOBAL choice from getNetWorkPlacement to removeNetworkPlacement,
 * so those two must run in that order.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial

import android.app.Activity

import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.AdLoaderPlacement
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader
import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.adloader.interceptor.InterceptableAdLoader
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.adloader.policy.SatisfactionPolicy
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.FullscreenAdTypeController
import com.lormeren.smartads.adtype.fullscreen.interstitial.presenter.InterstitialPresenter
import com.lormeren.smartads.adtype.fullscreen.interstitial.presenter.InterstitialPresenterListener
import com.lormeren.smartads.common.hasViewWithName
import com.lormeren.smartads.common.runDelayed
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.common.sendEvent
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.PlacementLoaderModel
import com.lormeren.smartads.entity.PlacementMetricModel
import com.lormeren.smartads.entity.PlacementModel
import com.lormeren.smartads.entity.PlacementNetworkAdModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.helper.ConnectionHelper
import com.lormeren.smartads.helper.ControllerHelper
import com.lormeren.smartads.helper.CustomEventHelper
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

import java.math.BigDecimal

/**
 * placementsModel decides which loaders are built. placementLoaders, placementNetworkAdModels and
 * placementMetricModels are caller-supplied lists that this class fills and clears in place,
 * matching entries to placements by placementName. When presenter is null, one is built from
 * activity, placements, displayProbabilities, eventsToEnable and cooldownInSec.
 */
class InterstitialAdController(
    activity: Activity,
    controllerListener: AdTypeControllerListener,
    private val eventDispatcher: EventDispatcher,
    val tags: List<String>?,
    val networks: List<String>?,
    placements: List<String>,
    displayProbabilities: List<Int>,
    eventsToEnable: Int,
    cooldownInSec: Int,
    val retryIntervalInSec: Int,
    val retryIntervalWithAdInSec: Int,
    val satisfactionPolicies: List<SatisfactionPolicy>,
    val networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null,
    val networkRequestTimeoutInSec: Int? = null,
    presenter: InterstitialPresenter? = null,
    loader: CrazyfallAdLoader? = null,
    logger: SmartAdsLogger? = null,
    startupDelay: Long? = 0,
    private val placementsModel: ArrayList<PlacementModel>? = null,
    private val placementLoaders: ArrayList<PlacementLoaderModel>? = null,
    private val placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null,
    private val placementMetricModels: ArrayList<PlacementMetricModel>? = null) :
    FullscreenAdTypeController(controllerListener),
    AdLoaderListener,
    InterstitialPresenterListener,
    AdLoaderPlacement {

    override fun onFailedToLoadAllTags() {
        // Do nothing, as there's nothing to do towards this case on interstitial events

    }

    /**
     * Passed to every network ad built in createNetWorkAd. All placements therefore report into
     * the single adRevenueUsd field, and the latest report wins.
     */
    inner class NetWorkAdRevenue: RevenueListener {
        override fun requestRevenueUsd(adRevenueUsd: Double?) {
            this@InterstitialAdController.onRevenueUsd(adRevenueUsd)
        }
    }

    /**
     * Both reset paths route through here so that fetch always runs on the UI thread. A null
     * loader makes this a no-op.
     */
    override fun requestLoaderToFetchPlacement(loader: AdLoader?) = runOnUIThread {
        loader?.fetch()
    }

    /**
     * Starts every placement loader. Loaders are only assigned in createLoadPlacement, so this
     * must run after it, as init does.
     */
    override fun requestLoaderToFetch() = runOnUIThread {
        placementLoaders?.forEach {placementLoaderModel ->
            placementLoaderModel.placementLoader?.fetch()
            logger.verbose("Starting loader for placement ${placementLoaderModel.placementName}")

        }


    }


    private val logger: SmartAdsLogger = logger ?: DefaultLogger(this::class.java.simpleName, AdTypeModel.INTERSTITIAL.logValue)

    override val adFormat: String  = AdTypeModel.INTERSTITIAL.eventValue

    /**
     * Holds the ad chosen by tryToShow between lookup and show. It is cleared right after
     * presenter.show and stays null after a miss.
     */
    var readyAd: NetworkAd? = null
        private set

    /**
     * When set, createNetWorkAd returns this same loader for every placement instead of building a
     * new one.
     */
    var loader: AdLoader? = null

    var adLoaderMetrics: AdLoaderMetricsBuffer? = null

    val presenter: InterstitialPresenter

    /**
     * Replaced on each createNetWorkAd call, so after createLoadPlacement it holds the list built
     * for the last placement in placementsModel.
     */
    private var networkAds: List<NetworkAd>? = null
    private var networkAdInterceptors: List<NetworkAdInterceptor>? = null
    private var adLoaderInterceptors: List<AdLoaderInterceptor>? = null
    private var isGlobalTag = false
    /**
     * Last revenue reported by any network ad. It is read when an impression event is sent in
     * onAdOpened.
     */
    private var adRevenueUsd: Double? = 0.0

    init {
        // Construction fails with IllegalArgumentException when both lists are null or empty.
        require(!networks.isNullOrEmpty() || !placementNetworkAdModels.isNullOrEmpty()) { "NetworkAd list must have at least one entry" }
        this@InterstitialAdController.logger.verbose("Initializing ${this::class.java.simpleName}")

        this@InterstitialAdController.logger.verbose("PlacementsModel : ${placementsModel?.size.toString()}")

        this.placements = placements
        this@InterstitialAdController.logger.verbose("$placements")

        this.presenter = presenter ?: InterstitialPresenter(activity,
            placements,
            displayProbabilities,
            eventsToEnable,
            cooldownInSec,
            this)

        // Loader creation and the first fetch are posted to the UI thread. An exception from any
        // placement is caught below and logged, which stops the remaining placements and skips the
        // fetch.
        runOnUIThread {
            try {

               createLoadPlacement()

                // A null or non-positive delay starts fetching at once. Otherwise the value is
                // multiplied by 1000 before reaching runDelayed, e.g. 5 becomes 5000, matching the
                // seconds shown in the log.
                if (startupDelay != null && startupDelay > 0) {
                    this@InterstitialAdController.logger.verbose("Aguardando ${startupDelay}s antes de iniciar" +
                            " ${this@InterstitialAdController::class.java.simpleName}")
                    runDelayed({ requestLoaderToFetch() }, startupDelay * 1000)
                } else {
                    this@InterstitialAdController.logger.verbose("Inicializando ${this@InterstitialAdController::class.java.simpleName} sem delay")
                    requestLoaderToFetch()
                }
            } catch (e: Exception) {
                this@InterstitialAdController.logger.error("${e.message}")
                e.printStackTrace()
            }
        }
    }

    fun tryToShow(placement: String): Boolean {
        logger.debug("Trying to show ad [placement = $placement]")
        // The count is bumped before the canShow check, so every call counts toward enabling,
        // including refused ones.
        presenter.incrementEventsToEnable()
        if (!presenter.canShow(placement)) {
            return false
        }

        // A placement with its own entry in placementNetworkAdModels looks up its own slot, which
        // itself falls back to GLOBAL when empty. Any other placement goes straight to GLOBAL.
        readyAd = if (isNetworkPlacement(placement) == true) {
            getNetWorkPlacement(placement)
        } else {
            logger.verbose("Placement $placement does not have a private tag list")
            getNetWorkPlacement("GLOBAL")
        }

        val ad = readyAd
        if (ad == null) {
            if (isNetworkPlacement(placement) == true) {
                logger.debug("Private tag list has no ads ready to be presented")
            } else {
                logger.debug("No ad ready to be presented! Impression missed!")
            }
            // The miss event carries no ad and uses the placement's metrics buffer, or GLOBAL's
            // when the placement has no entry of its own.
            sendEvent(
                    eventDispatcher,
                    logger,
                    "AdvertisingEvent_ImpressionMiss",
                    CustomEventHelper.buildImpressionMissParamMap(null,
                                                                    AdTypeModel.INTERSTITIAL,
                                                                    placement,
                                                                    ConnectionHelper.connectionStatus,
                                                                    getPlacementAdLoaderMetricsBuffer(placement)))
            return false
        }

        presenter.show(placement, ad)
        readyAd = null
        // Relies on isGlobalTag as left by the getNetWorkPlacement call above, which decides
        // whether the placement's slot or GLOBAL's is emptied and paused.
        removeNetworkPlacement(placement, isGlobalTag)
        return true
    }

    /**
     * The metrics buffer must exist before createNetWorkAd, which reads the network interceptors
     * with !!. A placement without its own ad entry borrows GLOBAL's interceptors. GLOBAL must
     * therefore appear earlier in placementsModel, or the !! throws into init's catch.
     */
    override fun createLoadPlacement() {
        placementsModel?.forEach {placementModel ->
            this@InterstitialAdController.logger.verbose("Creating loader for placement ${placementModel.placementName}")

            this.createMetricsBufferPlacement(placementModel.placementName!!)

            val tagsPlacement: List<String> = placementModel.tagsPlacement!!
            val netWorksPlacement: List<String> = placementModel.netWorksPlacement!!

            val loader = createNetWorkAd(tagsPlacement,
                    netWorksPlacement,
                    placementModel.placementName!!)

            // Every placementLoaders entry whose name matches exactly receives the new loader.
            // Names with no entry get a loader that is never stored or fetched.
            placementLoaders?.forEach { placement ->

                if(placement.placementName.equals(placementModel.placementName)){
                    placement.placementLoader = loader
                }

            }
        }

    }

    override fun createNetWorkAd(tags: List<String>, networks: List<String>, placementName: String?): AdLoader {

        this@InterstitialAdController.logger.verbose("---> Loader Policy Definitions Start ($placementName)")

        // Creates the network ads for this placement's tags and networks. They are wired to the
        // presenter and the revenue forwarder and tagged with placementName, which onAdLoaded
        // later uses to pick the slot.
        networkAds = ControllerHelper.createNetworkAds(AdTypeModel.INTERSTITIAL,
                networks,
                tags,
                this.getPlacementNetworkAdInterceptor(placementName!!)!!,
                presenter,
                placementName = placementName,
                revenueListener = NetWorkAdRevenue())

        // The inner loader reports back to this controller as its listener, and it is wrapped so
        // the placement's (or GLOBAL's) loader interceptors see its calls.
        return loader ?: InterceptableAdLoader(CrazyfallAdLoader(networkAds!!,
                retryIntervalInSec,
                retryIntervalWithAdInSec,
                AdTypeModel.INTERSTITIAL,
                satisfactionPolicies,
                this), getPlacementAdLoaderInterceptors(placementName))
    }

    override fun pausePlacementsLoader(){
        placementLoaders?.forEach {placement->
            placement.placementLoader?.pause()
        }
    }

    /**
     * Resumes every loader except the one named here, compared ignoring case. onAdClosed passes
     * the closing ad's placement, whose loader was just reset and refetched instead.
     */
    override fun resumePlacementsLoader(placement: String){
        placementLoaders?.forEach {placementLoaderModel->
           if(!placementLoaderModel.placementName.equals(placement, true)){
               placementLoaderModel.placementLoader?.resume()
           }
        }
    }

    override fun resumePlacementsLoader(){
        placementLoaders?.forEach {placement->
            placement.placementLoader?.resume()
        }
    }

    override fun destroyPlacementsLoaders(){
        placementLoaders?.forEach {placementLoaderModel ->
            placementLoaderModel.placementLoader?.destroy()
            logger.verbose("Destroy loader for placement ${placementLoaderModel.placementName}")
        }

    }

    /**
     * pause, resume and destroy post their work to the UI thread, the same thread the loaders are
     * started on.
     */
    override fun pause() = runOnUIThread {
       pausePlacementsLoader()
    }

    override fun resume() = runOnUIThread {
       resumePlacementsLoader()
    }

    /**
     * Order of teardown: loaders first, then the presenter, then each placement's interceptors,
     * then the network ads held in networkAds.
     */
    override fun destroy() = runOnUIThread {
        logger.verbose("Destroying Interstitial structure (controller, presenter and loader)")

        destroyPlacementsLoaders()
        presenter.destroy()
        destroyPlacementMetrics()
        networkAds?.forEach { it.selfDestroy() }
    }


    override fun setActivity(activity: Activity) {
        // Waits 2000 ms before checking, and the check itself bails out if another activity has
        // become current by then.
        runDelayed({ checkControllerConsistency(activity) }, 2000)
    }

    private var dismissProtectionIsPresenting = false

    /**
     * This method ensures that the controller doesn't fire events that we can't guarantee that are correct.
     * If our app was re-opened, but our controller still thinks he's presenting
     * (but it is, in fact, not presenting anymore) then we should fire onNetworkAdClosed
     */
    private fun checkControllerConsistency(activity: Activity) {
        // A check made for an activity that is no longer the current one tells nothing.
        if (activity != AdTypeManager.instance?.activity) return
        // Seeing a network activity while presenting sets the flag. A later check that finds a
        // view named "ad_container" in the current activity then closes the ad through the
        // presenter. The flag is cleared again in onAdClosed and onAdPresentationError.
        if (presenter.isPresenting()) {
            val localClassName = activity.localClassName
            if (NetworkModel.isNetworkActivity(localClassName)) {
                dismissProtectionIsPresenting = true
            }

            if (dismissProtectionIsPresenting && activity.hasViewWithName("ad_container")) {
                presenter.presentedAd?.let {
                    logger.verbose("App foreground identified! Firing 'onNetworkAdClosed' event")
                    presenter.onNetworkAdClosed(it)
                }
            }
        }
    }

    /**
     * Only stores the ad. It is shown later when tryToShow asks for this placement or for GLOBAL.
     */
    override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        logger.verbose("Placement ${networkAd.placementName} loaded an ad!")
        setNetWorkAdPlacement(networkAd)
    }

    override fun onAdLeaveApplication(networkAd: NetworkAd, placement: String) = sendEvent(
                                                                                eventDispatcher,
                                                                                logger,
                                                                                "AdvertisingEvent_Click",
                                                                               CustomEventHelper.buildClickParamMap(AdTypeModel.INTERSTITIAL, placement, networkAd))

    /**
     * adRevenueUsd goes through BigDecimal(toString()) so it is written without exponent notation.
     * For example, 1.5E-4 becomes "0.00015". A null revenue leaves the parameter null.
     */
    override fun onAdOpened(networkAd: NetworkAd, placement: String) {
        controllerListener.onFullscreenAdPresentationStart(this, placement)
        sendEvent(
                eventDispatcher,
                logger,
                "AdvertisingEvent_Impression",
                CustomEventHelper.buildImpressionParamMap(AdTypeModel.INTERSTITIAL,
                        placement,
                        networkAd,
                        getPlacementAdLoaderMetricsBuffer(networkAd.placementName!!),
                        adRevenueUsd?.let { BigDecimal(it.toString()).toPlainString() }))
    }

    override fun onAdPresentationError(networkAd: NetworkAd?, placement: String, error: NetworkAdPresentationError) {

        logger.error("Error presenting ad: ${error.msg}; ${error.type}")

        // With a null networkAd the name lookup receives the string "null", which usually matches
        // no entry and so falls back to GLOBAL's buffer.
        sendEvent(
                    eventDispatcher,
                    logger,
                    "AdvertisingEvent_ImpressionMiss",
                    CustomEventHelper.buildImpressionMissParamMap(networkAd,
                                                                    AdTypeModel.INTERSTITIAL,
                                                                    placement,
                                                                    ConnectionHelper.connectionStatus,
                                                                    getPlacementAdLoaderMetricsBuffer(networkAd?.placementName.toString()),
                                                                    error.type.eventReasonToMiss))

        controllerListener.onFullscreenAdPresentationError(this, placement)

        // Clears the pending close detection, since no ad is on screen after a presentation error.
        dismissProtectionIsPresenting = false

        // isGlobalTag is already reset once the ad was handed over, so the ad names its loader.
        resetLoaderPlacement(placement, isGlobalTag || networkAd?.placementName.equals("GLOBAL", true))
    }

    override fun onAdClosed(networkAd: NetworkAd, placement: String) {
        logger.verbose("Ad closed")
        controllerListener.onFullscreenAdClosed(this, placement)
        dismissProtectionIsPresenting = false
        // The ad's own placementName decides which loader restarts. An ad served from GLOBAL
        // restarts the GLOBAL loader, even when it was shown for another placement.
        if(networkAd.placementName.equals("GLOBAL",true)){
            resetLoaderPlacement(placement, isGlobalTag = true)
        }else{
            resetLoaderPlacement(placement, isGlobalTag = false)
        }
        resumePlacementsLoader(networkAd.placementName.toString())

    }

    /**
     * Example: for placement "menu" that has its own ad entry, with isGlobalTag false, "menu"'s
     * loader is reset. In every other case GLOBAL's loader is reset. The loader is then refetched,
     * and a missing loader makes both calls no-ops.
     */
    private fun resetLoaderPlacement(placement: String, isGlobalTag: Boolean){
        var placementLoader: AdLoader? = null

        placementLoader = if(isNetworkPlacement(placement) == true && !isGlobalTag) getLoaderPlacement(placement) else getLoaderPlacement("GLOBAL")

        placementLoader?.reset()
        requestLoaderToFetchPlacement(placementLoader)
    }

    /**
     * Resets each loader and queues a fetch for each one that is not null.
     */
    override fun resetLoadersPlacement(){
        placementLoaders?.forEach {placementLoaderModel ->
            placementLoaderModel.placementLoader?.reset()
            placementLoaderModel.placementLoader?.let {placement->
                logger.verbose("Restarting loader for placement ${placementLoaderModel.placementName}")
                requestLoaderToFetchPlacement(placement)
            }
        }
    }

    /**
     * Matches the name exactly, with case counting, unlike the slot lookups.
     */
    override fun pauseLoader(placement: String){
        placementLoaders?.forEach {placementLoaderModel ->
            if(placementLoaderModel.placementName.equals(placement)){
                placementLoaderModel.placementLoader?.pause()
                logger.verbose("Pause loader for placement ${placementLoaderModel.placementName}")
            }
        }
    }

    /**
     * True only when some placementNetworkAdModels entry has this name, ignoring case. "GLOBAL"
     * itself counts whenever a GLOBAL entry exists, which lets the getters below return GLOBAL's
     * own data.
     */
    override fun isNetworkPlacement(placement: String): Boolean? {

        logger.verbose("Placement $placement has private tag list")

            placementNetworkAdModels?.forEach {
                if (placement.equals(it.placementName, true)) {
                   return true
                }
            }

        return false
    }

    override fun getNetWorkPlacement(placement: String): NetworkAd? {

        if(placement.equals("GLOBAL", true))this@InterstitialAdController.logger.verbose("Checking global tag list")
        // Set anew on every lookup so a GLOBAL choice from an earlier call cannot carry over.
        isGlobalTag = placement.equals("GLOBAL", true)

        // A placement's own entry is used only when it holds an ad. Otherwise the first GLOBAL
        // entry is returned even if its ad is null. isGlobalTag is set whenever the ad is GLOBAL's.
        placementNetworkAdModels?.forEach {
            // An empty own slot does not count, so the search falls through to GLOBAL below.
            if (placement.equals(it.placementName, true))if(it.networkAd != null)return it.networkAd
        }

        placementNetworkAdModels?.forEach {
            if ("GLOBAL".equals(it.placementName, true)) {
                isGlobalTag = true
                this@InterstitialAdController.logger.verbose("Ad Global used  $placement")
                return it.networkAd
            }
        }
        // Reached when no entry is named GLOBAL, or when placementNetworkAdModels is null.
        return null
    }

    /**
     * Exact, case-sensitive name match. Returns null when nothing matches or placementLoaders is
     * null.
     */
    override fun getLoaderPlacement(placement: String?): AdLoader? {
        placementLoaders?.forEach {
            if(placement.equals(it.placementName)) return it.placementLoader
        }
        return null
    }

    /**
     * Empties the slot that supplied the shown ad and pauses its loader until onAdClosed or
     * onAdPresentationError resets and refetches it. In the GLOBAL branch, the pause only happens
     * when placementNetworkAdModels is not null.
     */
    override fun removeNetworkPlacement(placement: String, isGlobalTag: Boolean) {

        if(!isGlobalTag){
            placementNetworkAdModels?.forEach {
                if(it.placementName.equals(placement, true)) it.networkAd = null
            }

            pauseLoader(placement)
        }else{
            placementNetworkAdModels?.let { models ->
                models.forEach {
                    if(it.placementName.equals("GLOBAL", true)) it.networkAd = null
                }
                pauseLoader("GLOBAL")
            }


        }
        // Cleared so a later close or error does not read this show's GLOBAL choice.
        this.isGlobalTag = false
    }

    override fun removeNetworkPlacements() {
        placementNetworkAdModels?.forEach {
            it.networkAd = null
        }
    }

    /**
     * Every entry whose name matches, ignoring case, takes the ad and replaces whatever it held.
     * An ad whose placementName matches no entry is not kept.
     */
    override fun setNetWorkAdPlacement(networkAd: NetworkAd){
        placementNetworkAdModels?.forEach {
            if(it.placementName.equals(networkAd.placementName, true))it.networkAd = networkAd
        }
    }

    /**
     * The buffer is sized by the total tag count of matching placementsModel entries. For example,
     * a placement with tags [a, b, c] gets AdLoaderMetricsBuffer(3). The same buffer serves as
     * loader interceptor, as network ad interceptor and as the stored metrics.
     */
    override fun createMetricsBufferPlacement(placement: String) {

        var callCount = 0

        placementsModel?.forEach {
            if(it.placementName.equals(placement, true)) it.tagsPlacement?.let { callCount += it.size }
        }

        val buffer = AdLoaderMetricsBuffer(callCount)
        val interceptors = listOf(buffer)
        val networkInterceptors = ControllerHelper.buildNetworkAdInterceptorList(AdTypeModel.INTERSTITIAL,
            networkRequestCounterConfigs,
            networkRequestTimeoutInSec, listOf(buffer))

        placementMetricModels?.forEach {
            if(it.placementName.equals(placement, true)){
                it.adLoaderInterceptors = interceptors
                it.adLoaderMetrics = buffer
                it.networkAdInterceptors = networkInterceptors
            }
        }

    }

    /**
     * A placement without its own ad entry gets GLOBAL's interceptors. Null is returned when no
     * metric entry matches.
     */
    override fun getPlacementNetworkAdInterceptor(placement: String): List<NetworkAdInterceptor>? {

        if(isNetworkPlacement(placement) == true){
            placementMetricModels?.forEach {
                if(it.placementName.equals(placement, true)){
                    return it.networkAdInterceptors
                }
            }
        }else{
            placementMetricModels?.forEach {
                if(it.placementName.equals("GLOBAL", true)){
                    return it.networkAdInterceptors
                }
            }
        }
        return null
    }

    /**
     * Returns an empty list when no metric entry matches. A matching entry must already hold its
     * interceptors, which createMetricsBufferPlacement sets.
     */
    override fun getPlacementAdLoaderInterceptors(placement: String): List<AdLoaderInterceptor> {

        if(isNetworkPlacement(placement) == true){
            placementMetricModels?.forEach {
                if(it.placementName.equals(placement, true)){
                    return it.adLoaderInterceptors!!
                }
            }
        }else{
            placementMetricModels?.forEach {
                if(it.placementName.equals("GLOBAL", true)){
                    return it.adLoaderInterceptors!!
                }
            }
        }
        return emptyList()
    }

    /**
     * Uses the same placement-or-GLOBAL choice as the interceptor getters, so impression and miss
     * events share the buffer the loader writes to.
     */
    override fun getPlacementAdLoaderMetricsBuffer(placement: String): AdLoaderMetricsBuffer? {

        if(isNetworkPlacement(placement) == true){
            placementMetricModels?.forEach {
                if(it.placementName.equals(placement, true)){
                    return it.adLoaderMetrics
                }
            }
        }else{
            placementMetricModels?.forEach {
                if(it.placementName.equals("GLOBAL", true)){
                    return it.adLoaderMetrics
                }
            }
        }

        return null
    }

    private fun onRevenueUsd(adRevenueUsd: Double?){
        this.adRevenueUsd = adRevenueUsd
    }

    /**
     * Destroys both interceptor lists of every placement. Each placement's buffer appears in both
     * lists.
     */
    override fun destroyPlacementMetrics() {
        placementMetricModels?.forEach {placementMetricModel ->
            placementMetricModel.networkAdInterceptors?.forEach {
                it.selfDestroy()
            }
            placementMetricModel.adLoaderInterceptors?.forEach {
                it.selfDestroy()
            }
        }

    }

}
