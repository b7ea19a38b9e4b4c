/*
 * Wraps an AppLovin SDK interstitial for the ad framework. loadAd asks the SDK's ad service for
 * the next ad, either for the zone read from definedTag or for the generic interstitial size, and
 * this object receives the result as the load listener. A received ad is kept in currentAd, which
 * drives isLoaded. presentAd hands that ad to a dialog built by createAd, and the dialog's
 * display, click and hide callbacks are forwarded to the viewer listener. Display clears
 * currentAd, so a later presentation needs a new loadAd; reset detaches the listeners and builds a
 * fresh dialog from the manager's current activity.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import android.content.Context

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

import java.io.UnsupportedEncodingException

class AppLovinInterstitialNetworkAd(
        level: Int,
        adUnitId: String,
        viewerListener: NetworkAdViewerListener)
    : AbstractInterstitialNetworkAd(level, adUnitId, NetworkModel.APPLOVIN, viewerListener, null, null),
        AppLovinAdClickListener,
        AppLovinAdDisplayListener,
        AppLovinAdLoadListener,
        AppLovinAdVideoPlaybackListener {

    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.INTERSTITIAL.logValue, this)
    /**
     * The `!!` throws a NullPointerException during construction if the manager or its activity is
     * null.
     */
    private val appLovinSDK : AppLovinSdk = AppLovinSdk.getInstance(AdTypeManager.instance?.activity!!)

    /**
     * Stays null when the tag has no "zone" entry or decoding fails; loadAd then falls back to a
     * size-based request.
     */
    private var zoneId: String? = null
    private var interstitialAdDialog: AppLovinInterstitialAdDialog

    private var currentAd : AppLovinAd? = null
    /**
     * True only between adReceived storing an ad and adDisplayed clearing it.
     */
    override val isLoaded: Boolean
        get() = (currentAd!=null)
    override val isInitialized: Boolean
        get() = true

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        // With a zone such as "abc" the zone request is made; with a null zoneId the run branch
        // requests by AppLovinAdSize.INTERSTITIAL instead.
        zoneId?.let {
            appLovinSDK.adService.loadNextAdForZoneId(it, this)
        } ?: run {
            appLovinSDK.adService.loadNextAd( AppLovinAdSize.INTERSTITIAL, this)
        }
    }

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)
        // currentAd is not cleared here but in adDisplayed, so isLoaded stays true until the SDK
        // confirms the ad was shown.
        currentAd?.let {
            interstitialAdDialog.showAndRender(it)

        } ?: run {
            logger.verbose("AppLovin currentAd is null")
            // A missing ad is reported to the viewer as an AD_EXPIRED presentation error rather
            // than thrown.
            adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_EXPIRED, "AppLovin currentAd is null"))
        }
    }

    override fun reset() {
        logger.verbose("reset")
        // Detaches the old dialog first. If no activity is available, that detached dialog stays
        // in place and sends no more display or click callbacks.
        selfDestroy()
        AdTypeManager.instance?.activity?.let {
            interstitialAdDialog = createAd(it)
        }
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")

        interstitialAdDialog.setAdClickListener(null)
        interstitialAdDialog.setAdDisplayListener(null)
        interstitialAdDialog.setAdLoadListener(null)
    }

    /**
     * Runs after the property initializers above it, so appLovinSDK is ready for createAd and
     * zoneId's null initializer cannot overwrite the parsed value.
     */
    init {
        logger.verbose("Creating AppLovinInterstitial")

        // Get zone id
        try {
            // Takes the "zone" entry from the map that URLHelper decodes from definedTag; a
            // missing key yields null.
            zoneId = URLHelper.decodeQueryString(definedTag)["zone"] as String?
        } catch (uee: UnsupportedEncodingException) {
            logger.error("Could not decode 'zone' correctly: ${definedTag}")
        }
        interstitialAdDialog = createAd(AdTypeManager.instance?.activity!!)
    }

    override fun adClicked(ad: AppLovinAd?) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdClicked(this)
    }

    /**
     * Playback progress is only logged and nothing is forwarded to the listeners.
     */
    override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
        logger.verbose("Video Ended")
    }

    override fun videoPlaybackBegan(ad: AppLovinAd?) {
        logger.verbose("Video Started")
    }



    override fun adHidden(ad: AppLovinAd?) {
        logger.verbose(LOG_CLOSE)
        adViewerListener?.onNetworkAdClosed(this)
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        logger.verbose(LOG_SHOWN)
        // Clearing here makes isLoaded false as soon as the ad is on screen.
        currentAd = null
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun adReceived(ad: AppLovinAd?) {
        logger.verbose(LOG_LOADED)
        // Stores the delivered ad so isLoaded and presentAd can see it before the loader listener
        // is told.
        currentAd = ad
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun failedToReceiveAd(errorCode: Int) {
        logger.verbose(LOG_FAIL, "Load error [code = $errorCode]")
        adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(errorCode))
    }

    /**
     * Only the display, click and video listeners are attached, because load results arrive
     * through adService with this object passed directly in loadAd.
     */
    private fun createAd(context: Context) : AppLovinInterstitialAdDialog {
        return AppLovinInterstitialAd.create(appLovinSDK, context).apply {
            setAdDisplayListener(this@AppLovinInterstitialNetworkAd)
            setAdClickListener(this@AppLovinInterstitialNetworkAd)
            setAdVideoPlaybackListener(this@AppLovinInterstitialNetworkAd)
        }
    }

    /**
     * Code 204 maps to NO_FILL, with the type name as its message; any other code maps to OTHER,
     * so -1 becomes "Error code: -1".
     */
    private fun toAdRequestError(errorCode: Int) = when (errorCode) {
        204 -> NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL, NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.name)
        else -> NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER, "Error code: $errorCode")
    }
}
