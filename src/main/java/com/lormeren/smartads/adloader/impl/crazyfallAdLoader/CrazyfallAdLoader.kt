/*
 * Ad loader whose behaviour is set by a state machine: each AdLoader call and each callback from
 * its inner RegularAdLoader is forwarded to the state object in currentState. The init block
 * rejects an empty network ad list and defaults the policies. It builds the nine state objects,
 * each holding a reference back to this loader, creates the retry timer and the inner loader, and
 * only then enters the on state. Because this loader passes itself as the inner loader's listener,
 * loaded ads and total failures come back through onAdLoaded and onFailedToLoadAllTags. A nested
 * logger tags ad messages with the level of the currently held ad.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderAdReadyState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderBestAdReadyState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderEmptyState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderOnState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderPausedAdReadyState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderPausedState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderPausedWaitForRetryFinishedState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderPausedWaitForRetryState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallAdLoaderWaitForRetryState
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state.CrazyfallState
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.adloader.policy.BestAdPolicy
import com.lormeren.smartads.adloader.policy.SatisfactionPolicy
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd

import java.security.InvalidParameterException

/**
 * Ad loader that forwards every call to its current [CrazyfallState] and loads ads through
 * an inner [RegularAdLoader].
 */
class CrazyfallAdLoader(
    override var networkAds: List<NetworkAd>,
    val retryIntervalInSec: Int,
    val retryIntervalWithAdInSec: Int,
    override val adType: AdTypeModel,
    satisfactionPolicies: List<SatisfactionPolicy>? = null,
    override var adLoaderListener: AdLoaderListener?,
    private val adLoaderLogger : SmartAdsLogger? = null

) : AdLoader, AdLoaderListener {

    /**
     * Ad currently held by the loader. While it is null, createRegularLoader uses
     * retryIntervalInSec; otherwise it uses retryIntervalWithAdInSec. CrazyLogger also reports its
     * level.
     */
    var currentAd: NetworkAd? = null

    /**
     * Assigned in init through createRegularLoader, and replaced with a new instance each time
     * createRegularLoader runs again.
     */
    lateinit var regularLoader: RegularAdLoader

    override var loaderLogIdentifier = "CrazyfallLoader"

    val onState: CrazyfallState
    val adReadyState: CrazyfallState
    val emptyState: CrazyfallState
    val bestAdReadyState: CrazyfallState
    val waitForRetryState: CrazyfallState
    val pausedState: CrazyfallState
    val pausedAdReadyState: CrazyfallState
    val pausedWaitForRetryState: CrazyfallState
    val pausedWaitForRetryFinishedState: CrazyfallState

    /**
     * Set before the init block runs. CrazyLogger reads adType and loaderLogIdentifier, and both
     * are already initialized at this point.
     */
    var logger: SmartAdsLogger = adLoaderLogger ?: CrazyLogger()

    val satisfactionPolicies: List<SatisfactionPolicy>

    var retryTimer: StateConsciousTimer
    var currentState: CrazyfallState

    init {
        // An empty list fails construction with InvalidParameterException.
        if (networkAds.isEmpty()) {
            throw InvalidParameterException("NetworkAd list must have at least one item")
        }

        // Only null falls back to a single BestAdPolicy; an empty list passed in is kept as it is.
        this.satisfactionPolicies = satisfactionPolicies ?: listOf(BestAdPolicy())

        // States are built before currentState is assigned, and each receives this loader so it
        // can switch states and reach the shared fields.
        onState = CrazyfallAdLoaderOnState(this)
        adReadyState = CrazyfallAdLoaderAdReadyState(this)
        emptyState = CrazyfallAdLoaderEmptyState(this)
        bestAdReadyState = CrazyfallAdLoaderBestAdReadyState(this)
        waitForRetryState = CrazyfallAdLoaderWaitForRetryState(this)
        pausedState = CrazyfallAdLoaderPausedState(this)
        pausedAdReadyState = CrazyfallAdLoaderPausedAdReadyState(this)
        pausedWaitForRetryState = CrazyfallAdLoaderPausedWaitForRetryState(this)
        pausedWaitForRetryFinishedState = CrazyfallAdLoaderPausedWaitForRetryFinishedState(this)

        // Seconds are converted to milliseconds in Long, so 60 s gives 60000 ms without Int
        // overflow.
        retryTimer = StateConsciousTimer(retryIntervalWithAdInSec.toLong() * 1000)

        // At startup currentAd is null, so the inner loader gets retryIntervalInSec and searches
        // for a cached ad.
        createRegularLoader(networkAds, true, adLoaderLogger)
        // Assigned last, so any call made after construction reaches a fully built on state.
        currentState = onState
    }

    override fun fetch() {
        currentState.fetchAd()
    }

    override fun pause() {
        logger.verbose("Pausing - [current state = ${currentState.name}]")

        currentState.pause()
    }

    override fun resume() {
        logger.verbose("Resuming - [current state = ${currentState.name}]")

        currentState.resume()
    }

    override fun reset() {
        currentState.reset()
    }

    override fun destroy() {
        currentState.destroy()
    }

    /**
     * Called by the inner loader because this object was passed to it as its listener.
     */
    override fun onAdLoaded(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        currentState.onAdReceived(networkAd, loadMethod)
    }

    override fun onFailedToLoadAllTags() {
        currentState.onFailedToLoadAllTags()
    }

    internal fun createRegularLoader(newNetworkAdList: List<NetworkAd>, searchForCachedAd: Boolean, logger: SmartAdsLogger? = adLoaderLogger) {
        // With retryIntervalInSec = 10 and retryIntervalWithAdInSec = 60, the new loader retries
        // every 10 s when no ad is held and every 60 s when one is.
        val adRetryInterval = if (currentAd == null) { retryIntervalInSec } else { retryIntervalWithAdInSec }

        regularLoader = RegularAdLoader(
            newNetworkAdList,
            adRetryInterval,
            searchForCachedAd,
            this,
            this.adType,
            logger ?: CrazyLogger(RegularAdLoader::class.simpleName)
        ).apply {
            // Copies the identifier so both loaders log under the same identifier.
            loaderLogIdentifier = this@CrazyfallAdLoader.loaderLogIdentifier
        }
    }

    inner class CrazyLogger(className: String? =
        CrazyfallAdLoader::class.simpleName
    ) : SmartAdsLogger {
        /**
         * The identifier is read once, here, so later changes to loaderLogIdentifier do not affect
         * this logger.
         */
        var logger = DefaultLogger(className, adType.logValue, "{$loaderLogIdentifier}")

        private fun getSuffix(ad: NetworkAd?): String {
            // An empty suffix is used when the message concerns no ad. Otherwise the suffix shows
            // the level of currentAd, not the level of the ad passed in, or "-" when none is held.
            return if (ad == null)
                ""
            else
                "// [loaded = " + (currentAd?.level ?: "-") + "]"
        }

        /**
         * The caller's messageSuffix is not forwarded; getSuffix supplies the suffix instead. The
         * other three levels below do the same.
         */
        override fun verbose(message: String, ad: NetworkAd?, messageSuffix: String?) {
            logger.verbose(message, ad, this.getSuffix(ad))
        }

        override fun debug(message: String, ad: NetworkAd?, messageSuffix: String?) {
            logger.debug(message, ad, this.getSuffix(ad))
        }

        override fun warn(message: String, ad: NetworkAd?, messageSuffix: String?) {
            logger.warn(message, ad, this.getSuffix(ad))
        }

        override fun error(message: String, ad: NetworkAd?, messageSuffix: String?) {
            logger.error(message, ad, this.getSuffix(ad))
        }
    }
}
