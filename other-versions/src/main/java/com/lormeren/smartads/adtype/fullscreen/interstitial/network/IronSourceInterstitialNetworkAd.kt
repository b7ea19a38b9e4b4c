/*
 * Adapts IronSource interstitials, addressed by an instance id, to the abstract interstitial
 * contract. The constructor reads the id from the tag and registers this object with
 * IronSourceRouter. The router later calls the InterstitialListener methods, which forward load
 * results to adLoaderListener and open, close, click and show-failure events to adViewerListener.
 * Readiness and initialization are read from the router on each access, not stored here.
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
import com.lormeren.smartads.networkAd.manager.ironSource.IronSourceRouter
import com.lormeren.smartads.networkAd.manager.ironSource.IronSourceRouterListener

class IronSourceInterstitialNetworkAd(
    level: Int,
    tag: String,
    viewerListener: NetworkAdViewerListener
) : AbstractInterstitialNetworkAd(
    level,
    tag,
    NetworkModel.IRON_SOURCE,
    viewerListener
),
    IronSourceRouterListener.InterstitialListener {
    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.INTERSTITIAL.logValue, this)
    private var instanceId: String? = null

    init {
        logger.verbose("Creating IronSourceInterstitial")
        try {
            // Looks up the "instanceId" entry in the map decoded from tag; if the entry is
            // missing, instanceId!! throws, the catch only logs, and instanceId stays null with no
            // listener registered.
            instanceId = URLHelper.decodeQueryString(tag)["instanceId"]
            IronSourceRouter.addInterstitialListener(instanceId!!, this)
        } catch (e: Exception) {
            logger.error("Could not decode definedTag correctly: $tag")
        }
    }

    /**
     * Stays false while instanceId is null, even once the router itself is initialized.
     */
    override val isInitialized: Boolean get() {
        return instanceId != null && IronSourceRouter.initialized
    }

    override val isLoaded: Boolean get() {
        return instanceId != null && IronSourceRouter.isInterstitialReady(
            instanceId!!
        )
    }

    /**
     * Needs a current activity and a parsed instanceId; the outcome reaches this object only when
     * the router calls onAdLoaded or onAdFailedToLoad.
     */
    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        IronSourceRouter.requestInterstitial(
            AdTypeManager.instance?.activity!!,
            instanceId!!
        )
    }

    override fun presentAd() {
        logger.verbose(LOG_PRESENT)
        IronSourceRouter.showInterstitial(instanceId!!)
    }

    /**
     * Only logs, because the router, not this object, holds the per-instance ad state.
     */
    override fun reset() {
        logger.verbose("reset - An IronSource ad cannot be reset")
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
    }

    override fun onAdLoaded() {
        logger.verbose(LOG_LOADED)
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onAdFailedToLoad(error: NetworkAdRequestError) {
        logger.verbose(LOG_FAIL, "[error = " + error.msg + "]")
        adLoaderListener?.onNetworkFailedLoadAd(this, error)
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
     * Leaving the application is reported to the viewer listener as a click.
     */
    override fun onAdLeftApplication() {
        logger.verbose(LOG_LEAVE_APPLICATION)
        adViewerListener?.onNetworkAdClicked(this)
    }

    /**
     * Show failures go to the viewer listener as AD_ERROR with the router's message, not to the
     * loader listener.
     */
    override fun onAdShowFailed(message: String) {
        logger.verbose(LOG_FAIL + " to present")
        adViewerListener?.onNetworkAdError(
            this,
            NetworkAdPresentationError(
                NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                message
            )
        )
    }
}
