/*
 * Drives standard ads by joining a presenter that shows them, a loader that fetches network ads,
 * and interceptors that gather loader metrics. The init block builds the presenter and
 * interceptors, then on the UI thread sets up the placement and starts fetching if presentation is
 * already on. Loaded ads reach the subclass through onAdReady. The presenter's callbacks come back
 * through PresenterListener, where impressions and clicks become dispatched events and close or
 * time-finish go to the subclass. The showAd flag, the current loader, the created networkAds and
 * the last reported revenue are shared by these paths.
 */
package com.lormeren.smartads.adtype.standard.controller

import android.app.Activity
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.AdLoaderPlacement
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.adloader.interceptor.AdLoaderInterceptor
import com.lormeren.smartads.adloader.interceptor.InterceptableAdLoader
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.adtype.AdTypeController
import com.lormeren.smartads.adtype.AdTypeControllerListener
import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter
import com.lormeren.smartads.common.VerificationStandardAdapterCloseAd
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.common.sendEvent
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.PlacementLoaderModel
import com.lormeren.smartads.entity.PlacementMetricModel
import com.lormeren.smartads.entity.PlacementModel
import com.lormeren.smartads.entity.PlacementNetworkAdModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.helper.ControllerHelper
import com.lormeren.smartads.helper.CustomEventHelper
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.StandardNetworkAd
import com.lormeren.smartads.networkAd.interceptor.NetworkAdInterceptor
import java.math.BigDecimal

/**
 * Construction fails unless either networks or placementNetworkAdModels has at least one entry.
 * Subclasses must supply onAdReady, onAdPresentationClose and onAdPresentationTimeFinish.
 */
