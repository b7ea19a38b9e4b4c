/*
 * Drives a test interstitial from the LormerenTestAdInterstitial SDK, set up from a string map of
 * behaviour settings. The test ad is built once in init with this object as its listener. Its
 * callbacks are passed on as loader or viewer events, in the same way as the real network
 * adapters.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import com.lormeren.gazeustestad.sdk.LormerenTestAdInterstitial
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

class LormerenTestInterstitialNetworkAd(
    level: Int,
    val placement: String,
    val config: Map<String, String>,
    viewerListener: NetworkAdViewerListener,
    logger: NetworkAdLogger? = null
) :
    AbstractInterstitialNetworkAd(level, placement, NetworkModel.LORMEREN_TEST, viewerListener),
    LormerenTestAdInterstitial.InterstitialLormerenTestAdListener {

    /**
     * Uses the injected logger when one is passed; otherwise it creates its own. This lets callers
     * supply a logger of their choice.
     */
    private val logger: NetworkAdLogger =
        logger ?: NetworkAdLogger(javaClass.simpleName, AdTypeModel.INTERSTITIAL.logValue, this)
    private val interstitialLormerenAd: LormerenTestAdInterstitial

    /**
     * A loaded test ad that has expired is treated as not loaded.
     */
    override val isLoaded: Boolean
        get() = interstitialLormerenAd.isLoaded && !interstitialLormerenAd.isExpired

    override val isInitialized: Boolean
        get() = true

    init {
        // Each key falls back to a default when absent, for example an empty map gives loadDelay 1
        // and expirationTime 3600 / 2 = 1800. A non-numeric value makes toLong or toInt throw
        // NumberFormatException. toBoolean is true only for "true", ignoring case, so "yes" reads
        // as false.
        interstitialLormerenAd = LormerenTestAdInterstitial(
            placement,
            config["loadDelay"]?.toLong() ?: 1,
            config["expirationTime"]?.toLong() ?: 3600 / 2,
            config["dismissCallbackProbability"]?.toInt() ?: 100,
            config["loadSuccessProbability"]?.toInt() ?: 100,
            config["loadCallbackShouldBeFired"]?.toBoolean() ?: true,
            config["presentationSuccessProbability"]?.toInt() ?: 100,
            config["presentationCallbackShouldBeFired"]?.toBoolean() ?: true,
            config["skipLoad"]?.toInt() ?: 0,
            config["cached"]?.toBoolean() ?: false,
            this
        )
    }

    override fun loadAd() {
        logger.verbose("loadAd")
        interstitialLormerenAd.load()
    }

    override fun presentAd() {
        logger.verbose("presentAd")
        // When no activity is available nothing is shown and no callback fires.
        AdTypeManager.instance?.activity?.let { interstitialLormerenAd.show(it) }
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        interstitialLormerenAd.destroy()
    }

    /**
     * Only destroys the test ad. The field is a val, so no new test ad object is created here.
     */
    override fun reset() {
        selfDestroy()
    }

    /*** PUBLIC LISTENER ***/

    override fun onAdLoaded() {
        logger.verbose(LOG_LOADED)
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    /**
     * The SDK's errorCode is ignored; every load failure is reported as OTHER with a fixed
     * message.
     */
    override fun onAdFailedToLoad(errorCode: Int) {
        logger.verbose(LOG_FAIL)
        adLoaderListener?.onNetworkFailedLoadAd(
            this,
            NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "NETWORK TEST ERROR"
            )
        )
    }

    override fun onAdClicked() {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onAdOpened() {
        logger.verbose(LOG_SHOWN)
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onAdClosed() {
        logger.verbose(LOG_CLOSE)
        adViewerListener?.onNetworkAdClosed(this)
    }

    /**
     * Presentation failures go to the viewer listener with the AD_ERROR type, unlike load
     * failures, which go to the loader listener.
     */
    override fun onAdFailedToPresent() {
        logger.verbose(LOG_FAIL)
        adViewerListener?.onNetworkAdError(
            this, NetworkAdPresentationError(
                NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                "Falha ao apresentar o lormeren teste"
            )
        )
    }
}
