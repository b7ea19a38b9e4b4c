/*
 * Coordinates up to four ad controllers (standard, interstitial, rewarded and native) for one
 * Activity and sends presentation events for them. setDataController must run before
 * instantiateControllers: it fills the controllerStatus map, and a controller is built only when
 * its entry is true. With that map empty, no controllers are built. initialize loads
 * configuration, starts the ad networks, builds the enabled controllers and then notifies the
 * listener. Lifecycle calls go to every controller that exists, and the fullscreen callbacks pause
 * the other controllers while a fullscreen ad shows and resume them afterwards.
 */
package com.lormeren.smartads.adtype

import android.annotation.SuppressLint
import android.app.Activity
import androidx.annotation.UiThread
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adtype.fullscreen.interstitial.InterstitialAdController
import com.lormeren.smartads.adtype.fullscreen.rewarded.RewardedController
import com.lormeren.smartads.adtype.nativead.controller.NativeAdsController
import com.lormeren.smartads.adtype.standard.controller.StandardController
import com.lormeren.smartads.common.sendEvent
import com.lormeren.smartads.configrepository.ConfigRepository
import com.lormeren.smartads.entity.AdModel
import com.lormeren.smartads.entity.ControllerModel
import com.lormeren.smartads.entity.GlobalAttributesModel
import com.lormeren.smartads.entity.SmartAdsControllerModel
import com.lormeren.smartads.networkAd.NetworkAdProviderManager
import com.google.gson.Gson
import java.util.EnumMap