abstract class StandardController(
    val activity: Activity?,
    val tags: List<String>?,
    val networks: List<String>?,
    override var placements: List<String>?,
    override val controllerListener: AdTypeControllerListener,
    private val eventDispatcher: EventDispatcher,
    val retryIntervalInSec: Int,
    bannerRefreshIntervalInSec: Int,
    val networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>? = null,
    val networkRequestTimeoutInSec: Int? = null,
    presenter: StandardPresenter? = null,
    loader: RegularAdLoader? = null,
    logger: SmartAdsLogger? = null,
    val placementsModel: ArrayList<PlacementModel>? = null,
    val placementLoaders: ArrayList<PlacementLoaderModel>? = null,
    val placementNetworkAdModels: ArrayList<PlacementNetworkAdModel>? = null,
    val placementMetricModels: ArrayList<PlacementMetricModel>? = null) : AdTypeController, AdLoaderPlacement {

    /**
     * Fixed to the standard ad type's event value, so every event this controller reports carries
     * the same format.
     */
    override val adFormat: String = AdTypeModel.STANDARD.eventValue

    // Presenter
    val presenter: StandardPresenter

    // Loader
    var loader: AdLoader? = null

    /**
     * Both interceptor lists are filled only in init and only when tags is not null; while they
     * stay null, createLoader builds nothing.
     */
    var adLoaderInterceptors: List<AdLoaderInterceptor>? = null

    var networkAdInterceptors: List<NetworkAdInterceptor>? = null

    /**
     * Filled by createLoader and released one by one in destroy.
     */
    var networkAds: List<NetworkAd>? = null

    /**
     * Set by enable and disable; the init block reads it on the UI thread to decide whether to
     * fetch right away.
     */
    internal var showAd = false

    override var triggerName: String? = null

    var isGlobalTag: Boolean = false

    private var adLoaderMetrics: AdLoaderMetricsBuffer? = null

    val logger: SmartAdsLogger = logger ?: DefaultLogger(this.javaClass.simpleName, AdTypeModel.STANDARD.logValue)

    /**
     * Starts at 0.0 and is replaced by each value the revenue listener reports, which may be null;
     * the impression event then sends no revenue string.
     */
    private var adRevenueUsd: Double? = 0.0

    init {
        if (networks.isNullOrEmpty() && placementNetworkAdModels.isNullOrEmpty()) {
            throw IllegalArgumentException("NetworkAd list must have at least one entry")
        }

        this.logger.verbose("Initializing ${this::class.java.simpleName}")

        this.presenter = presenter ?: StandardPresenter(activity, bannerRefreshIntervalInSec, PresenterListener())

        // The buffer is sized by the number of tags; with null tags there is no buffer and no
        // interceptors.
        this.adLoaderMetrics = tags?.let { AdLoaderMetricsBuffer(it.size) }
        this.adLoaderMetrics?.let { buffer ->
            adLoaderInterceptors = listOf(buffer)
            // The same buffer instance serves as both loader interceptor and network ad
            // interceptor, so both paths record into one set of metrics.
            networkAdInterceptors = ControllerHelper.buildNetworkAdInterceptorList(
                AdTypeModel.STANDARD,
                networkRequestCounterConfigs,
                networkRequestTimeoutInSec,
                listOf(buffer)
            )
        }

        // Runs after the presenter and interceptors above are set, because the placement setup and
        // fetch may depend on them.
        runOnUIThread {
            createLoadPlacement()
            if (showAd) {
                requestLoaderToFetch()
            }
        }
    }

    /**
     * Enable smartAds standard ad presentation. Make the controller loader fetch
     * NetworkAds if presentation was not enabled yet
     */
    fun enable() {
        // The guard means only the first enable, or the first one after a disable, asks the loader
        // to fetch; later calls only re-enable the presenter.
        if (!showAd) {
            requestLoaderToFetch()
            showAd = true
        }

        presenter.enable()
    }

    /**
     * Disable smartAds standard ad presentation. Dismisses current ad if any is being shown.
     */
    fun disable() {
        logger.debug("Requesting to disable standard")
        // Only the flag and the presenter change here; the loader is neither paused nor destroyed.
        if (showAd) {
            showAd = false
        }

        presenter.disable()
    }

    fun setPositionConstraint(position: SmartStandardPosition) {
        presenter.setPosition(position)
    }

    fun setOffset(
            leftOffset: Int,
            offsetUnit: SmartStandardPosition.OffsetUnit
    ) {
        presenter.setOffset(leftOffset, offsetUnit)
    }

    override fun setActivity(activity: Activity) {
        presenter.activity = activity
    }

    // Destroys the current loader, creates a new one and starts fetching
    internal fun recreateLoaderAndFetch(customLoader: RegularAdLoader? = null) {
        // The old loader is destroyed before the field is replaced, so two loaders never fetch at
        // once.
        runOnUIThread {
            loader?.destroy()
            loader = createLoader(customLoader)
            loader?.fetch()
        }
    }

    private fun createLoader(customLoader: RegularAdLoader?): AdLoader? {
        // A custom loader is returned as given, without interceptor wrapping.
        if (customLoader != null) {
            return customLoader
        }

        var regularAdLoader: InterceptableAdLoader? = null

        try {
            // Needs both tags and networks plus both interceptor lists; if any is missing the
            // method returns null and the caller's fetch does nothing.
            if (tags != null && networks != null) {
                networkAdInterceptors?.let { interceptors ->
                    adLoaderInterceptors?.let { loaderInterceptors ->
                        networkAds = ControllerHelper.createNetworkAds(
                            AdTypeModel.STANDARD,
                            networks,
                            tags,
                            interceptors,
                            presenter,
                            revenueListener = NetWorkAdRevenue()
                        )

                        // Wrapping the regular loader lets the loader interceptors observe its
                        // work; LoaderListener routes its loaded ads to onAdReady.
                        regularAdLoader = InterceptableAdLoader(
                            RegularAdLoader(
                                networkAds!!, retryIntervalInSec, false,
                                LoaderListener(), AdTypeModel.STANDARD
                            ),
                            loaderInterceptors
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while building network ads or the loader is logged and yields a null
            // loader rather than propagating.
            logger.error(e.message.toString())
            e.printStackTrace()
            regularAdLoader = null
        }

        return regularAdLoader
    }

    abstract fun onAdReady(networkAd: NetworkAd)

    override fun pause() {
        presenter.pause()
        loader?.pause()
    }

    override fun resume() {
        presenter.resume()
        loader?.resume()
    }

    /**
     * Everything is torn down on the UI thread: presenter first, then the loader, placement
     * metrics and loaders, and finally each network ad.
     */
    override fun destroy() {
        runOnUIThread {
            logger.verbose("Destroying Standard structure (controller, presenter and loader)")
            presenter.destroy()
            loader?.destroy()
            destroyPlacementMetrics()
            destroyPlacementsLoaders()
            networkAds?.let {
                for (network in it) {
                    network.selfDestroy()
                }
            }
        }
    }

    open fun onAdStartPresentation(networkAd: StandardNetworkAd, placement: String) {
        // Events are sent only while the presenter holds an activity.
        if (presenter.activity != null) {
            sendEvent(
                eventDispatcher,
                logger,
                "AdvertisingEvent_Impression",
                CustomEventHelper.buildImpressionParamMap(
                    AdTypeModel.STANDARD,
                    placement,
                    networkAd,
                    getPlacementAdLoaderMetricsBuffer(placement),
                    adRevenueUsd?.let { BigDecimal(it.toString()).toPlainString() }
                )
            )
        }
    }

    private fun onAdLeaveApplication(networkAd: StandardNetworkAd, placement: String) {
    }

    /**
     * Sends a click event with the same activity check as impressions, but without metrics or
     * revenue.
     */
    private fun onAdPresentationClick(networkAd: StandardNetworkAd, placement: String) {
        if (presenter.activity != null) {
            sendEvent(
                eventDispatcher,
                logger,
                "AdvertisingEvent_Click",
                CustomEventHelper.buildClickParamMap(
                    AdTypeModel.STANDARD,
                    placement,
                    networkAd
                )
            )
        }
    }

    abstract fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String)

    // Keeps the revenue reported by the network ad for the impression event
    private fun onRevenueUsd(adRevenueUsd: Double?) {
        this.adRevenueUsd = adRevenueUsd
    }

    abstract fun onAdPresentationTimeFinish()

    inner class LoaderListener : AdLoaderListener {
        // A failure on every tag is ignored; no retry or event is started from here.
        override fun onFailedToLoadAllTags() = Unit

        // The load method is not used; every loaded ad goes to the subclass the same way.
        override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
            onAdReady(networkAd)
        }
    }

    /**
     * Handed to each created network ad, so the most recent revenue report wins for the next
     * impression.
     */
    inner class NetWorkAdRevenue : RevenueListener{
        override fun requestRevenueUsd(adRevenueUsd: Double?) {
            onRevenueUsd(adRevenueUsd)
        }
    }

    /**
     * Bridges presenter callbacks to this controller's private and abstract handlers, which the
     * presenter cannot reach directly.
     */
    inner class PresenterListener : StandardPresenter.StandardPresenterListener {
        override fun onAdStartPresentation(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdStartPresentation(networkAd, placement)
        }

        override fun onAdLeaveApplication(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdLeaveApplication(networkAd, placement)
        }

        override fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdPresentationClose(networkAd, placement)
        }

        override fun onAdPresentationTimeFinish() {
            this@StandardController.onAdPresentationTimeFinish()
        }

        override fun onAdPresentationClick(networkAd: StandardNetworkAd, placement: String) {
            this@StandardController.onAdPresentationClick(networkAd, placement)
            // After the click is reported, if the verification check says this ad closes on click,
            // the time-finish handler also runs.
            if (VerificationStandardAdapterCloseAd.validationAdCloseCLick(networkAd)) onAdPresentationTimeFinish()
        }
    }
}
