/*
 * Turns per-format ad configuration models into controllers for standard, interstitial, rewarded
 * and native ads. Each builder first requires a waterfall model. It reads retry delays from the
 * waterfall's attributes and reads timeouts, cooldowns and delays from the format's own
 * attributes. It then passes those values, plus the model's networks, placements, counters and
 * placement maps, straight into the controller constructor. The caller supplies the activity,
 * listener, event dispatcher and an optional presenter. Each builder turns a failed construction
 * into a logged null result rather than an exception, so callers must null-check what they get
 * back.
 */
package com.lormeren.smartads.adtype

import android.app.Activity

import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adtype.fullscreen.interstitial.InterstitialAdController
import com.lormeren.smartads.adtype.fullscreen.interstitial.presenter.InterstitialPresenter
import com.lormeren.smartads.adtype.fullscreen.rewarded.RewardedController
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardedPresenter
import com.lormeren.smartads.adtype.nativead.controller.NativeAdsController
import com.lormeren.smartads.adtype.nativead.presenter.NativeAdPresenter
import com.lormeren.smartads.adtype.standard.controller.NoCacheStandardController
import com.lormeren.smartads.adtype.standard.controller.StandardController
import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.AttributeModel
import com.lormeren.smartads.entity.getInt
import com.lormeren.smartads.entity.getLong
import com.lormeren.smartads.entity.InterstitialPropertiesModel
import com.lormeren.smartads.entity.NativeAdPropertiesModel
import com.lormeren.smartads.entity.RewardedPropertiesModel
import com.lormeren.smartads.entity.StandardPropertiesModel

/**
 * Stateless singleton whose only field is the logger, so the builders share no mutable state
 * between calls.
 */
object AdTypeControllerFactory {

    /**
     * Logs under the SmartAds tag with this object's simple class name as the source.
     */
    private val logger = Logger.getLogger("SmartAds", javaClass.simpleName)

    /**
     * Builds the banner-style controller. It returns null when the model has no waterfall or
     * construction throws. The presenter defaults to null.
     */
    fun fromAdModelPropertiesToStandardController(
        adModelProperties: StandardPropertiesModel,
        activity: Activity,
        controllerListener: AdTypeControllerListener,
        presenter: StandardPresenter? = null,
        eventDispatcher: EventDispatcher
    ): StandardController? {

        // No waterfall model means no controller: return null before logging or reading any
        // attribute.
        adModelProperties.waterfallModel ?: return null

        logger.verbose("Preparing ${AdTypeModel.STANDARD.logValue} ...")

        // The retry delay comes from the waterfall's attributes, while the timeout below comes
        // from the format's own attributes. The !! relies on the null check above. Both reads sit
        // outside the try, so an exception from them reaches the caller instead of becoming null.
        val retryDelaySec = adModelProperties.waterfallModel!!.attributes.getInt(
                AttributeModel.KnownAttributes.RETRY_DELAY_SEC
        )
        val requestTimeoutSec = adModelProperties.attributes.getInt(
                AttributeModel.KnownAttributes.REQUEST_TIMEOUT_SEC
        )
        // Only the constructor and the position setup inside apply are guarded. Any Exception
        // there is logged and turned into null.
        return try {
            // The no-cache variant is built and returned through its StandardController supertype.
            // The refresh interval is read inline from the format attributes.
            NoCacheStandardController(
                activity = activity,
                tags = adModelProperties.tags,
                networks = adModelProperties.netWorks,
                placements = adModelProperties.placements,
                controllerListener = controllerListener,
                retryIntervalInSec = retryDelaySec,
                networkRequestTimeoutInSec = requestTimeoutSec,
                bannerRefreshIntervalInSec = adModelProperties.attributes.getInt(
                        AttributeModel.KnownAttributes.BANNER_REFRESH_INTERVAL_SEC
                ),
                networkRequestCounterConfigs = adModelProperties.networkRequestCounterConfigs,
                presenter = presenter,
                eventDispatcher = eventDispatcher,
                placementsModel = adModelProperties.placementNetwork,
                placementLoaders = adModelProperties.placementLoader,
                placementNetworkAdModels = adModelProperties.placementNetworkAdModels,
                placementMetricModels = adModelProperties.placementMetricModels
            ).apply {
                // Every standard controller from this factory starts anchored bottom-center with a
                // zero-pixel offset. Callers wanting another position must change it after
                // creation.
                setPositionConstraint(SmartStandardPosition.BOTTOM_CENTER)
                setOffset(0, SmartStandardPosition.OffsetUnit.PX)
            }
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace, and the caller sees just
            // a null result.
            logger.error("Trying to create a StandardController, but got an error: ${e.message}")
            null
        }
    }

