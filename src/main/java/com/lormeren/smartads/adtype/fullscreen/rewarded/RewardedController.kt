/*
 * Serves rewarded ads per placement. For each configured placement, init builds a metrics buffer
 * and then a loader chain: network ads inside a RegularAdLoader, wrapped by an
 * InterceptableAdLoader. It then starts fetching on the UI thread, optionally after a delay.
 * Loaded ads land in the matching placement entry, and tryToShow takes the placement's own ad or
 * falls back to the GLOBAL entry, hands it to the presenter, clears that entry and pauses its
 * loader. Presenter callbacks send analytics events, notify the controller listener, and reset and
 * refetch loaders, with isGlobalTag, the click source and revenue carried between steps.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded

import android.app.Activity
import androidx.annotation.UiThread
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.AdLoaderPlacement
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.adloader.interceptor.InterceptableAdLoader
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.FullscreenAdTypeController
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardedPresenter
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardedPresenterListener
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
 * The four placement lists belong to the caller and are filled in place. Loaders, ads and
 * interceptors are written into entries found by name, so an entry must already exist for each
 * placement that should receive one. startupDelay is given in seconds.
 */
class RewardedController(
    activity: Activity?,
    controllerListener: AdTypeControllerListener,
    private val eventDispatcher: EventDispatcher = EventDispatcher.getInstance(),
    val tags: List<String>,
    val networks: List<String>,
    val rewardedTypes: List<String>,
    placements: List<String>,
    val retryIntervalInSec: Int,
    val networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null,
    val networkRequestTimeoutInSec: Int? = null,
    presenter: RewardedPresenter? = null,
    loader: RegularAdLoader? = null,
    logger: SmartAdsLogger? = null,
    startupDelay: Long? = 0L,
    private val placementsModel: ArrayList<PlacementModel>? = null,
    private val placementLoaders: ArrayList<PlacementLoaderModel>? = null,
    private val placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null,
    private val placementMetricModels: ArrayList<PlacementMetricModel>? = null

) : FullscreenAdTypeController(controllerListener), AdLoaderListener, RewardedPresenterListener, AdLoaderPlacement {

    internal val logger: SmartAdsLogger = logger
        ?: DefaultLogger(this::class.java.simpleName, AdTypeModel.REWARDED.logValue)

    override val adFormat = AdTypeModel.REWARDED.eventValue

    var loader: AdLoader? = null
    /**
     * Replaced on every createNetWorkAd call, so after init it holds the list built for the last
     * placement in placementsModel. This is the list destroy walks.
     */
    private var networkAds: List<NetworkAd>? = null
    /**
     * Written by every stored load and by tryToShow, which clears it after the show attempt.
     * getReadyAd returns whatever is current, so it may point at an ad of any placement.
     */
    private var readyAd: NetworkAd? = null
    /**
     * Set once a network activity is seen while the presenter is presenting, and cleared when a
     * presentation finishes or fails. checkControllerConsistency fires the close only while it is
     * set.
     */
    private var dismissProtectionIsPresenting = false
    val presenter: RewardedPresenter
    /**
     * Held from tryToShow until the presentation finishes or fails, so the start, click and end
     * events carry the source of the show.
     */
    private var showClickSource: String? = null

    /**
     * Overwritten by each revenue report from any placement's network ads and not cleared on
     * close. It starts at 0.0.
     */
    private var adRevenueUsd: Double? = 0.0


    init {
        // networks is a non-null list, so this fails only when it is empty and there is no
        // placement ad entry either. For example, networks = [] with placementNetworkAdModels =
        // null throws.
        if (networks.isNullOrEmpty() && placementNetworkAdModels.isNullOrEmpty()){
            throw IllegalArgumentException("NetworkAd list must have at least one entry")
        }

        this.logger.verbose("Initializing ${this::class.java.simpleName}")

        this.placements = placements

        // The default presenter reports back to this controller through RewardedPresenterListener.
        this.presenter = presenter ?: RewardedPresenter(activity, this)

        runOnUIThread {
            try {
                // Metrics buffers and loaders are built before any fetch, so requestLoaderToFetch
                // finds a loader in every matched entry.
                createLoadPlacement()

                if (startupDelay != null && startupDelay > 0) {
                    this.logger.verbose("Aguardando ${startupDelay}s antes de iniciar ${this::class.java.simpleName}")
                    // startupDelay is in seconds: 3 becomes 3000 ms before the first fetch.
                    runDelayed({
                        requestLoaderToFetch()
                    }, (startupDelay * 1000))
                } else {
                    this.logger.verbose("Inicializando ${this::class.java.simpleName} sem delay")
                    requestLoaderToFetch()
                }
            } catch (e: Exception) {
                // An exception while building loaders is logged and swallowed. Entries left
                // without a loader are then skipped by later ?. calls.
                this.logger.error(e.message.toString())
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true at the first entry whose ad reports isLoaded. With resetLoaderIfAdExpired set,
     * the first entry holding an ad that is not loaded clears every entry's ad and resets and
     * refetches all loaders. Every later entry then has no ad, so the loop ends with false and the
     * reset runs at most once per call.
     */
    @UiThread
    fun checkNetworkAdReady(resetLoaderIfAdExpired: Boolean): Boolean {
        placementNetworkAdModels?.forEach {
            if (it.networkAd != null && it.networkAd!!.isLoaded) {
                return true
            }

            // An entry still loading (no ad yet) is left to its loader.
            if (resetLoaderIfAdExpired && it.networkAd != null) {
                logger.verbose("Ad is not loaded (probably expired). Restarting loader...")
                sendHasRewardedVideoAvailableReady(false)
                removeNetworkPlacements()
                reloadLoader()
            }
        }

        return false
    }

    fun tryToShow(placement: String, clickSource: String?, triggerName: String) {
        // Sent before the lookup. It calls checkNetworkAdReady(false), so reporting readiness
        // never resets loaders.
        this.onWillPresentAd(placement, triggerName)

        logger.debug("Trying to show ad [placement = $placement] [clickSource = $clickSource]")

        // A placement with its own entry looks itself up, which still falls back to GLOBAL when
        // its entry is empty. Any other placement goes straight to GLOBAL.
        if (isNetworkPlacement(placement) == true) {
            logger.verbose("Placement $placement has private tag list")
            readyAd = getNetWorkPlacement(placement)
        } else {
            logger.verbose("Placement $placement does not have a private tag list")
            readyAd = getNetWorkPlacement("GLOBAL")
        }

        if (readyAd == null) {
            if (isNetworkPlacement(placement) == true) {
                logger.debug("Private tag list has no ads ready to be presented")
            } else {
                logger.debug("No ad ready to be presented! Impression missed!")
            }
            // The miss event uses the placement's own metrics buffer or GLOBAL's, which is null
            // when no matching entry exists.
            sendEvent(eventDispatcher, logger,
                    "AdvertisingEvent_ImpressionMiss",
                    CustomEventHelper.buildImpressionMissParamMap(
                            adType = AdTypeModel.REWARDED,
                            placement = placement,
                            connectionStatus = ConnectionHelper.connectionStatus,
                            adLoaderMetricsBuffer = getPlacementAdLoaderMetricsBuffer(placement)
                    )
            )
        }

        showClickSource = clickSource

        readyAd?.also {
            presenter.show(it, placement)
        }

        // A shown ad is taken out after the show attempt; with none found, nothing is taken out
        // and no loader paused. isGlobalTag still holds the value getNetWorkPlacement set above,
        // so it picks between clearing the placement's own entry and clearing the GLOBAL entry.
        // removeNetworkPlacement then resets it to false, so nothing may run in between.
        val shown = readyAd != null
        readyAd = null
        if (shown) removeNetworkPlacement(placement, isGlobalTag)
            // Not guarded by the if above, so this availability event is sent on every call,
            // whether or not an ad was shown.
            sendHasRewardedVideoAvailableReady(false)

    }

    /**
     * Posts one UI-thread task that calls fetch on every placement's loader. Entries whose loader
     * was never set are skipped.
     */
    override fun requestLoaderToFetch() {
        runOnUIThread {
            placementLoaders?.forEach { placements ->
                placements.placementLoader?.fetch()
                logger.verbose("Starting loader for placement ${placements.placementName}")
            }
        }
    }


    /**
     * The metrics buffer must be built first, because createNetWorkAd reads the interceptors back
     * from placementMetricModels. Its !! throws when a matching entry has not been filled yet, so
     * a placement without its own ad entry needs GLOBAL's model earlier in placementsModel. The
     * loader is stored in every placementLoaders entry whose name matches exactly, case included.
     * tagsPlacement, netWorksPlacement and placementName must be non-null.
     */
    override fun createLoadPlacement() {
        placementsModel?.forEach { placement->
            logger.verbose("Creating loader for placement ${placement.placementName}")
            createMetricsBufferPlacement(placement.placementName!!)
            val loader = createNetWorkAd(placement.tagsPlacement!!,placement.netWorksPlacement!!,placement.placementName!!)
            placementLoaders?.forEach {
                if (it.placementName.equals(placement.placementName)){
                    it.placementLoader = loader
                }
            }
        }
    }

    /**
     * Resets all loaders right away, then posts the fetch for all of them to the UI thread.
     */
    private fun reloadLoader() {
        resetLoaders()
        requestLoaderToFetch()
    }

    override fun pause() {
        runOnUIThread {
            pausePlacementsLoader()
        }
    }

    override fun resume() {
        runOnUIThread {
            resumePlacementsLoader()
        }
    }

    /**
     * Everything runs in one UI-thread task: loaders stop first, then the presenter, then every
     * placement interceptor, then the ads held in networkAds.
     */
    override fun destroy() {
        runOnUIThread {
            logger.verbose("Destroying Rewarded structure (controller, presenter and loader)")
            destroyPlacementsLoaders()
            presenter.destroy()
            destroyPlacementMetrics()
            networkAds?.forEach { it.selfDestroy() }
        }
    }

    override fun setActivity(activity: Activity) {
        // The check waits 2000 ms and is skipped when another activity has become current
        // meanwhile, so a quick run through several activities only acts on the one still current.
        runDelayed({ checkControllerConsistency(activity) }, 2000)
    }

    /**
     * A close usually takes two calls. One, while a network activity is current, sets
     * dismissProtectionIsPresenting; a later one, on an activity holding an ad_container view,
     * reports the presented ad as closed. Both can hit in one call if the network activity itself
     * has such a view.
     */
    private fun checkControllerConsistency(activity: Activity) {
        // A check made for an activity that is no longer the current one tells nothing.
        if (activity != AdTypeManager.instance?.activity) return
        if (presenter.isPresenting()) {
            val activityName = activity.localClassName
            if (NetworkModel.isNetworkActivity(activityName)) {
                dismissProtectionIsPresenting = true
            }
            if (dismissProtectionIsPresenting && activity.hasViewWithName("ad_container")) {
                presenter.presentedAd?.also {
                    logger.verbose("App foreground identified! Firing 'onNetworkAdClosed' event")
                    presenter.onNetworkAdClosed(it)
                }
            }
        }
    }

    /**
     * Matches names ignoring case, so an ad from placement "Shop" fills an entry named "shop". An
     * ad whose placement has no entry is not stored, and readyAd is left unchanged.
     */
    override fun setNetWorkAdPlacement(networkAd: NetworkAd) {
        placementNetworkAdModels?.forEach {f->
            if (f.placementName.equals(networkAd.placementName,true)){
                f.networkAd = networkAd
                readyAd = networkAd
            }
        }
    }

    //------------------------------------------
    //
    //      Public Helpers Methods
    //
    //------------------------------------------

    /**
     * @return NetworkAd Placement
     */
    fun getReadyAd() : NetworkAd? {
        return readyAd
    }

    //------------------------------------------
    //
    //      [AdLoaderListener]
    //
    //------------------------------------------

    override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        logger.verbose("Placement ${networkAd.placementName} loaded an ad!")
        // Both load methods are treated alike: the ad is only stored, and no availability event is
        // sent here.
        setNetWorkAdPlacement(networkAd)
    }

    //------------------------------------------
    //
    //      [RewardedPresenterListener]
    //
    //------------------------------------------

    override fun onAdLeaveApplication(networkAd: NetworkAd, placement: String, impressions: Int) {
        // A click is reported when the ad leaves the application, and that event carries no
        // revenue.
        sendAdInteractionEvent("AdvertisingEvent_RewardedVideoClick", networkAd, placement, impressions)
    }

    override fun onAdOpened(networkAd: NetworkAd, placement: String, impressions: Int) {
        controllerListener.onFullscreenAdPresentationStart(this, placement)
        // Needs a metrics buffer for the ad's own placement name; see sendRewardedVideoStartEvent.
        sendRewardedVideoStartEvent(networkAd, placement, impressions)
    }

    override fun onAdPresentationError(networkAd: NetworkAd, placement: String, error: NetworkAdPresentationError) {
        logger.error("Error presenting ad: ${error.msg}; ${error.type}")
        sendEvent(eventDispatcher, logger,
                "AdvertisingEvent_ImpressionMiss",
                CustomEventHelper.buildImpressionMissParamMap(
                        ad = networkAd,
                        adType = AdTypeModel.REWARDED,
                        placement = placement,
                        connectionStatus = ConnectionHelper.connectionStatus,
                        adLoaderMetricsBuffer = getPlacementAdLoaderMetricsBuffer(placement),
                        reason = error.type.eventReasonToMiss
                )
        )


        dismissProtectionIsPresenting = false
        showClickSource = null
        // Unlike a normal finish, an error resets and refetches every placement's loader, not only
        // the one that served the ad.
        resetLoadersPlacement()
    }

    override fun onAdPresentationFinished(networkAd: NetworkAd, placement: String, impressions: Int, shouldReward: Boolean) {
        // true sends RewardedVideoEnd, which carries revenue, and false sends RewardedVideoQuit
        // without it.
        val eventType = when (shouldReward) {
            true -> "AdvertisingEvent_RewardedVideoEnd"
            false -> "AdvertisingEvent_RewardedVideoQuit"
        }
        sendAdInteractionEvent(eventType, networkAd, placement, impressions)

        // Revenue goes out as a plain decimal string: a Double 1.5E-4 becomes "0.00015" through
        // BigDecimal(toString()).toPlainString(). null stays null.
        controllerListener.onFullscreenAdClosed(this, placement, shouldReward, adRevenueUsd?.let { BigDecimal(it.toString()).toPlainString() })
        dismissProtectionIsPresenting = false
        showClickSource = null
        // An ad from the GLOBAL entry resets the GLOBAL loader. Otherwise isGlobalTag decides, and
        // it is normally false by now because removeNetworkPlacement in tryToShow set it back. The
        // placement's own loader is then reset when it has an entry.
        if (networkAd.placementName.equals("GLOBAL",true)){
            resetLoaderPlacement(placement, true)
        }else{
            resetLoaderPlacement(placement, isGlobalTag)
        }

        // Resumes every loader except the one named by the ad's placement, which was just reset
        // and fetched. With loaders GLOBAL and shop and an ad from shop, only GLOBAL is resumed.
        resumePlacementsLoader(networkAd.placementName.toString())
    }

    override fun onCacheNetWorkAppLovin(networkAd: NetworkAd) {
        // This cache callback is the only place availability is reported as true.
        sendHasRewardedVideoAvailableReady(true)
    }

    //------------------------------------------
    //
    //      Private Methods
    //
    //------------------------------------------

    private fun sendHasRewardedVideoAvailableReady(isRewardedVideoAvailable: Boolean) {
        val params = hashMapOf("isAdReady" to isRewardedVideoAvailable)
        sendEvent(eventDispatcher, logger, "SmartAdsEvent_RewardedVideoAvailability", params)
    }

    private fun sendAdInteractionEvent(eventType: String, networkAd: NetworkAd, placement: String, impressionId: Int) {
        // Only the end event includes revenue; quit and click events use the map without it.
        val params = if (eventType == "AdvertisingEvent_RewardedVideoEnd") {
            CustomEventHelper.buildRewardedParamMap(placement, networkAd, showClickSource, impressionId, adRevenueUsd?.let { BigDecimal(it.toString()).toPlainString() })
        } else {
            CustomEventHelper.buildRewardedParamNotRevenueUsdMap(placement, networkAd, showClickSource, impressionId)
        }
        sendEvent(eventDispatcher, logger, eventType, params)
    }

    private fun sendRewardedVideoStartEvent(networkAd: NetworkAd, placement: String, impressionId: Int) {
        // The lookup uses the ad's placement name, not the shown placement. A null name becomes
        // "null" and so reads GLOBAL's buffer, and the !! throws when the chosen entry has no
        // buffer or none matches.
        val params = CustomEventHelper.buildRewardedImpressionParamMap(
                adPlacement = placement,
                ad = networkAd,
                showClickSource = showClickSource,
                impressionId = impressionId,
                adLoaderMetricsBuffer = getPlacementAdLoaderMetricsBuffer(networkAd.placementName.toString())!!)

        sendEvent(eventDispatcher, logger, "AdvertisingEvent_RewardedVideoStart", params)
    }

    private fun onWillPresentAd(placement: String, triggerName: String) {
        // isAdReady reports whether any entry holds a loaded ad, not whether this placement will
        // get one.
        val params =  hashMapOf(
                "triggerName" to triggerName,
                "adPlacement" to placement,
                "isAdReady" to checkNetworkAdReady(false),
                "adFormat" to AdTypeModel.REWARDED.eventValue)

        sendEvent(eventDispatcher, logger, "SmartAdsEvent_WillPresentAd", params)
    }

    /**
     * The placement's own loader is chosen only when it has an ad entry and isGlobalTag is false;
     * every other case uses GLOBAL's. A missing loader skips the reset, and the posted fetch then
     * does nothing.
     */
    private fun resetLoaderPlacement(placement: String, isGlobalTag: Boolean){
        val loaderPlacement: AdLoader?
        if (isNetworkPlacement(placement) == true && !isGlobalTag) {
            loaderPlacement = getLoaderPlacement(placement)
        } else {
            loaderPlacement = getLoaderPlacement("GLOBAL")
        }
        loaderPlacement?.reset()
        requestLoaderToFetchPlacement(loaderPlacement)
    }

    override fun requestLoaderToFetchPlacement(loader: AdLoader?) {
        runOnUIThread {
            loader?.fetch()
        }
    }

    /**
     * Each call builds fresh network ads for one placement, with the presenter as viewer and a new
     * NetWorkAdRevenue. They go into a RegularAdLoader that reports to this controller without
     * searching for cached ads, decorated with the placement's own loader interceptors or
     * GLOBAL's. placementName must be non-null, and its network interceptor lookup must not yield
     * null.
     */
    override fun createNetWorkAd(tags: List<String>, networks: List<String>,placementName: String?) : AdLoader {
        logger.verbose("---> Loader Policy Definitions Start ($placementName)")

                networkAds = ControllerHelper.createNetworkAds(
                        adType = AdTypeModel.REWARDED,
                        networks = networks,
                        tags = tags,
                        networkAdInterceptors = getPlacementNetworkAdInterceptor(placementName!!)!!,
                        viewerListener = presenter,
                        rewardedTypes = rewardedTypes,
                        placementName = placementName,
                        revenueListener = NetWorkAdRevenue()
        )

        val loader: AdLoader = RegularAdLoader(
                networkAds = networkAds!!,
                retryIntervalInSec = retryIntervalInSec,
                searchForCachedAd = false,
                adLoaderListener = this,
                adType = AdTypeModel.REWARDED
        )

        val adLoaderDecorator: AdLoader = InterceptableAdLoader(loader, getPlacementAdLoaderInterceptors(placementName))

        logger.verbose("---> Loader Policy Definitions End ($placementName)")

        return adLoaderDecorator
    }

    override fun pausePlacementsLoader(){
        placementLoaders?.forEach {
            it.placementLoader?.pause()
        }
    }

    /**
     * Names are compared ignoring case here, unlike pauseLoader.
     */
    override fun resumePlacementsLoader(placement: String){
        placementLoaders?.forEach {
            if (!it.placementName.equals(placement,true)) {
                it.placementLoader?.resume()
            }
        }
    }

    override fun resumePlacementsLoader(){
        placementLoaders?.forEach {
            it.placementLoader?.resume()
        }
    }

    override fun destroyPlacementsLoaders(){
        placementLoaders?.forEach {
            it.placementLoader?.destroy()
            logger.verbose("Destroy loader for placement ${it.placementName}")
        }
    }

    /**
     * Resets without fetching; reloadLoader fetches afterwards.
     */
    private fun resetLoaders(){
        placementLoaders?.forEach {
            it.placementLoader?.reset()
            logger.verbose("Restarting loader for placement ${it.placementName}")
        }
    }

    /**
     * Exact, case-sensitive match; every entry with that name is paused.
     */
    override fun pauseLoader(placement: String){
        placementLoaders?.forEach {placements ->
            if (placements.placementName.equals(placement)){
                placements.placementLoader?.let {
                    it.pause()
                }
                logger.verbose("Pause loader for placement ${placements.placementName}")
            }
        }
    }

    /**
     * True when any ad entry carries the name, ignoring case, including "GLOBAL" itself. Otherwise
     * false, never null.
     */
    override fun isNetworkPlacement(placement:String) : Boolean? {
        var result = false
        placementNetworkAdModels?.forEach {
            if (placement.equals(it.placementName,true)) {
                return true
            }
        }
        return result
    }

    /**
     * The placement's own entry is returned only when it holds an ad. Otherwise the first GLOBAL
     * entry's ad is returned, even when that is null. isGlobalTag is true whenever the ad is GLOBAL's.
     * removeNetworkPlacement and resetLoaderPlacement read that flag later.
     */
    override fun getNetWorkPlacement(placement: String) : NetworkAd? {
        if (placement.equals("GLOBAL",true)){
            logger.verbose("Checking global tag list")
        }

        isGlobalTag = placement.equals("GLOBAL", true)
        placementNetworkAdModels?.forEach {
            // For "shop" with entries shop (ad null) and GLOBAL (ad A), this loop finds nothing,
            // and the next loop returns A with isGlobalTag true.
            if (placement.equals(it.placementName,true) && it.networkAd != null) {
                return it.networkAd
            }
        }

        // Fall back to the global tag list
        placementNetworkAdModels?.forEach {
            if ("GLOBAL".equals(it.placementName,true)){
                isGlobalTag = true
                logger.verbose("Ad Global used  $placement")
                return it.networkAd
            }
        }

        return null
    }

    /**
     * Unlike the ad lookups this compares with case, so "Global" does not find a "GLOBAL" loader.
     * A null name matches only an entry whose name is null.
     */
    override fun getLoaderPlacement(placement: String?) : AdLoader? {
        placementLoaders?.forEach {
            if (placement.equals(it.placementName)) {
                return it.placementLoader
            }
        }
        return null
    }

    /**
     * Clears the ad in every entry matching while ignoring case, then pauses the loader through
     * pauseLoader, which matches case-sensitively.
     */
    override fun removeNetworkPlacement(placement: String, isGlobalTag: Boolean) {
        if (!isGlobalTag){
            placementNetworkAdModels?.forEach {f->
                if (f.placementName.equals(placement, true)) {
                    f.networkAd = null
                }
            }
            pauseLoader(placement)
        }else{
            placementNetworkAdModels?.forEach {f->
                if (f.placementName.equals("GLOBAL", true)) {
                    f.networkAd = null
                }
            }
            pauseLoader("GLOBAL")
        }
        this.isGlobalTag = false
    }

    /**
     * Only ads are cleared and loaders are untouched, so checkNetworkAdReady resets loaders
     * separately.
     */
    override fun removeNetworkPlacements() {
        placementNetworkAdModels?.forEach { it.networkAd = null }
    }

    //------------------------------------------
    //
    //      AdLoader Placement Interceptor
    //
    //------------------------------------------

    //State metric for NetworkAds
    internal var adLoaderMetrics: AdLoaderMetricsBuffer? = null
    /**
     * Shared between lookup and cleanup: getNetWorkPlacement sets it, tryToShow and
     * onAdPresentationFinished read it, and removeNetworkPlacement clears it.
     */
    private var isGlobalTag = false

    //Create metric provider
    override fun createMetricsBufferPlacement(placement: String) {
        // Tag counts of all models with this name are summed, ignoring case. Two models named shop
        // with 2 and 3 tags give a buffer sized 5, and a model without tags adds 0.
        var numberOfTagsForPlacement = 0
        placementsModel?.forEach {f->
            if (f.placementName.equals(placement,true) && f.tagsPlacement != null){
                numberOfTagsForPlacement += f.tagsPlacement!!.size
            }
        }
        // The same buffer instance goes into the loader interceptor list and into the network
        // interceptor builder.
        val adLoaderMetrics = AdLoaderMetricsBuffer(numberOfTagsForPlacement)
        val adLoaderInterceptors = listOf(adLoaderMetrics)
        val networkAdInterceptors = ControllerHelper.buildNetworkAdInterceptorList(
                adType = AdTypeModel.REWARDED,
                networkRequestCounterConfigs = networkRequestCounterConfigs,
                networkRequestTimeoutInSec = networkRequestTimeoutInSec,
                adLoaderInterceptors = listOf(adLoaderMetrics)
        )
        // Every metric entry with this name receives all three values. With no entry, nothing is
        // stored, and later lookups for the placement return an empty list or null.
        placementMetricModels?.forEach {f->
            if (f.placementName.equals(placement,true)){
                f.adLoaderInterceptors = adLoaderInterceptors
                f.adLoaderMetrics = adLoaderMetrics
                f.networkAdInterceptors = networkAdInterceptors
            }
        }
    }

    //Get Interceptors for NetworkAd Placement
    override fun getPlacementNetworkAdInterceptor(placement: String): List<NetworkAdInterceptor>? {
        //Searching the Placement to return networkAdInterceptors
        // Placements without their own entry use the GLOBAL metrics. An empty list is returned
        // when no entry matches.
        if (isNetworkPlacement(placement) == true) {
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
        return emptyList()
    }

    override fun onFailedToLoadAllTags() {
    }


    /**
     * A new instance is made per placement, and all of them write the one adRevenueUsd field, so
     * the latest report from any network wins.
     */
    inner class NetWorkAdRevenue : RevenueListener {
        override fun requestRevenueUsd(adRevenueUsd: Double?) {
            this@RewardedController.onRevenueUsd(adRevenueUsd)
        }
    }

    private fun onRevenueUsd(adRevenueUsd: Double?) {
        this.adRevenueUsd = adRevenueUsd
    }

    /**
     * The !! requires a matching entry to have been filled by createMetricsBufferPlacement. With
     * no matching entry, an empty list is returned.
     */
    override fun getPlacementAdLoaderInterceptors(placement: String): List<AdLoaderInterceptor> {
        var adLoaderInterceptors: List<AdLoaderInterceptor>? = null
        if (isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (placement.equals(it.placementName, true)) {
                    adLoaderInterceptors = it.adLoaderInterceptors!!
                    return adLoaderInterceptors!!
                }
            }
        } else{
            placementMetricModels?.forEach {
                if ("GLOBAL".equals(it.placementName, true)) {
                    adLoaderInterceptors = it.adLoaderInterceptors!!
                    return adLoaderInterceptors!!
                }
            }
        }
        return emptyList()
    }

    /**
     * Null when no entry matches. tryToShow's miss event passes that null on, while
     * sendRewardedVideoStartEvent requires a value.
     */
    override fun getPlacementAdLoaderMetricsBuffer(placement: String): AdLoaderMetricsBuffer? {
        if (isNetworkPlacement(placement) == true) {
            placementMetricModels?.forEach {
                if (placement.equals(it.placementName, true)) {
                    return it.adLoaderMetrics
                }
            }
        } else{
            placementMetricModels?.forEach {
                if ("GLOBAL".equals(it.placementName, true)) {
                    return it.adLoaderMetrics
                }
            }
        }
        return null
    }

    /**
     * Every interceptor of every entry is destroyed; entries never filled are skipped.
     */
    override fun destroyPlacementMetrics(){
        placementMetricModels?.forEach {
            it.networkAdInterceptors?.forEach {
                it.selfDestroy()
            }
            it.adLoaderInterceptors?.forEach {
                it.selfDestroy()
            }
        }
    }

    /**
     * Unlike reloadLoader, each loader is reset and has its own fetch posted one at a time.
     */
    override fun resetLoadersPlacement(){
        placementLoaders?.forEach {
            it.placementLoader?.reset()
            it.placementLoader?.let { placementLoader ->
                logger.verbose("Restarting loader for placement ${it.placementName}")
                requestLoaderToFetchPlacement(placementLoader)
            }
        }
    }

}
