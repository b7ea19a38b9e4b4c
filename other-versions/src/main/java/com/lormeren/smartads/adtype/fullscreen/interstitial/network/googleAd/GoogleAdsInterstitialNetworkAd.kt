/*
 * Loads and shows a Google Mobile Ads interstitial for whichever network model a subclass passes
 * in. loadAd first records the defined network and tag as the requested ones. On success it
 * replaces them with the mediated network and tag taken from the SDK response, keeps the ad in
 * adInterstitial and notifies the loader listener. presentAd attaches a full-screen callback and
 * then calls show, clearing the ad once it is shown or fails to show. reset restores the defined
 * values and, through selfDestroy, drops any held ad.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network.googleAd

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.interstitial.network.AbstractInterstitialNetworkAd
import com.lormeren.smartads.common.mediatedNetwork
import com.lormeren.smartads.common.mediatedTag
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdPresentationError.NetworkAdPresentationErrorType
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdRequestError.NetworkAdRequestErrorType
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.manager.googleAd.GoogleAdsNetworkAdUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal open class GoogleAdsInterstitialNetworkAd(
    level: Int,
    adUnitId: String,
    definedNetwork: NetworkModel,
    viewerListener: NetworkAdViewerListener
) : AbstractInterstitialNetworkAd(level, adUnitId, definedNetwork, viewerListener) {

    /**
     * Ad from the last successful load; isLoaded is true only while this is non-null.
     */
    private var adInterstitial: InterstitialAd? = null

    private val logger: NetworkAdLogger = NetworkAdLogger(
        this::class.java.simpleName,
        AdTypeModel.INTERSTITIAL.logValue,
        this
    )

    override val isLoaded: Boolean get() = adInterstitial != null

    init {
        logger.verbose(prefix = "Creating GoogleAdsInterstitial")
    }

    override fun loadAd() {
        logger.verbose(prefix = LOG_LOAD)

        // Until the SDK answers, the requested network and tag reflect the configured ones, and
        // they stay that way if the load fails.
        requestedNetwork = definedNetwork
        requestedTag = definedTag

        // The activity is read with !!, so a missing AdTypeManager instance or activity throws
        // NullPointerException here; definedTag is passed as the ad unit id.
        InterstitialAd.load(
            AdTypeManager.instance?.activity!!,
            definedTag,
            GoogleAdsNetworkAdUtils.createGoogleAdsAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Clearing the ad makes isLoaded false after a failed reload.
                    adInterstitial = null

                    logger.verbose(prefix = LOG_FAIL, message = "Load error [code = ${adError.code}]")

                    // toAdRequestError maps the SDK code, so a no-fill code gives NO_FILL and
                    // other listed codes give OTHER with a readable message.
                    adLoaderListener?.onNetworkFailedLoadAd(this@GoogleAdsInterstitialNetworkAd, adError.code.toAdRequestError())
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    adInterstitial = interstitialAd

                    // The mediated network and tag come from the response info and replace the
                    // defined values before the listener runs, so the listener reads what actually
                    // served the ad.
                    requestedNetwork = interstitialAd.responseInfo.mediatedNetwork()
                    requestedTag = interstitialAd.responseInfo.mediatedTag()

                    adLoaderListener?.onNetworkFinishLoadAd(this@GoogleAdsInterstitialNetworkAd)

                    logger.verbose(prefix = LOG_LOADED)
                }
            }
        )
    }

    override fun presentAd() {
        logger.verbose(prefix = LOG_PRESENT)
        // With no loaded ad, the viewer listener receives an AD_ERROR with the message "not
        // found".
        if (adInterstitial != null) {
            // The callback is attached before show so the open, dismiss and show-failure events
            // reach adViewerListener.
            adInterstitial?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    logger.verbose(prefix = LOG_CLOSE)

                    adViewerListener?.onNetworkAdClosed(this@GoogleAdsInterstitialNetworkAd)
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    // After a show failure the ad is dropped, so a fresh load is needed before
                    // trying again.
                    adInterstitial = null

                    val networkAdError = NetworkAdPresentationError(NetworkAdPresentationErrorType.AD_ERROR, adError?.message)

                    adViewerListener?.onNetworkAdError(this@GoogleAdsInterstitialNetworkAd, networkAdError)
                }
                override fun onAdShowedFullScreenContent() {
                    // The ad is dropped as soon as it appears, so isLoaded is false while it is on
                    // screen and the ad cannot be presented a second time.
                    adInterstitial = null

                    logger.verbose(prefix = LOG_SHOWN)

                    adViewerListener?.onNetworkAdOpened(this@GoogleAdsInterstitialNetworkAd)
                }
            }

            // Same !! rule as in loadAd: without an activity this throws.
            adInterstitial?.show(AdTypeManager.instance?.activity!!)
        } else {
            val networkAdError = NetworkAdPresentationError(NetworkAdPresentationErrorType.AD_ERROR, "not found")

            adViewerListener?.onNetworkAdError(this@GoogleAdsInterstitialNetworkAd, networkAdError)
        }
    }

    override fun reset() {
        logger.verbose(prefix = "reset")
        // Puts back the defined network and tag that a successful load may have replaced with
        // mediated values, then releases the ad through selfDestroy.
        requestedNetwork = definedNetwork
        requestedTag = definedTag
        selfDestroy()
    }

    override fun selfDestroy() {
        logger.verbose(prefix = "destroy")
        // After this, isLoaded is false until the next successful load.
        adInterstitial = null
    }

    /**
     * Four load codes are mapped by name; any other code is reported as OTHER with its number.
     */
    private fun Int.toAdRequestError(): NetworkAdRequestError {
        // For example, ERROR_CODE_INTERNAL_ERROR yields OTHER with "Error code internal error",
        // and an unlisted code yields OTHER with "Error code: " followed by the number.
        return when (this) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, "Error code internal error")
            AdRequest.ERROR_CODE_INVALID_REQUEST -> NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, "Error code invalid request")
            AdRequest.ERROR_CODE_NETWORK_ERROR -> NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, "Error code network error")
            AdRequest.ERROR_CODE_NO_FILL -> NetworkAdRequestError(NetworkAdRequestErrorType.NO_FILL, NetworkAdRequestErrorType.NO_FILL.name)
            else -> NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, "Error code: $this")
        }
    }

    /**
     * Always reports initialized; this class does no SDK setup check.
     */
    override fun isInitialized(): Boolean = true
}