    /**
     * Builds the interstitial controller. It returns null when the waterfall is missing or any
     * step inside the try throws.
     */
    fun fromAdModelPropertiesToInterstitialController(
        adModelProperties: InterstitialPropertiesModel,
        activity: Activity,
        controllerListener: AdTypeControllerListener,
        presenter: InterstitialPresenter? = null,
        eventDispatcher: EventDispatcher
    ): InterstitialAdController? {

        adModelProperties.waterfallModel ?: return null

        logger.verbose("Preparing ${AdTypeModel.INTERSTITIAL.logValue} ...")

        // Unlike the standard builder, every attribute read is inside the try, so a failure in any
        // of them also yields null.
        return try {

            val requestTimeoutSec = adModelProperties.attributes.getInt(
                    AttributeModel.KnownAttributes.REQUEST_TIMEOUT_SEC
            )
            // Both retry delays come from the waterfall: this plain one, and a separate one passed
            // as retryIntervalWithAdInSec. Both use !! on the strength of the null check above.
            val retryDelaySec = adModelProperties.waterfallModel!!.attributes.getInt(
                    AttributeModel.KnownAttributes.RETRY_DELAY_SEC
            )
            val retryDelaySecWithAd = adModelProperties.waterfallModel!!.attributes.getInt(
                    AttributeModel.KnownAttributes.RETRY_DELAY_SEC_WITH_AD
            )
            // Passed on as eventsToEnable, and the cooldown below goes to cooldownInSec.
            val eventsBeforePresentation = adModelProperties.attributes.getInt(
                    AttributeModel.KnownAttributes.EVENTS_BEFORE_PRESENTATION
            )
            val cooldownSec = adModelProperties.attributes.getInt(
                    AttributeModel.KnownAttributes.COOLDOWN_SEC_BETWEEN_PRESENTATIONS
            )
            // Read as a Long, unlike the Int values above, and passed as startupDelay.
            val startUpDelay = adModelProperties.attributes.getLong(
                    AttributeModel.KnownAttributes.STARTUP_DELAY
            )

            // Display probabilities and satisfaction policies pass through unchanged from the
            // model, along with the networks, placements, request counters and placement maps.
            InterstitialAdController(
                activity = activity,
                networkRequestTimeoutInSec = requestTimeoutSec,
                tags = adModelProperties.tags,
                networks = adModelProperties.netWorks,
                placements = adModelProperties.placements,
                eventsToEnable = eventsBeforePresentation,
                cooldownInSec = cooldownSec,
                retryIntervalInSec = retryDelaySec,
                retryIntervalWithAdInSec = retryDelaySecWithAd,
                displayProbabilities = adModelProperties.displayProbabilities,
                satisfactionPolicies = adModelProperties.satisfactionPolicies,
                networkRequestCounterConfigs = adModelProperties.networkRequestCounterConfigs,
                presenter = presenter,
                startupDelay = startUpDelay,
                controllerListener = controllerListener,
                placementsModel = adModelProperties.placementNetwork,
                placementLoaders = adModelProperties.placementLoader,
                placementNetworkAdModels = adModelProperties.placementNetworkAdModels,
                placementMetricModels = adModelProperties.placementMetricModels,
                eventDispatcher = eventDispatcher
            )
        } catch (e: Exception) {
            logger.error("Trying to create a InterstitialController, but got an error: ${e.message}")
            null
        }
    }