class AdTypeManager(activity: Activity, private val eventDispatcher: EventDispatcher = EventDispatcher.getInstance()) :
    AdTypeControllerListener {

    /**
     * The setter passes the new Activity to every controller that already exists; controllers
     * built later receive whatever value is current when instantiateControllers runs.
     */
    var activity: Activity = activity
        set(value) {
            logger.debug("Updating activity value")
            field = value
            standardController?.setActivity(value)
            interstitialAdController?.setActivity(value)
            rewardedController?.setActivity(value)
            nativeAdsController?.setActivity(value)
        }

    /**
     * This becomes true only when setDataController matches at least one listed name, and it
     * decides which cleanup path destroy takes.
     */
    private var isControllerDynamic: Boolean = false

    companion object {
        /**
         * The companion keeps one shared manager, and that manager holds an Activity reference.
         */
        @SuppressLint("StaticFieldLeak")
        var instance: AdTypeManager? = null
        var hyBidAppToken: String = ""
        var amazonAppId: String = ""
        var testModel = false
        var adaptiveBanners = true
        var FIREBASE_AD_IMPRESSION: Boolean = false
        var isControllerNativePause = true

        /**
         * If an instance already exists it is returned unchanged and the given activity and
         * dispatcher are ignored; assign the activity property to switch Activities.
         */
        fun create(activity: Activity, eventDispatcher: EventDispatcher): AdTypeManager {
            if (instance == null) {
                instance =
                    AdTypeManager(activity, eventDispatcher)
            }
            return instance!!
        }
    }

    private val logger = Logger.getLogger("SmartAds", javaClass.name)

    var listener: AdTypeManagerListener? = null
    var globalAttributesModel: GlobalAttributesModel? = null

    var standardController: StandardController? = null
    var interstitialAdController: InterstitialAdController? = null
    var rewardedController: RewardedController? = null
    var nativeAdsController: NativeAdsController? = null

    /**
     * A missing key counts as disabled, because every check compares the stored value with ==
     * true.
     */
    private val controllerStatus = EnumMap<ControllerModel, Boolean>(ControllerModel::class.java)

    private fun populateControllerInitializationStatus(isInit: Boolean) {
        controllerStatus[ControllerModel.INTERSTITIAL] = isInit
        controllerStatus[ControllerModel.STANDARD] = isInit
        controllerStatus[ControllerModel.REWARDED] = isInit
        controllerStatus[ControllerModel.NATIVE_AD] = isInit
    }

    /**
     * This only changes keys that already exist. setDataController fills all four keys first, so
     * every recognised name is found here.
     */
    private fun setControllerStatus(controllerModel: ControllerModel) {
        if (controllerStatus.containsKey(controllerModel)) {
            controllerStatus[controllerModel] = true
            if (!isControllerDynamic) {
                isControllerDynamic = true
            }
        }
    }


    /**
     * Like setControllerStatus, this never adds a key, and it leaves isControllerDynamic
     * unchanged.
     */
    private fun setUpdateStatusController(controllerModel: ControllerModel, isInit: Boolean) {
        if (controllerStatus.containsKey(controllerModel)) {
            controllerStatus[controllerModel] = isInit
        }
    }

    /**
     * The listener is notified only after the network-initialization callback has built the
     * controllers, so callers must not use the show methods before onManagerInitialized.
     */
    fun initialize(forceLocalConfig: Boolean) {
        val configRepository = ConfigRepository(forceLocalConfig, activity.applicationContext)
        configRepository.retrieveAdDataConfiguration {
            globalAttributesModel = GlobalAttributesModel(it.configVersion)
            NetworkAdProviderManager.initializeAdNetworks(activity, it.getGroupedNetworkTags()) {
                instantiateControllers(it)
                listener?.onManagerInitialized()
            }
        }
    }

    // A null or empty map enables every controller; otherwise only the ones listed under "smartads" are enabled.
    fun setDataController(data: Map<String, Any>?) {
        // Every entry is reset before parsing, so earlier calls leave nothing behind. For example,
        // a list naming only the interstitial controller leaves standard, rewarded and native
        // false and sets isControllerDynamic to true. Non-empty data with no smartads list leaves
        // all four false and the flag false.
        populateControllerInitializationStatus(true)
        this.isControllerDynamic = false
        if (!data.isNullOrEmpty()) {
            populateControllerInitializationStatus(false)
            // The round trip through JSON turns the loose map into the typed model Gson can bind.
            Gson().fromJson(Gson().toJson(data), SmartAdsControllerModel::class.java)?.smartads?.forEach {
                setControllerStatus(ControllerModel.withName(it))
            }
        }
    }

    /**
     * A controller type whose status is false is not touched here, so an instance built under an
     * earlier status stays in place.
     */
    internal fun instantiateControllers(adModel: AdModel) {
        if (controllerStatus[ControllerModel.STANDARD] == true) {
            standardController = AdTypeControllerFactory.fromAdModelPropertiesToStandardController(
                adModel.standardProperties, activity, this, eventDispatcher = eventDispatcher
            )
        }
        if (controllerStatus[ControllerModel.INTERSTITIAL] == true) {
            interstitialAdController =
                AdTypeControllerFactory.fromAdModelPropertiesToInterstitialController(
                    adModel.interstitialProperties,
                    activity,
                    this,
                    eventDispatcher = eventDispatcher
                )
        }
        if (controllerStatus[ControllerModel.REWARDED] == true) {
            rewardedController =
                AdTypeControllerFactory.fromAdModelPropertiesToRewardedController(adModel.rewardedProperties,
                    activity,
                    this,
                    eventDispatcher = eventDispatcher)
        }
        if (controllerStatus[ControllerModel.NATIVE_AD] == true) {
            nativeAdsController = AdTypeControllerFactory.fromAdModelPropertiesToNativeAdController(
                adModel.nativeAdProperties,
                activity,
                this,
                eventDispatcher = eventDispatcher)
        }
    }


    /**
     * Returns true if any of the four controller references is still non-null after destroy's
     * selective cleanup.
     */
    private fun verificationControllerStatusExecute(): Boolean {
        return when {
            rewardedController != null -> true
            standardController != null -> true
            interstitialAdController != null -> true
            nativeAdsController != null -> true
            else -> false
        }
    }

    fun updateGdprConsent() {
        NetworkAdProviderManager.updateProvidersGDPRConsent(activity)
    }

    /**
     * In non-dynamic mode, destroy clears the shared instance, the listener and the global
     * attributes, then destroys all controllers. In dynamic mode, only controllers marked enabled
     * are destroyed and the shared instance is kept. For example, if status enables only
     * interstitial but a standard controller exists from an earlier setup, the standard controller
     * survives and the listener is told the manager is initialized again.
     */
    fun destroy() {
        logger.debug("Destroying AdTypeManager - Stopping ads exhibition")
        // The early return keeps the non-dynamic path from reaching the listener call below.
        if (!isControllerDynamic) {
            AdTypeManager.instance = null
            listener = null
            globalAttributesModel = null
            destroyNotDynamic()
            return
        }

        if (controllerStatus[ControllerModel.STANDARD] == true) {
            standardController?.destroy()
            standardController = null
        }

        if (controllerStatus[ControllerModel.INTERSTITIAL] == true) {
            interstitialAdController?.destroy()
            interstitialAdController = null
        }

        if (controllerStatus[ControllerModel.REWARDED] == true) {
            rewardedController?.destroy()
            rewardedController = null
        }

        if (controllerStatus[ControllerModel.NATIVE_AD] == true) {
            nativeAdsController?.destroy()
            nativeAdsController = null
        }

        if (verificationControllerStatusExecute()) {
            listener?.onManagerInitialized()
        }
    }

    private fun destroyNotDynamic() {
        standardController?.destroy()
        standardController = null
        interstitialAdController?.destroy()
        interstitialAdController = null
        rewardedController?.destroy()
        rewardedController = null
        nativeAdsController?.destroy()
        nativeAdsController = null
    }

    fun resume() {
        logger.debug("Resuming controllers")
        standardController?.resume()
        interstitialAdController?.resume()
        rewardedController?.resume()
        nativeAdsController?.resume()
    }

    /**
     * The shared isControllerNativePause flag is set to true here, and nothing in this class sets
     * it back to false.
     */
    fun pause() {
        logger.debug("Pausing controllers")
        standardController?.pause()
        interstitialAdController?.pause()
        rewardedController?.pause()
        nativeAdsController?.pause()
        isControllerNativePause = true
    }

    fun setStandardPositionConstraint(position: SmartStandardPosition) {
        standardController?.setPositionConstraint(position)
    }

    fun setStandardOffset(leftOffset: Int, offsetUnit: SmartStandardPosition.OffsetUnit) {
        standardController?.setOffset(leftOffset, offsetUnit)
    }

    fun enableStandard() {
        standardController?.enable()
    }

    fun disableStandard() {
        standardController?.disable()
    }

    /**
     * Each placements getter returns an empty list when its controller was not built, so callers
     * need not check for null.
     */
    fun getStandardPlacements(): List<String> {
        return standardController?.placements ?: ArrayList()
    }

    /**
     * The return inside let leaves the function directly with the controller's answer. The result
     * is false only when no interstitial controller exists.
     */
    fun tryToShowInterstitial(placement: String, triggerName: String): Boolean {
        return interstitialAdController?.let {
            // triggerName is stored on the controller before showing so that the later
            // presentation events can include it.
            it.triggerName = triggerName
            return it.tryToShow(placement)
        } ?: false
    }

    fun getInterstitialPlacements(): List<String> {
        return interstitialAdController?.placements ?: ArrayList()
    }

    /**
     * Nothing happens and no result is returned when no rewarded controller exists.
     */
    fun tryToShowRewarded(placement: String, triggerName: String, clickSource: String?) {
        rewardedController?.let {
            logger.verbose("AdTypeManager | TryingToShow Rewarded: $placement")
            it.triggerName = triggerName
            it.tryToShow(placement, clickSource, triggerName)
        }
    }

    fun getNativeAdPlacements(): List<String> {
        return nativeAdsController?.placements ?: ArrayList()
    }

    @UiThread
    fun checkNativeAdAvailable() = nativeAdsController?.checkNetworkAdReady() ?: false

    fun tryToShowNativeAd(
        placement: String,
        triggerName: String,
        data: Map<String, Any>?,
        placementMap: Map<String, String>
    ) {
        nativeAdsController?.let {
            // A "show" value of "0" only changes the log text; the controller receives the same
            // call either way.
            if (placementMap["show"] == "0")
                logger.verbose("AdTypeManager | TryingToHide NativeAd: $placement")
            else
                logger.verbose("AdTypeManager | TryingToShow NativeAd: $placement")
            it.triggerName = triggerName
            // Null data is replaced with an empty map before it reaches the controller.
            it.tryToShow(placement, triggerName, data ?: emptyMap(), placementMap)
        }
    }

    @UiThread
    fun checkRewardedAvailable(resetLoaderIfAdExpired: Boolean) =
        rewardedController?.checkNetworkAdReady(resetLoaderIfAdExpired) ?: false

    fun getRewardedPlacements(): List<String> {
        return rewardedController?.placements ?: ArrayList()
    }

    /**
     * After a fullscreen ad ends, the standard and native controllers resume, and so does the
     * other fullscreen type. The controller that just presented is not resumed here.
     */
    private fun resumeFullscreenControllerAndSendOnAdPresentationFinishedEvent(
        adTypeController: AdTypeController,
        placement: String,
        presentationSuccess: Boolean,
        shouldReward: Boolean?,
        revenueUsd: String = "0"
    ) {
        standardController?.resume()
        nativeAdsController?.resume()
        when (adTypeController) {
            is InterstitialAdController -> rewardedController?.resume()
            is RewardedController -> interstitialAdController?.resume()
        }
        sendOnAdPresentationFinishedEvent(adTypeController, placement, presentationSuccess, shouldReward, revenueUsd)
    }

    /**
     * A close always reports presentationSuccess as true and passes shouldReward through
     * unchanged.
     */
    override fun onFullscreenAdClosed(
        controller: AdTypeController,
        placement: String,
        shouldReward: Boolean?,
        revenueUsd: String?
    ) {
        resumeFullscreenControllerAndSendOnAdPresentationFinishedEvent(controller,
            placement,
            true,
            shouldReward)
        // For rewarded and interstitial ads, the native view is switched back with false, undoing
        // the true set when presentation started.
        if (controller is RewardedController || controller is InterstitialAdController) {
            nativeAdsController?.showAdView(false)
        }
    }

    override fun onFullscreenAdPresentationStart(
        controller: AdTypeController,
        placement: String,
        clickSource: String?
    ) {
        // The native controller is never paused here; only the three other controllers are, and
        // only for these three controller types.
        if (controller is RewardedController || controller is StandardController || controller is InterstitialAdController) {
            standardController?.pause()
            interstitialAdController?.pause()
            rewardedController?.pause()
        }
        if (controller is RewardedController || controller is InterstitialAdController) {
            nativeAdsController?.showAdView(true)
        }
        // The presentation event is sent for any controller type, including types that skip both
        // blocks above.
        sendOnAdPresentationEvent(controller, placement, clickSource)
    }

    /**
     * An error reports success as false and shouldReward as false, so that key is always present
     * in the event. The native view is not switched in this case.
     */
    override fun onFullscreenAdPresentationError(controller: AdTypeController, placement: String) {
        resumeFullscreenControllerAndSendOnAdPresentationFinishedEvent(controller, placement, false, false)
    }

    /**
     * triggerName and shouldReward are added only when they are non-null, so listeners must treat
     * both keys as optional.
     */
    private fun sendOnAdPresentationFinishedEvent(
        adTypeController: AdTypeController,
        placement: String,
        presentationSuccess: Boolean,
        shouldReward: Boolean? = null,
        revenueUsd: String = "0"
    ) {
        val adFormat = adTypeController.adFormat
        val eventParams = hashMapOf(
            "adPlacement" to placement,
            "adFormat" to adFormat,
            "presentationSuccess" to presentationSuccess
        )
        adTypeController.triggerName?.let { eventParams["triggerName"] = it }
        if (shouldReward != null) {
            eventParams["shouldReward"] = shouldReward
        }
        sendEvent(eventDispatcher, logger, "SmartAdsEvent_OnAdPresentationFinished", eventParams)
    }

    /**
     * click_source is added only when a click source was given.
     */
    private fun sendOnAdPresentationEvent(
        adTypeController: AdTypeController,
        placement: String,
        clickSource: String?
    ) {
        val adFormat = adTypeController.adFormat
        val eventParams = hashMapOf(
            "adPlacement" to placement,
            "adFormat" to adFormat
        )
        adTypeController.triggerName?.let { eventParams["triggerName"] = it }
        clickSource?.let { eventParams["click_source"] = it }
        sendEvent(eventDispatcher, logger, "SmartAdsEvent_OnAdPresentation", eventParams)
    }
}
