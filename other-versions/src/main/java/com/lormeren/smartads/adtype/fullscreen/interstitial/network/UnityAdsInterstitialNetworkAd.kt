/*
 * Adapts Unity Ads interstitials to the library's interstitial contract, with the class itself
 * acting as both the SDK's load listener and its show listener. Construction pulls a game id and a
 * placement from the ad's tag, loadAd asks the SDK to load that placement, and presentAd shows it
 * on the current activity. Because the SDK holds the ad, readiness is tracked in a local flag.
 * Only a successful load sets the flag, and it is cleared when a load starts or fails, when
 * showing fails or completes, and on reset.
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
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

internal class UnityAdsInterstitialNetworkAd(
        level: Int,
        adUnitId: String,
        viewerListener: NetworkAdViewerListener) :
        AbstractInterstitialNetworkAd(level, adUnitId, NetworkModel.UNITY_ADS, viewerListener), IUnityAdsShowListener, IUnityAdsLoadListener {

    private val logger = NetworkAdLogger(javaClass.simpleName,
            AdTypeModel.INTERSTITIAL.logValue, this)
    /**
     * Requires the SDK to be initialized and both tag values decoded; gameId is only checked here
     * and is not passed to load or show.
     */
    override val isInitialized: Boolean
        get() = UnityAds.isInitialized() && gameId != null && placementId != null
    override val isLoaded: Boolean
        get() = placementIsLoaded

    private var gameId: String? = null
    private var placementId: String? = null
    private var placementIsLoaded: Boolean = false

    /**
     * Placed after the field declarations so their null defaults are applied before these
     * assignments, and any decoding exception leaves both ids null.
     */
    init {
        logger.verbose("Creating UnityAdsInterstitial")
        try {
            val query = URLHelper.decodeQueryString(definedTag)
            this.gameId = query["gameId"]
            this.placementId = query["placement"]
        } catch (e: Exception) {
            logger.error("Could not decode definedTag correctly: $definedTag")
        }
    }

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)
        // Asserts that a manager exists; the show listener callbacks below report the outcome.
        UnityAds.show(AdTypeManager.getInstance()!!.activity, placementId, this)
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        // Cleared first so a true value left from an earlier load cannot report readiness while
        // this request is pending.
        placementIsLoaded = false
        // Throws if no placement was decoded, the same case in which isInitialized reads false.
        UnityAds.load(placementId!!, this)
    }

    override fun reset() {
        logger.verbose("reset")
        placementIsLoaded = false
    }

    override fun selfDestroy() {
        // Only logs, since this class holds no SDK object to release.
        logger.verbose("selfDestroy")
    }

    /********************************************************/
    /* UnityAdsLoadListener                                 */
    /********************************************************/
    override fun onUnityAdsAdLoaded(placementId: String?) {
        logger.verbose(LOG_LOADED)
        placementIsLoaded = true
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
        logger.verbose(LOG_FAIL, "[error = $message]")
        placementIsLoaded = false
        // Only the SDK's NO_FILL maps to NO_FILL, and any other error or a null error becomes
        // OTHER. The message is the enum name, e.g. "NO_FILL", or the text "null" when no error is
        // given.
        val errorType = if(error == UnityAds.UnityAdsLoadError.NO_FILL) NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL else NetworkAdRequestError.NetworkAdRequestErrorType.OTHER
        adLoaderListener?.onNetworkFailedLoadAd(this, NetworkAdRequestError(errorType,
                error?.name.toString()))
    }

    /********************************************************/
    /* UnityAdsShowListener                                 */
    /********************************************************/
    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
        logger.verbose(LOG_FAIL, "[error = $message]")
        // A failed show clears the loaded state, so a new loadAd is needed before presenting
        // again.
        placementIsLoaded = false
        adViewerListener?.onNetworkAdError(this,
                NetworkAdPresentationError(NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                        message))
    }

    override fun onUnityAdsShowStart(placementId: String?) {
        logger.verbose(LOG_SHOWN)
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdClicked(this)
    }

    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        logger.verbose(LOG_CLOSE)
        // Completion is reported as a close whatever the completion state, and the placement must
        // then be loaded again.
        placementIsLoaded = false
        adViewerListener?.onNetworkAdClosed(this)
    }
}