    /**
     * Builds the rewarded controller. It needs both a waterfall and at least one rewarded type.
     */
    fun fromAdModelPropertiesToRewardedController(
        adModelProperties: RewardedPropertiesModel,
        activity: Activity,
        controllerListener: AdTypeControllerListener,
        presenter: RewardedPresenter? = null,
        eventDispatcher: EventDispatcher
    ): RewardedController? {

        adModelProperties.waterfallModel ?: return null

        // Checked after the waterfall test. A missing waterfall returns null silently, while an
        // empty rewardedTypes list logs a warning first.
        if (adModelProperties.rewardedTypes.isEmpty()) {
            logger.warn("RewardedTypes must have at least one item to be initialized. Returning null")
            return null
        }

        logger.verbose("Preparing  ${AdTypeModel.REWARDED.logValue} ...")

        // All reads happen inside the try. Unlike the interstitial builder, this one passes no
        // with-ad retry delay, cooldown, events count, display probabilities or satisfaction
        // policies.
        return try {
            val retryDelaySec = adModelProperties.waterfallModel!!.attributes.getInt(
                    AttributeModel.KnownAttributes.RETRY_DELAY_SEC
            )
            val requestTimeoutSec = adModelProperties.attributes.getInt(
                    AttributeModel.KnownAttributes.REQUEST_TIMEOUT_SEC
            )
            val startupDelay = adModelProperties.attributes.getLong(
                    AttributeModel.KnownAttributes.STARTUP_DELAY
            )

            // rewardedTypes is known to be non-empty here because of the earlier check.
            RewardedController(
                activity = activity,
                tags = adModelProperties.tags,
                networks = adModelProperties.netWorks,
                rewardedTypes = adModelProperties.rewardedTypes,
                placements = adModelProperties.placements,
                retryIntervalInSec = retryDelaySec,
                networkRequestCounterConfigs = adModelProperties.networkRequestCounterConfigs,
                networkRequestTimeoutInSec = requestTimeoutSec,
                presenter = presenter,
                startupDelay = startupDelay,
                controllerListener = controllerListener,
                placementsModel = adModelProperties.placementNetwork,
                placementLoaders = adModelProperties.placementLoader,
                placementNetworkAdModels = adModelProperties.placementNetworkAdModels,
                placementMetricModels = adModelProperties.placementMetricModels,
                eventDispatcher = eventDispatcher
            )
        } catch (e: Exception) {
            logger.error("Trying to create a RewardedController, but got an error: ${e.message}")
            null
        }
    }

    /**
     * Builds the native controller with the same inputs, checks and try structure as the
     * interstitial builder.
     */
    fun fromAdModelPropertiesToNativeAdController(
        adModelProperties: NativeAdPropertiesModel,
        activity: Activity,
        controllerListener: AdTypeControllerListener,
        presenter: NativeAdPresenter? = null,
        eventDispatcher: EventDispatcher
    ): NativeAdsController? {
        // A missing waterfall returns null before the log line and before any attribute read.
        adModelProperties.waterfallModel ?: return null

        logger.verbose("Preparing ${AdTypeModel.NATIVE_AD.logValue} ...")

        return try {
            val requestTimeoutSec = adModelProperties.attributes.getInt(
                    AttributeModel.KnownAttributes.REQUEST_TIMEOUT_SEC
            )
            val retryDelaySec = adModelProperties.waterfallModel!!.attributes.getInt(
                    AttributeModel.KnownAttributes.RETRY_DELAY_SEC
            )
            // The !! reads rely on the null check above, and a failing read is caught below and
            // yields null.
            val retryDelaySecWithAd = adModelProperties.waterfallModel!!.attributes.getInt(
                    AttributeModel.KnownAttributes.RETRY_DELAY_SEC_WITH_AD
            )
            val eventsBeforePresentation = adModelProperties.attributes.getInt(
                    AttributeModel.KnownAttributes.EVENTS_BEFORE_PRESENTATION
            )
            val cooldownSec = adModelProperties.attributes.getInt(
                    AttributeModel.KnownAttributes.COOLDOWN_SEC_BETWEEN_PRESENTATIONS
            )
            val startUpDelay = adModelProperties.attributes.getLong(
                    AttributeModel.KnownAttributes.STARTUP_DELAY
            )

            // The argument set mirrors the interstitial constructor one for one, including display
            // probabilities, satisfaction policies and startup delay.
            NativeAdsController(
                activity = activity,
                networkRequestTimeoutInSec = requestTimeoutSec,
                tags = adModelProperties.tags,
                networks = adModelProperties.netWorks,
                placements = adModelProperties.placements,
                eventsToEnable = eventsBeforePresentation,
                cooldownInSec = cooldownSec,
                retryIntervalInSec = retryDelaySec,
                retryIntervalWithAdInSec = retryDelaySecWithAd,
                displayProbabilities = adModelProperties.displayProbabilities,
                satisfactionPolicies = adModelProperties.satisfactionPolicies,
                networkRequestCounterConfigs = adModelProperties.networkRequestCounterConfigs,
                presenter = presenter,
                startupDelay = startUpDelay,
                controllerListener = controllerListener,
                placementsModel = adModelProperties.placementNetwork,
                placementLoaders = adModelProperties.placementLoader,
                placementNetworkAdModels = adModelProperties.placementNetworkAdModels,
                placementMetricModels = adModelProperties.placementMetricModels,
                eventDispatcher = eventDispatcher
            )
        } catch (e: Exception) {
            // Logs the message only and returns null, matching the other builders.
            logger.error("Trying to create a NativeAdController, but got an error: ${e.message}")
            null
        }
    }
}
