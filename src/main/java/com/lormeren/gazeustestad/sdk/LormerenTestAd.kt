/*
 * Simulates an ad whose outcomes are driven by probabilities and delays. load() hands its settings
 * to LormerenTestAdSDK, which later routes callbacks back to this instance by matching its
 * hashCode under the tag. The SDK callbacks update isLoaded and isExpired, then forward to the
 * app's listener, gated either by the presentation flag or by the dismiss probability. An
 * expiration timer built in init sets isExpired when it finishes, and subclasses decide when that
 * timer runs.
 */
package com.lormeren.gazeustestad.sdk

import com.lormeren.gazeustestad.common.SmartUtils
import com.lormeren.gazeustestad.common.StateConsciousTimer
import com.lormeren.gazeustestad.common.isNegative
import com.lormeren.gazeustestad.common.log.DefaultLogger
import com.lormeren.gazeustestad.common.log.SmartAdsLogger
import java.security.InvalidParameterException

/**
 * Simulated ad that subscribes itself to LormerenTestAdSDK under its tag when it is built, so
 * destroy() is needed to drop it from the registry.
 */
abstract class LormerenTestAd(val tag: String,
                            private val loadDelay: Long,
                            expirationTime: Long,
                            val dismissCallbackProbability: Int,
                            private val loadSuccessProbability: Int,
                            private val loadCallbackShouldBeFired: Boolean,
                            val presentationSuccessProbability: Int,
                            private val presentationCallbackShouldBeFired: Boolean,
                            private val skipLoad: Int = 0,
                            val forceCache: Boolean = false,
                            var listener: LormerenTestAdListener?,
                            logger: SmartAdsLogger? = null) : LormerenTestAdSDK.LormerenTestAdSDKListener {

    val logger: SmartAdsLogger = logger ?: DefaultLogger(javaClass.simpleName, "LormerenTestAd")

    /**
     * Set true at construction only when skipLoad is 0 and forceCache is on, set by onLastSkip
     * when forceCache is on, set by subclasses on a successful load, and cleared by onAdOpened.
     */
    var isLoaded: Boolean = false
    var isExpired: Boolean = false
    val expirationTimer: StateConsciousTimer

    private val expirationTimerListener = object : StateConsciousTimer.ConsciousTimerListener {
        override fun onTimerFinished() {
            this@LormerenTestAd.logger.verbose("Time expired")
            isExpired = true
        }
    }

    init {
        this.isLoaded = skipLoad == 0 && forceCache

        // Validation runs before subscribing, so a constructor that throws leaves nothing in the
        // SDK registry; zero passes these checks.
        if (loadDelay.isNegative()
                || expirationTime.isNegative()
                || dismissCallbackProbability.isNegative()
                || loadSuccessProbability.isNegative()
                || presentationSuccessProbability.isNegative()) {
            throw InvalidParameterException("All probabilities and delays must be positive")
        }

        // The timer is given expirationTime scaled by 1000, so 30 becomes 30000.
        expirationTimer = StateConsciousTimer(expirationTime * 1000)

        // Inside with, this is the SDK object, so the ad must be passed as this@LormerenTestAd.
        with(LormerenTestAdSDK) {
            subscribe(tag, this@LormerenTestAd)
        }

        expirationTimer.listener = expirationTimerListener
    }

    fun load() {
        logger.verbose("Requesting SDK to load some ad")
        // Passing hashCode() lets the SDK pick this instance out of all ads sharing the tag when
        // the load result is delivered.
        LormerenTestAdSDK.load(tag, hashCode(), skipLoad, loadDelay,
                loadSuccessProbability, loadCallbackShouldBeFired)
    }

    /**
     * When presentationCallbackShouldBeFired is false the block is dropped and only a debug line
     * is logged, so the listener hears of neither success nor failure.
     */
    fun executeIfPresentationCallbackShouldBeFired(codeBlock: () -> Unit) {
        if (presentationCallbackShouldBeFired) {
            codeBlock()
        } else {
            logger.debug("The callback for presentation events are disabled. " +
                    "The ad will not be presented and SDK will not notify the failure")
        }
    }

    fun destroy() {
        LormerenTestAdSDK.unsubscribe(tag, this)
        expirationTimer.reset()
    }

    /**
     * Not gated by the presentation flag; whether load callbacks arrive at all is decided in the
     * SDK from loadCallbackShouldBeFired.
     */
    override fun onAdFailedToLoad(errorCode: Int) {
        listener?.onAdFailedToLoad(errorCode)
    }

    override fun onAdClicked() {
        executeIfPresentationCallbackShouldBeFired {
            listener?.onAdClicked()
        }
    }

    override fun onAdOpened() {
        // Cleared before the gate, so the ad counts as used even when its listener is not told
        // that it opened.
        isLoaded = false
        executeIfPresentationCallbackShouldBeFired {
            listener?.onAdOpened()
        }
    }

    override fun onAdClosed() {
        // Closing is filtered by dismissCallbackProbability rather than the presentation flag; the
        // first block runs when the check passes, and the second only logs.
        SmartUtils.checkProbability(dismissCallbackProbability, {
            logger.debug("The ad was closed and the probability to send this event to listener was satisfied " +
                    "[requiredProbability = $dismissCallbackProbability][calculatedProbability = $it]")
            listener?.onAdClosed()
        }, {
            logger.debug("The ad was closed, but the probability to send this event to listener was not satisfied " +
                    "[requiredProbability = $dismissCallbackProbability][calculatedProbability = $it]")
        })
    }
    override fun onLastSkip() {
        logger.verbose("onLastSkip with forceCache = $forceCache")
        // The SDK calls this on the final skipped load attempt and then reports onAdFailedToLoad
        // right after, so a forceCache ad ends up marked loaded despite that failure.
        if (forceCache) {
            isLoaded = true
            isExpired = false
        }
    }

    interface LormerenTestAdListener {
        fun onAdFailedToLoad(errorCode: Int)
        fun onAdClicked()
        fun onAdOpened()
        fun onAdClosed()
        fun onAdFailedToPresent()
    }
}
