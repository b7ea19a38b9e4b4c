/*
 * Wraps a Criteo interstitial as a network ad: the constructor pulls a "tag" value out of the
 * adUnitId query string, and loadAd builds a fresh CriteoInterstitial from that tag and registers
 * this object as its listener. Criteo callbacks then go out as loader events (received or failed)
 * or viewer events (opened, clicked, closed). presentAd shows the ad only when Criteo reports it
 * loaded, and reports an error otherwise. reset and selfDestroy detach the listener and drop the
 * interstitial, so the next loadAd starts from a new instance.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import com.criteo.publisher.CriteoErrorCode
import com.criteo.publisher.CriteoInterstitial
import com.criteo.publisher.CriteoInterstitialAdListener
import com.criteo.publisher.model.InterstitialAdUnit
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdPresentationError.NetworkAdPresentationErrorType
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdRequestError.NetworkAdRequestErrorType
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import java.io.UnsupportedEncodingException

class CriteoInterstitialNetworkAd @Throws(UnsupportedEncodingException::class) constructor(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener
) :
    AbstractInterstitialNetworkAd(level, adUnitId, NetworkModel.CRITEO, viewerListener),
    CriteoInterstitialAdListener {

    private val logger: NetworkAdLogger =
        NetworkAdLogger(javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)
    /**
     * Set once in init. It stays null when the adUnitId has no "tag" parameter, and then the ad
     * counts as not initialized and every loadAd fails.
     */
    private var tag: String? = null
    private var interstitial: CriteoInterstitial? = null

    override val isInitialized: Boolean
        get() = tag != null

    init {
        logger.verbose("Creating CriteoInterstitial")
        val queryParameterMap = URLHelper.decodeQueryString(adUnitId)
        // A missing tag is only logged here; the failure is reported to the loader listener later,
        // from loadAd.
        when (val tagUserString = queryParameterMap["tag"]) {
            null -> logger.error("Could not decode 'tag' correctly: $adUnitId")
            else -> tag = tagUserString
        }
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        // Inside this apply, this is the tag string. The inner apply's this is the
        // CriteoInterstitial, so the listener needs the qualified this@ form.
        tag?.apply {
            interstitial =
                CriteoInterstitial(InterstitialAdUnit(this)).apply {
                    setCriteoInterstitialAdListener(this@CriteoInterstitialNetworkAd)
                    loadAd()
                }
        } ?: run {
            adLoaderListener?.onNetworkFailedLoadAd(
                this, NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "CriteoInterstitial was not setup correctly"
                )
            )
        }
    }

    /**
     * Before the first loadAd, or after selfDestroy, interstitial is null and this is false.
     */
    override val isLoaded: Boolean
        get() = interstitial?.isAdLoaded ?: false

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)
        // Two failure cases give different messages: no interstitial at all (the run branch,
        // reached only when interstitial is null) versus an interstitial that has not finished
        // loading.
        interstitial?.apply {
            when (isAdLoaded) {
                true -> show()
                false -> adViewerListener?.onNetworkAdError(
                    this@CriteoInterstitialNetworkAd,
                    NetworkAdPresentationError(
                        NetworkAdPresentationErrorType.AD_ERROR,
                        "CriteoInterstitial is not loaded yet"
                    )
                )
            }
        } ?: run {
            adViewerListener?.onNetworkAdError(
                this,
                NetworkAdPresentationError(
                    NetworkAdPresentationErrorType.AD_ERROR,
                    "CriteoInterstitial was not initialized correctly"
                )
            )
        }
    }

    override fun reset() {
        logger.verbose("reset")
        selfDestroy()
    }

    /**
     * Clears the listener before dropping the reference, so a late callback from the discarded
     * interstitial cannot reach this object's listeners.
     */
    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        interstitial?.setCriteoInterstitialAdListener(null)
        interstitial = null
    }

    /**
     * The received instance is not checked against the interstitial field; any call counts as this
     * ad finishing its load.
     */
    override fun onAdReceived(criteoInterstitial: CriteoInterstitial) {
        logger.verbose(LOG_LOADED)
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onAdFailedToReceive(code: CriteoErrorCode) {
        // Used as an expression, so the when must cover every CriteoErrorCode; these four cases
        // are what compile here. Only no-fill keeps its own type, and the other three map to OTHER
        // with the code in the message.
        val error: NetworkAdRequestError = when (code) {
            CriteoErrorCode.ERROR_CODE_NO_FILL -> {
                NetworkAdRequestError(
                    NetworkAdRequestErrorType.NO_FILL,
                    NetworkAdRequestErrorType.NO_FILL.name
                )
            }
            CriteoErrorCode.ERROR_CODE_NETWORK_ERROR -> {
                NetworkAdRequestError(
                    NetworkAdRequestErrorType.OTHER, "Criteo error $code: Network Error"
                )
            }
            CriteoErrorCode.ERROR_CODE_INTERNAL_ERROR -> {
                NetworkAdRequestError(
                    NetworkAdRequestErrorType.OTHER, "Criteo error $code: Internal Error"
                )
            }
            CriteoErrorCode.ERROR_CODE_INVALID_REQUEST -> {
                NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, "Criteo error $code: Invalid Request")
            }
        }
        logger.verbose("$LOG_FAIL - [errorMsg = $error]")
        adLoaderListener?.onNetworkFailedLoadAd(this, error)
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
}
