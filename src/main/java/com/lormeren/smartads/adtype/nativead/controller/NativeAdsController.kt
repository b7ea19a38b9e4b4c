/*
 * Runs native ads for a set of named placements, each with its own loader, metrics buffer and ad
 * slot, plus a shared "GLOBAL" slot used as a fallback. At construction, each placement first gets
 * a metrics buffer and interceptors, then a loader wrapped with those interceptors, and every
 * loader then starts fetching, optionally after a startup delay. A loaded ad is stored in the slot
 * whose name matches its placement. tryToShow takes an ad from the placement's own slot or the
 * GLOBAL slot, clears that slot, pauses every loader and hands the ad to the presenter. Presenter
 * callbacks for open, close and error record what is on screen, emit analytics events, and reset
 * and refetch the loaders.
 */
package com.lormeren.smartads.adtype.nativead.controller

import android.app.Activity
import androidx.annotation.UiThread
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.utils.runOnUIThread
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
import com.lormeren.smartads.adtype.nativead.model.PresentedAd
import com.lormeren.smartads.adtype.nativead.network.AppLovinNativeAdNetworkAd
import com.lormeren.smartads.adtype.nativead.presenter.NativeAdPresenter
import com.lormeren.smartads.adtype.nativead.presenter.NativeAdPresenterListener
import com.lormeren.smartads.common.hasViewWithName
import com.lormeren.smartads.common.runDelayed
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
import com.lormeren.smartads.networkAd.interceptor.InterceptableNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor

/**
 * Controller for one ad format. The three placement lists passed in are searched by name on every
 * lookup, and the controller writes the loaders, interceptors and ads into their entries, so it
 * shares and changes the caller's list objects.
 */
