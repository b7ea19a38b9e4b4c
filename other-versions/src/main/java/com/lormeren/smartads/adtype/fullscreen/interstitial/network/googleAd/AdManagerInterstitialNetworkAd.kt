/*
 * Wraps an Ad Manager interstitial from the Google Mobile Ads SDK behind the shared interstitial
 * network-ad contract. loadAd asks the SDK for an ad and keeps a successful result in
 * publisherInterstitialAd, and isLoaded depends only on that field; the loader listener then hears
 * of success or of a mapped request error. presentAd attaches a full-screen callback and then
 * calls show. The stored ad is cleared once it is shown or fails to show, so each loaded ad can be
 * presented once, and presenting with nothing loaded reports a "not found" error.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network.googleAd

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.interstitial.InterstitialMediationInfo
import com.lormeren.smartads.adtype.fullscreen.interstitial.network.AbstractInterstitialNetworkAd
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.MediationHelper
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
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

internal class AdManagerInterstitialNetworkAd(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener
) : AbstractInterstitialNetworkAd(level, adUnitId, NetworkModel.AD_MANAGER, viewerListener) {

    /**
     * Ad from the last successful load; null before any load, after a failed load, and once the ad
     * has been shown or has failed to show.
     */
    private var publisherInterstitialAd: AdManagerInterstitialAd? = null

    private val logger: NetworkAdLogger = NetworkAdLogger(
        this::class.java.simpleName,
        AdTypeModel.INTERSTITIAL.logValue,
        this
    )

    override val isLoaded: Boolean get() = publisherInterstitialAd != null

    init {
        logger.verbose(prefix = "Creating AdManagerInterstitial")
    }

    override fun loadAd() {
        logger.verbose(prefix = LOG_LOAD)
        // The activity is read with !!, so a missing AdTypeManager instance or activity throws
        // NullPointerException here instead of reaching onAdFailedToLoad; definedTag is passed as
        // the ad unit id.
        AdManagerInterstitialAd.load(
            AdTypeManager.instance?.activity!!,
            definedTag,
            GoogleAdsNetworkAdUtils.createPublisherAdRequest(),
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Dropping any earlier ad makes isLoaded false after a failed reload.
                    publisherInterstitialAd = null

                    logger.verbose(prefix = LOG_FAIL, message = "Load error [code = ${adError.code}]")

                    // The SDK's numeric code goes through toAdRequestError, so a no-fill code
                    // becomes a NO_FILL error and a network error becomes OTHER with a readable
                    // message.
                    adLoaderListener?.onNetworkFailedLoadAd(this@AdManagerInterstitialNetworkAd, adError.code.toAdRequestError())
                }

                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    publisherInterstitialAd = interstitialAd

                    logger.verbose(prefix = LOG_LOADED)

                    // requestedNetwork is set only on success and is derived from definedNetwork
                    // through MediationHelper, not from the SDK response.
                    requestedNetwork = MediationHelper.getInterstitialRequestedNetwork(definedNetwork)

                    // The shared interstitial mediation info is reset before the loader listener
                    // is notified, so the listener sees it already cleared.
                    InterstitialMediationInfo.reset()

                    adLoaderListener?.onNetworkFinishLoadAd(this@AdManagerInterstitialNetworkAd)
                }
            }
        )
    }

    override fun presentAd() {
        logger.verbose(prefix = LOG_PRESENT)
        // Presenting needs a loaded ad; otherwise the viewer listener receives an AD_ERROR with
        // the message "not found".
        if (publisherInterstitialAd != null) {
            // The callback is attached before show so the open, dismiss and show-failure events
            // reach adViewerListener.
            publisherInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    logger.verbose(prefix = LOG_CLOSE)

                    adViewerListener?.onNetworkAdClosed(this@AdManagerInterstitialNetworkAd)
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                    // Clearing the ad makes isLoaded false, so a new load is needed before another
                    // attempt.
                    publisherInterstitialAd = null

                    val networkAdError = NetworkAdPresentationError(NetworkAdPresentationErrorType.AD_ERROR, adError?.message)

                    adViewerListener?.onNetworkAdError(this@AdManagerInterstitialNetworkAd, networkAdError)
                }
                override fun onAdShowedFullScreenContent() {
                    // The ad is dropped as soon as it appears, so isLoaded is already false while
                    // it is on screen and the same ad cannot be shown twice.
                    publisherInterstitialAd = null

                    logger.verbose(prefix = LOG_SHOWN)

                    adViewerListener?.onNetworkAdOpened(this@AdManagerInterstitialNetworkAd)
                }
            }

            // Same !! rule as in loadAd: without an activity this throws.
            publisherInterstitialAd?.show(AdTypeManager.instance?.activity!!)
        } else {
            val networkAdError = NetworkAdPresentationError(NetworkAdPresentationErrorType.AD_ERROR, "not found")

            adViewerListener?.onNetworkAdError(this@AdManagerInterstitialNetworkAd, networkAdError)
        }
    }

    /**
     * selfDestroy here only logs. The stored ad is dropped only while AdTypeManager has an
     * activity; with no activity the ad is kept and isLoaded stays true.
     */
    override fun reset() {
        logger.verbose(prefix = "reset")
        selfDestroy()

        if (AdTypeManager.instance?.activity != null) publisherInterstitialAd = null
    }

    override fun selfDestroy() {
        logger.verbose(prefix = "selfDestroy")
    }

    /**
     * Covers four load codes by name; any other code is reported as OTHER with its number.
     */
    private fun Int.toAdRequestError(): NetworkAdRequestError {
        // For example, ERROR_CODE_NETWORK_ERROR yields OTHER with "Error code network error", and
        // an unlisted code yields OTHER with "Error code: " followed by the number.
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
