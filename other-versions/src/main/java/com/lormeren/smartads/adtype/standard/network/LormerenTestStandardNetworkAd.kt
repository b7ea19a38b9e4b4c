/*
 * Test-network banner driven by a string config map. Each behaviour setting (delay, expiry,
 * success probabilities, whether callbacks fire, skip count, caching) is parsed once at
 * construction and falls back to a default when its key is absent. loadAd builds a fresh
 * LormerenTestAdStandard from those values, with this object as its listener, and starts it
 * loading. onAdLoaded places the delivered banner into a FrameLayout, which is what getView
 * returns. The other callbacks pass failures, clicks and closes on to the loader or viewer
 * listener.
 */
package com.lormeren.smartads.adtype.standard.network

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.lormeren.gazeustestad.sdk.LormerenTestAdStandard
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.standard.StandardMediationInfo
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.MediationHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

internal class LormerenTestStandardNetworkAd(
    level: Int,
    adUnitId: String,
    val config: Map<String, String>,
    viewerListener: NetworkAdViewerListener
) : AbstractStandardNetworkAd(
    level,
    adUnitId,
    NetworkModel.LORMEREN_TEST,
    viewerListener
),
    LormerenTestAdStandard.StandardLormerenTestAdListener {
    private val logger = NetworkAdLogger(this.javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)

    private var lormerenAd: LormerenTestAdStandard? = null
    /**
     * toBoolean gives false for any string other than "true" (case ignored). toLong and toInt
     * throw NumberFormatException on non-numeric text, so a bad value makes construction fail.
     */
    private val forceCache = config["cached"]?.toBoolean() ?: false
    private val loadDelay = config["loadDelay"]?.toLong() ?: 1L
    private val expirationTime = config["expirationTime"]?.toLong() ?: 1800L
    private val loadSuccessProbability = config["loadSuccessProbability"]?.toInt() ?: 100
    private val loadCallbackShouldBeFired = config["loadCallbackShouldBeFired"]?.toBoolean() ?: true
    private val dismissCallbackProbability = config["dismissCallbackProbability"]?.toInt() ?: 100
    private val presentationSuccessProbability =
        config["presentationSuccessProbability"]?.toInt() ?: 100
    private val presentationCallbackShouldBeFired =
        config["presentationCallbackShouldBeFired"]?.toBoolean() ?: true
    private val skipLoad = config["skipLoad"]?.toInt() ?: 0

    init {
        logger.verbose("Creating LormerenStandard")
    }

    /**
     * Property initializers and init blocks run in declaration order, so this runs after the log
     * line. It needs the manager's activity, and the !! throws if that activity is absent.
     */
    private val parentView = createView()

    override fun isInitialized(): Boolean = true

    override fun getView(): View = parentView

    override fun getSize(): RectF = RectF()

    /**
     * Gives false before the first loadAd, when no test ad exists yet, and also once a loaded ad
     * has expired.
     */
    override fun isLoaded(): Boolean {
        return lormerenAd?.let {
            it.isLoaded() && !it.isExpired()
        } ?: false
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        // A new instance is created on every call and replaces whatever the field held before.
        lormerenAd = LormerenTestAdStandard(
            AdTypeManager.getInstance()?.activity!!,
            definedTag,
            loadDelay,
            expirationTime,
            dismissCallbackProbability,
            loadSuccessProbability,
            loadCallbackShouldBeFired,
            presentationSuccessProbability,
            presentationCallbackShouldBeFired,
            skipLoad,
            forceCache,
            this@LormerenTestStandardNetworkAd
        )
        // By Kotlin's rules, the failure branch runs only when the safe call evaluates to null.
        lormerenAd?.load() ?: run {
            adLoaderListener?.onNetworkFailedLoadAd(
                this@LormerenTestStandardNetworkAd,
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Could not instantiate LormerenStandard when trying to load"
                )
            )
        }
    }

    override fun reset() {
        logger.verbose("reset")
        // Nothing is rebuilt here; the next loadAd creates a new test ad.
        selfDestroy()
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        // The listener is cleared before destroy so that the torn-down ad holds no reference back
        // to this object.
        lormerenAd?.setListener(null)
        lormerenAd?.destroy()
    }

    override fun onAdLoaded(banner: View) {
        // An Android View can have only one parent, and addView throws if the banner is still
        // attached elsewhere. A banner already inside parentView is treated as a repeated callback
        // and ignored without notifying anyone.
        banner.parent?.let { parent ->
            val viewParent = parent as ViewGroup
            if (viewParent == parentView) {
                logger.warn(
                    LOG_LOADED,
                    "Banner loaded already added to the parentView. Duplicated onBannerLoaded. Returning..."
                )
                return
            } else {
                logger.warn(
                    LOG_LOADED,
                    "Banner loaded already has a parent. Removing it... [parent = ${banner.parent}]"
                )
                viewParent.removeView(banner)
            }
        }

        // createView always returns a FrameLayout and parentView is a val, so the failure branch
        // is only a guard.
        val layout = parentView as? FrameLayout
        if (layout == null) {
            adLoaderListener?.onNetworkFailedLoadAd(
                this,
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Unexpected behavior of MoPubStandardNetworkAd parentView."
                )
            )
        } else {
            layout.addView(banner)
            // The requested network is recorded and the shared mediation info is reset before the
            // loader is told the load succeeded.
            setRequestedNetwork(MediationHelper.getStandardRequestedNetwork(definedNetwork))
            StandardMediationInfo.reset()
            adLoaderListener?.onNetworkFinishLoadAd(this@LormerenTestStandardNetworkAd)
        }
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        logger.verbose(LOG_FAIL, "Load error [code = $errorCode]")
        // The failed ad is destroyed but stays in the field until the next loadAd, so isLoaded
        // reads it in its destroyed state.
        lormerenAd?.destroy()
        adLoaderListener?.onNetworkFailedLoadAd(
            this@LormerenTestStandardNetworkAd,
            NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Lormeren Standard Ad Error: $errorCode"
            )
        )
    }

    /**
     * A click is reported to the viewer as the ad being opened, while onAdOpened below only logs.
     */
    override fun onAdClicked() {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdOpened(this@LormerenTestStandardNetworkAd)
    }

    override fun onAdOpened() {
        logger.verbose("onBannerOpened")
    }

    override fun onAdClosed() {
        logger.verbose("onBannerClosed")
        // Only the viewer listener hears about the close; nothing is torn down here.
        adViewerListener?.onNetworkAdClosed(this@LormerenTestStandardNetworkAd)
    }

    override fun onAdFailedToPresent() {
        logger.error(LOG_FAIL, "Presentation error")
        // Presentation failures go to the viewer listener, not the loader, because they happen
        // after a successful load.
        adViewerListener?.onNetworkAdError(
            this,
            NetworkAdPresentationError(
                NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                "Lormeren test ad presentation error"
            )
        )
    }

    /**
     * Full width and content height, so the frame spans its container and takes the height of the
     * banner added in onAdLoaded.
     */
    private fun createView(): View = FrameLayout(AdTypeManager.getInstance()?.activity!!).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
    }
}