class NativeAdsController(activity: Activity, controllerListener: AdTypeControllerListener, private val eventDispatcher: EventDispatcher, val tags: List<String>, val networks: List<String>, placements: List<String>, displayProbabilities: List<Int>, eventsToEnable: Int, cooldownInSec: Int, val retryIntervalInSec: Int, val retryIntervalWithAdInSec: Int, val satisfactionPolicies: List<SatisfactionPolicy>, val networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null, val networkRequestTimeoutInSec: Int? = null, presenter: NativeAdPresenter? = null, logger: SmartAdsLogger? = null, startupDelay: Long? = 0, private val placementsModel: ArrayList<PlacementModel>? = null, private val placementLoaders: ArrayList<PlacementLoaderModel>? = null, private val placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null, private val placementMetricModels: ArrayList<PlacementMetricModel>? = null)
    : FullscreenAdTypeController(controllerListener), AdLoaderListener, NativeAdPresenterListener, AdLoaderPlacement {

    private val logger: SmartAdsLogger
    override val adFormat: String = AdTypeModel.NATIVE_AD.eventValue
    var loader: AdLoader? = null
    val presenter: NativeAdPresenter
    private var dismissProtectionIsPresenting = false
    /**
     * Replaced on every createNetWorkAd call, so after construction it holds only the ads built
     * for the last placement; destroy self-destroys only this list.
     */
    private var networkAds: List<NetworkAd>? = null
    /**
     * Holds the ad chosen by the latest tryToShow until it is handed to the presenter, at which
     * point it is set back to null.
     */
    var readyAd: NetworkAd? = null
        private set
    private val nativead = "nativead"
    /**
     * Set by getNetWorkPlacement to record whether the returned ad came from the GLOBAL slot, then
     * read by tryToShow to decide which slot to clear.
     */
    private var isGlobalTag = true

    /**
     * Set only in onAdLeaveApplication, and nothing in this class sets it back to false, so after
     * a click setActivity no longer revalidates the native view.
     */
    private var isClickNativeAlterView = false
    private var isShowAd = false

    /**
     * Ads the presenter reported as opened, keyed by placement; it is emptied as a whole on any
     * close or presentation error.
     */
    private var presentedAds = arrayListOf<PresentedAd>()

    /**
     * The placement, trigger and format of the ad currently on screen, kept so setActivity can ask
     * the presenter to revalidate that view in a new activity.
     */
    private var placementVisible = ""
    private var triggerVisible = ""
    private var nativeAdFormatVisible = ""

    /**
     * Last value reported through NetWorkAdRevenue; every placement shares it, and it is attached
     * to the next impression event.
     */
    private var adRevenueUsd: Double? = 0.0

    init {
        this.logger = logger ?: DefaultLogger(javaClass.simpleName, AdTypeModel.NATIVE_AD.logValue)

        // Rejects an empty list before any presenter or loader is created.
        if (networks.isEmpty()) {
            throw IllegalArgumentException("NetworkAd list must have at least one entry")
        }

        this.logger.verbose("Initializing ${javaClass.simpleName}")
        this.placements = placements
        this.logger.verbose(placements.toString())

        // The presenter is created before createLoadPlacement because createNetWorkAd passes it to
        // each network ad.
        this.presenter = presenter ?: NativeAdPresenter(activity, placements, displayProbabilities, eventsToEnable, cooldownInSec, this)
        createLoadPlacement()

        // The delay is given in seconds and multiplied by 1000 for runDelayed, so 3 becomes 3000;
        // the delayed fetch is skipped if no AdTypeManager instance exists by then.
        if (startupDelay != null && startupDelay > 0) {
            this.logger.verbose("Aguardando ${startupDelay}s antes de iniciar ${javaClass.simpleName}")
            runDelayed({
                AdTypeManager.instance?.let {
                    this.logger.verbose("Delay de ${startupDelay}s atigindo, inicializando ${javaClass.simpleName}")
                    requestLoaderToFetch()
                }
            }, startupDelay * 1000)
        } else {
            this.logger.verbose("Inicializando ${javaClass.simpleName} sem delay")
            requestLoaderToFetch()
        }
    }

    /**
     * Returns true only when an ad was handed to the presenter. The "show" entry is read through
     * toString, so 1 and "1" both count, while a missing entry becomes "null" and matches neither
     * 0 nor 1.
     */
    fun tryToShow(placement: String, triggerName: String, data: Map<String, Any>, placementMap: Map<String, Any?>): Boolean {
        presenter.incrementEventsToEnable()

        val ad = checkIfAdIsPresent(placement)

        // With "show" equal to 0, an ad already on screen for this placement is hidden and nothing
        // new is shown. With "show" equal to 1 and an ad already on screen, the call returns false
        // so the placement is not shown twice.
        placementMap?.let {
            if (it["show"].toString().toIntOrNull() == 0){
                ad?.let {
                    presenter.hiddenNativeAd(it, placement, triggerName, placementMap)
                } ?: run {
                    logger.verbose("Native  not show, view display $placement ,triggerName: $triggerName ")
                }
                return false
            }else if (ad != null && placementMap["show"].toString().toIntOrNull() == 1){
                logger.verbose("Native show, view display $placement ,triggerName: $triggerName ")
                return false
            }
        }

        if (!presenter.canShow(placement)) {
            return false
        }

        // getNetWorkPlacement already falls back to the GLOBAL slot when the placement's own slot
        // is empty. For example, "home" with an empty slot and GLOBAL holding ad X returns X and
        // sets isGlobalTag to true.
        readyAd = if (isNetworkPlacement(placement) == true) {
            getNetWorkPlacement(placement)
        } else {
            logger.verbose("Placement $placement does not have a private tag list")
            getNetWorkPlacement("GLOBAL")
        }

        readyAd?.let { nativeAd ->
            logger.debug("Trying to show ad [placement = $placement]")
            logger.debug("Trying [triggerName = $triggerName]")

            // A ready ad is presented only when "show" is 1; otherwise the method falls through to
            // return false and leaves readyAd assigned.
            if (placementMap?.get("show").toString().toIntOrNull() == 1) {
                if (nativeAd == null && placementMap?.get("show").toString().toInt() == 1) {
                    logger.debug("No ad ready to be presented! Impression missed!")
                    sendEvent(eventDispatcher, logger, "AdvertisingEvent_ImpressionMiss", CustomEventHelper.buildImpressionMissParamMap(adType = AdTypeModel.NATIVE_AD, placement = placement, connectionStatus = ConnectionHelper.connectionStatus, adLoaderMetricsBuffer = getPlacementAdLoaderMetricsBuffer(placement)))
                    onWillPresentAd(placement, triggerName, placementMap?.get("size").toString())
                    return false
                }

                val isPresenting = checkIfAdIsPresent(placement)
                if (isPresenting != null) {
                    logger.verbose("exist associating placement $placement with tag ${readyAd?.definedTag} ,triggerName: $triggerName")
                    return false
                }

                // The slot is cleared and all loaders are paused before the presenter shows the
                // ad; loaders resume in onAdClosed or onAdPresentationError.
                onWillPresentAd(placement, triggerName, placementMap?.get("size").toString())
                // isGlobalTag tells whether the ad came from the GLOBAL slot or the placement's own.
                removeNetworkPlacement(placement, isGlobalTag)
                pausePlacementsLoader()
                val networkAd = readyAd
                readyAd = null
                presenter.show(triggerName, placement, placementMap, networkAd, data)
                return true
            }
        } ?: run {
            if (isNetworkPlacement(placement) == true) {
                logger.debug("Private tag list has no ads ready to be presented")
            } else {
                logger.debug("No ad ready to be presented! Impression missed!")
            }
            sendEvent(eventDispatcher, logger, "AdvertisingEvent_ImpressionMiss", CustomEventHelper.buildImpressionMissParamMap(adType = AdTypeModel.NATIVE_AD, placement = placement, connectionStatus = ConnectionHelper.connectionStatus, adLoaderMetricsBuffer = getPlacementAdLoaderMetricsBuffer(placement)))
            onWillPresentAd(placement, triggerName, placementMap?.get("size").toString())

        }

        return false
    }


    /**
     * Loader calls are posted to the UI thread, so a pause or resume from another thread takes
     * effect later.
     */
    override fun pause() {
        runOnUIThread {
            pausePlacementsLoader()
        }
    }

    override fun resume() {
        runOnUIThread {
            // The no-argument overload resumes nothing while the presenter reports an ad is
            // presenting.
            resumePlacementsLoader()
        }
    }

    override fun destroy() {
        runOnUIThread {
            logger.verbose("Destroying NativeAd structure (controller, presenter and loader)")
            destroyPlacementsLoaders()
            presenter.destroy()

            // With a live AdTypeManager the ready ad is only reset; without one it is destroyed.
            if (AdTypeManager.instance != null) {
                readyAd?.reset()
            } else {
                readyAd?.selfDestroy()
            }
            readyAd = null
            destroyPlacementMetrics()
            networkAds?.forEach {
                it.selfDestroy()
            }
        }
    }

    /**
     * Swaps the presenter's activity when the new activity has the native container, then asks the
     * presenter to revalidate the visible ad only if no click happened, no ad view is flagged as
     * shown, and the manager's pause flag is false.
     */
    override fun setActivity(activity: Activity) {
        checkControllerConsistency(activity)
        if (!isClickNativeAlterView && (activity.hasViewWithName("ad_nativead_container") || activity.hasViewWithName("ad_container")) && !isShowAd && !AdTypeManager.isControllerNativePause) {
            validationRemoveNativeUpdateView()
        }
    }

    private fun validationRemoveNativeUpdateView() {
        presenter?.validationAlterActivityVisibilityNative(placementVisible, triggerVisible, nativeAdFormatVisible)
    }

    private fun checkControllerConsistency(activity: Activity) {
        if (activity.hasViewWithName("ad_nativead_container")) {
            presenter.activity = activity
            if (!AdTypeManager.isControllerNativePause) {
                // This flag is shared through AdTypeManager, so other code that reads it sees the
                // change.
                AdTypeManager.isControllerNativePause = true
            }
        }
    }

    override fun onFailedToLoadAllTags() {
    }

    /**
     * Stores the ad in every slot whose name matches the ad's placement, ignoring case, and then
     * emits an availability event with isAdReady true.
     */
    override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        logger.verbose("Placement ${networkAd.placementName} loaded an ad!")
        setNetWorkAdPlacement(networkAd)
        logger.verbose("AdLoaded: ${networkAd.definedTag}")
        this.sendHasNativeAdAvailableReady(true)
    }

    private fun sendHasNativeAdAvailableReady(isReady: Boolean){
        val paramsMap = hashMapOf("isAdReady" to isReady)
        sendEvent(eventDispatcher, logger, "SmartAdsEvent_NativeAdAvailability", paramsMap)
    }

    override fun requestLoaderToFetchPlacement(loader: AdLoader?) {
        loader?.let {
            it.fetch()
        }
    }

    override fun requestLoaderToFetch() {
        runOnUIThread {
            // Loaders missing from an entry are skipped; each one present is told to fetch.
            placementLoaders?.forEach { placementLoaderModel ->
                placementLoaderModel.placementLoader?.fetch()
                logger.verbose("Starting loader for placement ${placementLoaderModel.placementName}")
            }
        }
    }

    /**
     * For each placement, the metrics buffer must be created first, because createNetWorkAd reads
     * that placement's interceptors from placementMetricModels. The non-null assertions throw if a
     * model lacks its name, tags or networks.
     */
    override fun createLoadPlacement() {
        placementsModel?.forEach { placementModel ->
            logger.verbose("Creating loader for placement ${placementModel.placementName}")
            createMetricsBufferPlacement(placementModel.placementName!!)
            val adloader = createNetWorkAd(placementModel.tagsPlacement!!, placementModel.netWorksPlacement!!, placementModel.placementName!!)
            placementLoaders?.forEach {
                // This match is case-sensitive, unlike the slot and metrics lookups, so a loader
                // entry must spell the placement exactly as its model does.
                if (it.placementName.equals(placementModel.placementName)) {
                    it.placementLoader = adloader
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------LOAD/RESUME/PAUSE/Destroy
    //----------------------------------------------------------------------------------- CREATE LOADTR PLACEMENT
    override fun createNetWorkAd(tags: List<String>, networks: List<String>, placementName: String?): AdLoader {
        logger.verbose("---> Loader Policy Definitions Start ($placementName)")
        // Takes the placement's own network-ad interceptors, or GLOBAL's when the placement has no
        // private slot; the assertion below throws if neither exists.
        val placementNetworkAdInterceptor = getPlacementNetworkAdInterceptor(placementName.toString())
        networkAds = ControllerHelper.createNetworkAds(AdTypeModel.NATIVE_AD, networks!!, tags!!, placementNetworkAdInterceptor!!, presenter, placementName = placementName, revenueListener = NetWorkAdRevenue())

        // When the public loader field is set, that one loader is returned for every placement;
        // otherwise each call builds a new loader over the freshly created ads, wrapped with the
        // placement's loader interceptors.
        var adLoader = loader
        if (adLoader == null) {
            val baseAdLoader: AdLoader = CrazyfallAdLoader(networkAds!!, retryIntervalInSec, retryIntervalWithAdInSec, AdTypeModel.NATIVE_AD, satisfactionPolicies, this)
            adLoader = InterceptableAdLoader(
                baseAdLoader,
                getPlacementAdLoaderInterceptors(placementName.toString())
            )
        }
        return adLoader
    }

    override fun pausePlacementsLoader() {
        placementLoaders?.forEach {
            it.placementLoader?.pause()
        }
    }

    /**
     * Resumes every loader except the named one, comparing names without case.
     */
    override fun resumePlacementsLoader(placement: String) {
        placementLoaders?.forEach {
            if (!it.placementName.equals(placement, true)) {
                it.placementLoader?.resume()
            }
        }
    }

    override fun resumePlacementsLoader() {
        if (!presenter.isPresenting()) {
            placementLoaders?.forEach {
                it.placementLoader?.resume()
            }
        }
    }

    override fun destroyPlacementsLoaders() {
        placementLoaders?.forEach { placementLoaderModel ->
            placementLoaderModel.placementLoader?.destroy()
            logger.verbose("Destroy loader for placement ${placementLoaderModel.placementName}")
        }
    }

    /**
     * Case-sensitive match, so "Home" does not pause the loader of "home".
     */
    override fun pauseLoader(placement: String) {
        placementLoaders?.forEach {
            if (it.placementName.equals(placement)) {
                it.placementLoader?.pause()
                logger.verbose("Pause loader for placement ${it.placementName}")
            }
        }
    }

    //-----------------------------------------------------------------------------------LOAD/RESUME/PAUSE/Destroy
    //----------------------------------------------------------------------------------- CALLBACKS GETTER AND SETTER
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
        if (placement.equals("GLOBAL", true)) {
            logger.verbose("Checking global tag list")
        }
        isGlobalTag = placement.equals("GLOBAL", true)
        // The first loop accepts the placement's own slot only when it holds an ad. The second
        // loop returns the first GLOBAL slot even when its ad is null.
        placementNetworkAdModels?.forEach {
            if (placement.equals(it.placementName, true)) {
                if (it.networkAd != null) {
                    return it.networkAd
                }
            }
        }
        placementNetworkAdModels?.forEach {
            if ("GLOBAL".equals(it.placementName, true)) {
                isGlobalTag = true
                logger.verbose("Ad Global used  " + placement)
                return it.networkAd
            }
        }
        return null
    }

    override fun getLoaderPlacement(placement: String?): AdLoader? {
        placementLoaders?.forEach {
            if (placement.equals(it.placementName)) {
                return it.placementLoader
            }
        }
        return null
    }

    /**
     * Clears the placement's own slot or the GLOBAL slot, as chosen by the caller, then clears the
     * field of the same name so the next lookup starts fresh.
     */
    override fun removeNetworkPlacement(placement: String, isGlobalTag: Boolean) {
        if (!isGlobalTag) {
            placementNetworkAdModels?.forEach {
                if (it.placementName.equals(placement, true)) {
                    it.networkAd = null
                }
            }
        } else {
            placementNetworkAdModels?.forEach {
                if (it.placementName.equals("GLOBAL", true)) {
                    it.networkAd = null
                }
            }
        }
        this.isGlobalTag = false
    }

    override fun removeNetworkPlacements() {
        placementNetworkAdModels?.forEach {
            it.networkAd = null
        }
    }

    override fun setNetWorkAdPlacement(networkAd: NetworkAd) {
        placementNetworkAdModels?.forEach {
            if (it.placementName.equals(networkAd.placementName, true)) {
                it.networkAd = networkAd
            }
        }
    }

    //---------------------------------------------------------------- BUFFER INTERCEPTOR
    override fun createMetricsBufferPlacement(placement: String) {
        // Sums the tag counts of every model with this name, so one model with two tags sizes the
        // buffer at 2.
        var networkAdsCount = 0
        placementsModel?.forEach {
            if (it.placementName.equals(placement, true) && it.tagsPlacement != null) {
                networkAdsCount += it.tagsPlacement!!.size
            }
        }
        // The same buffer instance goes into both the loader interceptor list and the network-ad
        // interceptor list, so loader and per-network events feed one set of metrics.
        val adLoaderMetricsBuffer = AdLoaderMetricsBuffer(networkAdsCount)
        val adLoaderInterceptors: List<AdLoaderInterceptor> = listOf(adLoaderMetricsBuffer)
        val networkAdInterceptors = ControllerHelper.buildNetworkAdInterceptorList(AdTypeModel.NATIVE_AD, networkRequestCounterConfigs, networkRequestTimeoutInSec, listOf(adLoaderMetricsBuffer))

        placementMetricModels?.forEach {
            if (it.placementName.equals(placement, true)) {
                it.adLoaderInterceptors = adLoaderInterceptors
                it.adLoaderMetrics = adLoaderMetricsBuffer
                it.networkAdInterceptors = networkAdInterceptors
            }
        }
    }

    /**
     * This and the next two getters use the same rule: a placement with its own slot uses its own
     * metrics entry, and any other placement uses GLOBAL's.
     */
    override fun getPlacementNetworkAdInterceptor(placement: String): List<NetworkAdInterceptor>? {
        if (isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (it.placementName.equals(placement, true)) {
                    return it.networkAdInterceptors
                }
            }
        } else {
            placementMetricModels?.forEach {
                if (it.placementName.equals("GLOBAL", true)) {
                    return it.networkAdInterceptors
                }
            }
        }
        return null
    }

    override fun getPlacementAdLoaderInterceptors(placement: String): List<AdLoaderInterceptor> {
        if (isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (it.placementName.equals(placement, true)) {
                    // The assertion throws if the matched entry never received interceptors from
                    // createMetricsBufferPlacement.
                    return it.adLoaderInterceptors!!
                }
            }
        } else {
            placementMetricModels?.forEach {
                if (it.placementName.equals("GLOBAL", true)) {
                    return it.adLoaderInterceptors!!
                }
            }
        }
        return emptyList()
    }

    override fun getPlacementAdLoaderMetricsBuffer(placement: String): AdLoaderMetricsBuffer? {
        if (isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (it.placementName.equals(placement, true)) {
                    return it.adLoaderMetrics
                }
            }
        } else {
            placementMetricModels?.forEach {
                if (it.placementName.equals("GLOBAL", true)) {
                    return it.adLoaderMetrics
                }
            }
        }
        return null
    }

    override fun destroyPlacementMetrics() {
        placementMetricModels?.forEach { placementMetricModel ->
            placementMetricModel.networkAdInterceptors?.forEach {
                it.selfDestroy()
            }
            placementMetricModel.adLoaderInterceptors?.forEach {
                it.selfDestroy()
            }
        }
    }

    /**
     * Resets and refetches every loader that exists, in list order.
     */
    override fun resetLoadersPlacement() {
        placementLoaders?.forEach { placementLoaderModel ->
            placementLoaderModel.placementLoader?.reset()
            placementLoaderModel.placementLoader?.let {
                logger.verbose("Restarting loader for placement ${placementLoaderModel.placementName}")
                requestLoaderToFetchPlacement(it)
            }
        }
    }

    //-----------------------------------------------------------------------------------NETWORK CALLBACKS
    override fun onAdLeaveApplication(networkAd: NetworkAd, placement: String) {
        sendEvent(eventDispatcher, logger, "AdvertisingEvent_Click", CustomEventHelper.buildClickParamMap(AdTypeModel.NATIVE_AD, placement, networkAd))
        // Marks that a click happened, which blocks the revalidation done in setActivity.
        isClickNativeAlterView = true
    }

    override fun onAdOpened(networkAd: NetworkAd, placement: String, trigger: String, nativeAdFormat: String) {
        controllerListener.onFullscreenAdPresentationStart(this, placement)
        addPresentedAdVisible(PresentedAd(placement, networkAd))
        // Revenue goes through BigDecimal and toPlainString, so 0.0012 is sent as "0.0012" rather
        // than "1.2E-3"; a null revenue sends null.
        sendEvent(eventDispatcher, logger, "AdvertisingEvent_Impression", CustomEventHelper.buildImpressionParamMap(AdTypeModel.NATIVE_AD, placement, networkAd, getPlacementAdLoaderMetricsBuffer(networkAd.placementName.toString()), adRevenueUsd?.toBigDecimal()?.toPlainString()))

        placementVisible = placement
        triggerVisible = trigger
        nativeAdFormatVisible = nativeAdFormat

        sendHasNativeAdAvailableReady(false)
    }

    override fun onAdPresentationError(networkAd: NetworkAd, placement: String, error: NetworkAdPresentationError, impressions: Int) {
        logger.error("Error presenting ad: ${error.msg}; ${error.type}")
        // The assertion throws when neither the ad's placement nor GLOBAL has a metrics buffer.
        sendEvent(eventDispatcher, logger, "AdvertisingEvent_ImpressionMiss", CustomEventHelper.buildNativeAdImpressionParamMap(nativead, placement, networkAd, "", impressions, getPlacementAdLoaderMetricsBuffer(networkAd.placementName.toString())!!))
        controllerListener.onFullscreenAdPresentationError(this, placement)
        dismissProtectionIsPresenting = false
        // AppLovin native ads are cleaned up both when passed directly and when wrapped in an
        // interceptor.
        if (networkAd is AppLovinNativeAdNetworkAd) {
            networkAd.cleanAdNative()
        } else if (networkAd is InterceptableNetworkAd) {
            val nativeNetworkAd = networkAd.networkAd
            if (nativeNetworkAd is AppLovinNativeAdNetworkAd) {
                nativeNetworkAd.cleanAdNative()
            }
        }
        // Passing true makes resetLoaderPlacement always pick the GLOBAL loader, whatever the
        // placement is.
        resetLoaderPlacement(placement, true)
        // The ad's own placement loader is excluded here, but reloadLoader below asks every loader
        // to fetch again.
        resumePlacementsLoader(networkAd.placementName.toString())
        presentedAds.clear()
        reloadLoader()
    }

    private fun onRevenueUsd(adRevenueUsd: Double?) {
        this.adRevenueUsd = adRevenueUsd
    }

    /**
     * Handles a close in the same way as a presentation error, and also clears the visible-ad
     * fields and the shown flag so setActivity stops revalidating a view that is gone.
     */
    override fun onAdClosed(networkAd: NetworkAd, placement: String, trigger: String, nativeAdFormat: String) {
        logger.verbose("Ad closed")
        controllerListener.onFullscreenAdClosed(this, placement)
        dismissProtectionIsPresenting = false
        if (networkAd is AppLovinNativeAdNetworkAd) {
            networkAd.cleanAdNative()
        } else if (networkAd is InterceptableNetworkAd) {
            val nativeNetworkAd = networkAd.networkAd
            if (nativeNetworkAd is AppLovinNativeAdNetworkAd) {
                nativeNetworkAd.cleanAdNative()
            }
        }
        placementVisible = ""
        triggerVisible = ""
        nativeAdFormatVisible = ""
        isShowAd = false
        resetLoaderPlacement(placement, true)
        resumePlacementsLoader(networkAd.placementName.toString())
        presentedAds.clear()
        reloadLoader()
    }

    override fun onWillPresentAd(placement: String, trigger: String, nativeAdFormat: String) {
        val paramsMap = hashMapOf(
            "triggerName" to trigger,
            "adPlacement" to placement,
            "isAdReady" to checkNetworkAdReady(),
            "adFormat" to nativead
        )
        sendEvent(eventDispatcher, logger, "SmartAdsEvent_WillPresentAd", paramsMap)
    }

    @UiThread
    fun checkNetworkAdReady(): Boolean {
        placementNetworkAdModels?.forEach {
            if (it.placementName.equals("GLOBAL", true) && it.networkAd != null) {
                return true
            }
        }
        return false
    }

    /**
     * Matches by placement, ignoring case, and returns a new PresentedAd built from the stored
     * entry's fields.
     */
    private fun checkIfAdIsPresent(placement: String): PresentedAd? {
        presentedAds.forEach {
            if (it.placementMap.equals(placement, true)) {
                return PresentedAd(it.placementMap, it.presentedAd)
            }
        }
        return null
    }

    /**
     * Each network ad created in createNetWorkAd gets its own instance, and all of them write the
     * same adRevenueUsd field.
     */
    inner class NetWorkAdRevenue : RevenueListener {
        override fun requestRevenueUsd(adRevenueUsd: Double?) {
            onRevenueUsd(adRevenueUsd)
        }
    }

    private fun reloadLoader() {
        requestLoaderToFetch()
    }

    private fun addPresentedAdVisible(presentedAd: PresentedAd) {
        presentedAds.add(presentedAd)
    }

    /**
     * Uses the placement's own loader only when the placement has a slot and isGlobalTag is false;
     * for example, ("home", true) resets and fetches the GLOBAL loader.
     */
    private fun resetLoaderPlacement(placement: String, isGlobalTag: Boolean) {
        val loader = if (isNetworkPlacement(placement) == true && !isGlobalTag) getLoaderPlacement(placement) else getLoaderPlacement("GLOBAL")
        loader?.reset()
        requestLoaderToFetchPlacement(loader)
        logger.verbose("Restarting loader for placement $placement")
    }

    /**
     * Set from outside to record whether an ad view is shown; setActivity skips revalidation while
     * it is true, and onAdClosed sets it back to false.
     */
    fun showAdView(isShowAd: Boolean) {
        this.isShowAd = isShowAd
    }
}
