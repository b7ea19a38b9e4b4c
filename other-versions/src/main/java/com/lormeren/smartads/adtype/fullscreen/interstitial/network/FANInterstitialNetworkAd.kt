/*
 * Adapts an Audience Network InterstitialAd to the network-ad interface. The SDK ad object is
 * created in init from the AdTypeManager activity and the placement. loadAd attaches this object
 * as the listener through the load config, and SDK callbacks are passed on to the loader or viewer
 * listener. reset destroys the current SDK ad and builds a new one so it can be loaded again.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

class FANInterstitialNetworkAd(
    level: Int,
    placement: String,
    viewerListener: NetworkAdViewerListener
) :
    AbstractInterstitialNetworkAd(level, placement, NetworkModel.AUDIENCE_NETWORK, viewerListener),
    InterstitialAdListener {

    private val logger: NetworkAdLogger =
        NetworkAdLogger(javaClass.simpleName, AdTypeModel.INTERSTITIAL.logValue, this)
    override val isInitialized: Boolean
        get() = true

    /**
     * Replaced in reset whenever an activity is available; otherwise it keeps pointing at the
     * destroyed instance.
     */
    private var interstitialFanAd: InterstitialAd

    /**
     * An ad the SDK has invalidated counts as not loaded even when isAdLoaded is still true.
     */
    override val isLoaded: Boolean
        get() = interstitialFanAd.isAdLoaded && !interstitialFanAd.isAdInvalidated

    init {
        logger.verbose("Creating FANInterstitial")
        // The !! throws a NullPointerException during construction if AdTypeManager.instance or
        // its activity is null.
        interstitialFanAd = InterstitialAd(
            AdTypeManager.instance?.activity!!,
            placement
        )
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        interstitialFanAd.loadAd(
            interstitialFanAd.buildLoadAdConfig()
                .withAdListener(this)
                .build()
        )
    }

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)
        // Calls show without checking isLoaded first; callers are expected to check isLoaded
        // before presenting.
        interstitialFanAd.show()
    }

    override fun reset() {
        logger.verbose("resetting")
        selfDestroy()
        // If no activity is available, no new ad is created and the destroyed one stays in the
        // field.
        AdTypeManager.instance?.activity?.let {
            interstitialFanAd = InterstitialAd(it, definedTag)
        }
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        interstitialFanAd.destroy()
    }

    /*** PUBLIC LISTENER ***/

    override fun onInterstitialDisplayed(ad: Ad) {
        logger.verbose(LOG_SHOWN)
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onInterstitialDismissed(ad: Ad) {
        logger.verbose(LOG_CLOSE)
        adViewerListener?.onNetworkAdClosed(this)
    }

    /**
     * Every SDK error is reported through onLoadError as a load failure.
     */
    override fun onError(ad: Ad, adError: AdError) {
        logger.verbose(LOG_FAIL, "[errorMsg = ${adError.errorMessage}] [errorCode = ${adError.errorCode}]")
        onLoadError(adError)
    }

    override fun onAdLoaded(ad: Ad) {
        logger.verbose(LOG_LOADED)
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onAdClicked(ad: Ad) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onLoggingImpression(ad: Ad) {
        logger.verbose("onLoggingImpression")
    }

    /*** Ad Types Callbacks Error Handler ***/

    private fun onLoadError(adError: AdError) {
        // The error code 1001 path gives NO_FILL; any other code gives OTHER. Both keep the SDK's
        // error message.
        var error: NetworkAdRequestError
        when (adError.errorCode) {
            AdError.NO_FILL_ERROR_CODE -> {
                error = NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                    adError.errorMessage
                )
            }
            else -> {
                error = NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    adError.errorMessage
                )
            }
        }
        adLoaderListener?.onNetworkFailedLoadAd(this, error)
    }
}
