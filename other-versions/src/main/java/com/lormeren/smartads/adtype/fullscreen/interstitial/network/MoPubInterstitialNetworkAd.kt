/*
 * Wraps a MoPubInterstitial for mediation and translates its callbacks into loader-listener events
 * (load success or failure) and viewer-listener events (shown, dismissed, clicked). The single
 * interstitial field is the shared state. Each loadAd destroys the previous instance and creates a
 * fresh one bound to the current activity, with this object as its listener. A successful load
 * also records the requested network and tag through MediationHelper before notifying. presentAd
 * shows only a ready instance and otherwise reports a presentation error.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network

import android.app.Activity

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.interstitial.InterstitialMediationInfo
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.MediationHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

class MoPubInterstitialNetworkAd(level: Int, adUnitId: String, viewerListener: NetworkAdViewerListener) :
    AbstractInterstitialNetworkAd(
        level,
        adUnitId,
        NetworkModel.MOPUB,
        viewerListener
    ), MoPubInterstitial.InterstitialAdListener {
    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.INTERSTITIAL.logValue, this)
    /**
     * Null until the first loadAd or reset creates an instance; internalDestroy does not clear it,
     * so it can point to a destroyed instance until createAd runs again.
     */
    private var interstitial: MoPubInterstitial? = null

    private fun createAd(activity: Activity, adUnitId: String): MoPubInterstitial {
        val ad = MoPubInterstitial(activity, adUnitId)
        ad.interstitialAdListener = this
        return ad
    }

    /**
     * The listener is detached before destroy so the old instance no longer calls back into this
     * object.
     */
    private fun internalDestroy() {
        interstitial?.interstitialAdListener = null
        interstitial?.destroy()
    }

    /**
     * Constant, so mediation never waits on an initialization step for this network.
     */
    override val isInitialized = true

    override val isLoaded: Boolean get() {
        return interstitial?.isReady ?: false
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)

        // Discards any earlier instance first, so every load runs on a fresh MoPubInterstitial.
        internalDestroy()
        // With no current activity nothing is created and no listener is notified.
        AdTypeManager.instance?.activity?.let { activity ->
            interstitial = createAd(activity, definedTag)
            interstitial?.let {
                // The result arrives later through onInterstitialLoaded or onInterstitialFailed.
                it.load()
            } ?: run {
                // The interstitial could not be created
                adLoaderListener?.onNetworkFailedLoadAd(
                    this, NetworkAdRequestError(
                        NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                        "Could not instantiate MoPubInterstitial when trying to load"
                    )
                )
            }
        }
    }

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)

        // Three outcomes: a ready instance is shown, an unready one reports "not loaded yet", and
        // a null field falls through to the "not initialized" error below.
        interstitial?.let { ad ->
            if (ad.isReady) {
                ad.show()
                return
            } else {
                adViewerListener?.onNetworkAdError(
                    this,
                    NetworkAdPresentationError(
                        NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                        "MoPubInterstitial is not loaded yet"
                    )
                )
                return
            }
        }
        // No interstitial has been created yet
        adViewerListener?.onNetworkAdError(
            this,
            NetworkAdPresentationError(
                NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                "MoPubInterstitial was not initialized correctly"
            )
        )
    }

    override fun reset() {
        logger.verbose("reset")

        // Recreates the instance without loading it, so isLoaded stays false until the next
        // loadAd.
        selfDestroy()
        AdTypeManager.instance?.activity?.let { activity ->
            interstitial = createAd(activity, definedTag)
        }
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")

        internalDestroy()
    }

    override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
        logger.verbose(LOG_LOADED)

        // These fields are set and InterstitialMediationInfo is reset before the loader listener
        // runs, so the listener already sees the new values.
        this.requestedNetwork = MediationHelper.getInterstitialRequestedNetwork(definedNetwork)
        this.requestedTag = MediationHelper.getInterstitialRequestedTag(definedTag)
        InterstitialMediationInfo.reset()
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
        logger.verbose(LOG_SHOWN)
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
        logger.verbose(LOG_FAIL + " - [errorMsg = $errorCode]")
        // Immediately Clean Up
        internalDestroy()
        adLoaderListener?.onNetworkFailedLoadAd(this, errorCode.toAdRequestError())
    }

    /**
     * Maps NO_FILL to a NO_FILL error with "No Fill"; any other code, such as a timeout code,
     * becomes OTHER with the code's string form, and a null code becomes OTHER with "Unknown
     * error".
     */
    private fun MoPubErrorCode?.toAdRequestError(): NetworkAdRequestError {
        return when (this) {
            MoPubErrorCode.NO_FILL -> {
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                    "No Fill"
                )
            }
            else -> {
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    this?.toString() ?: "Unknown error"
                )
            }
        }
    }

    override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
        logger.verbose(LOG_CLOSE)
        adViewerListener?.onNetworkAdClosed(this)
    }

    override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
        logger.verbose(LOG_CLICK)
        // Clicks go only to the viewer listener; nothing is sent to the loader listener.
        adViewerListener?.onNetworkAdClicked(this)
    }
}
