/*
 * Wraps a HyBid (PubNative) interstitial in the library's interstitial contract. Construction
 * reads a zone id out of the ad's tag, loadAd builds a fresh HyBidInterstitialAd on the current
 * activity and starts its load, and presentAd shows it. The SDK listener sends load results to the
 * loader listener, and it sends impression, click and dismissal to the viewer listener. The single
 * interstitial reference is the shared state. internalDestroy frees and clears it after a load
 * failure, a dismissal, a failed presentation, reset and selfDestroy, so isLoaded reads false
 * until the next loadAd.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.mopub.mobileads.MoPubErrorCode

import java.io.UnsupportedEncodingException

import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd

internal class PubNativeInterstitialNetworkAd(
        level: Int,
        adUnitId: String,
        viewerListener: NetworkAdViewerListener) :
        AbstractInterstitialNetworkAd(level, adUnitId, NetworkModel.PUBNATIVE, viewerListener) {

    private val logger = NetworkAdLogger(javaClass.simpleName,
            AdTypeModel.INTERSTITIAL.logValue, this)
    /**
     * Needs both the SDK started and a zone decoded from the tag, so a tag without a 'zone' key
     * leaves this false.
     */
    override val isInitialized: Boolean
        get() = HyBid.isInitialized() && zoneId != null

    /**
     * False whenever no ad object exists, which is the state after every internalDestroy.
     */
    override val isLoaded: Boolean
        get() = interstitial?.isReady ?: false

    private var interstitial: HyBidInterstitialAd? = null
    private var zoneId: String? = null

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)
        // The safe call yields null when there is no ad object, for example after a failed load or
        // reset, and that case is reported as a presentation error after clearing state.
        if (interstitial?.show() == null) {
            internalDestroy()
            adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR, "Pubnative presentation error"))
        }
    }

    override fun loadAd() {
        // Without a current activity nothing is built and no loader callback fires.
        AdTypeManager.getInstance()?.activity?.let { context ->
            logger.verbose(LOG_LOAD)
            // Each load builds a new ad object bound to the activity and the decoded zone, which
            // may be null if decoding failed.
            interstitial = HyBidInterstitialAd(context, zoneId, object : HyBidInterstitialAd.Listener {
                override fun onInterstitialLoaded() {
                    logger.verbose(LOG_LOADED)
                    adLoaderListener?.onNetworkFinishLoadAd(this@PubNativeInterstitialNetworkAd)
                }

                override fun onInterstitialLoadFailed(error: Throwable) {
                    logger.verbose(LOG_FAIL + " - [errorMsg = ${error.localizedMessage}]")
                    internalDestroy()
                    // Every load failure is reported as NO_FILL with an empty message, and the
                    // throwable only reaches the log.
                    adLoaderListener?.onNetworkFailedLoadAd(this@PubNativeInterstitialNetworkAd, NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL, ""))
                }

                override fun onInterstitialImpression() {
                    logger.verbose(LOG_SHOWN)
                    adViewerListener?.onNetworkAdOpened(this@PubNativeInterstitialNetworkAd)
                }

                override fun onInterstitialDismissed() {
                    logger.verbose(LOG_CLOSE)
                    // Destroying before notifying means isLoaded is already false when the closed
                    // callback runs.
                    internalDestroy()
                    adViewerListener?.onNetworkAdClosed(this@PubNativeInterstitialNetworkAd)
                }

                override fun onInterstitialClick() {
                    logger.verbose(LOG_CLICK)
                    adViewerListener?.onNetworkAdClicked(this@PubNativeInterstitialNetworkAd)
                }
            })

            // The non-null assertion holds because the reference was assigned just above within
            // the same block.
            interstitial!!.load()
        }
    }

    /**
     * Runs after the property initializers above, so the logger exists and zoneId's null default
     * is applied before being overwritten here; a decoding error leaves it null.
     */
    init {
        logger.verbose("Creating PubNativeInterstitial")
        try {
            val query = URLHelper.decodeQueryString(definedTag)
            zoneId = query["zone"]
        } catch (e: UnsupportedEncodingException) {
            logger.error("Could not decode 'zone' correctly: $definedTag")
        }
    }

    override fun reset() {
        logger.verbose("reset")
        internalDestroy()
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        internalDestroy()
    }

    /*privates*/
    private fun toAdRequestError(errorCode: MoPubErrorCode?): NetworkAdRequestError {
        var type: NetworkAdRequestError.NetworkAdRequestErrorType
        var message: String
        when (errorCode) {
            MoPubErrorCode.NO_FILL -> {
                type = NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL
                message = "No Fill"
            }
            null -> {
                type = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER
                message = "Unknown error"
            }
            else -> {
                type = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER
                message = errorCode.toString()
            }
        }
        return NetworkAdRequestError(type, message)
    }

    private fun internalDestroy() {
        // Releases the SDK object and drops the reference, so isLoaded and presentAd then see no
        // ad.
        interstitial?.destroy()
        interstitial = null
    }
}
