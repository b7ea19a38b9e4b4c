/*
 * Shows a MoPub banner inside a FrameLayout container that is built once at construction and
 * exposed as view. Each loadAd() call throws away the previous MoPubView and creates a fresh one,
 * with this object as its BannerAdListener. The banner is added to the container only when
 * onBannerLoaded arrives; that callback sets isAdReady, records the requested network and tag,
 * resets StandardMediationInfo and reports success to adLoaderListener. Failures are turned into
 * NetworkAdRequestError and reported to the same listener. reset() and selfDestroy() tear down the
 * current banner and clear the ready flag, and both construction and loadAd() need AdTypeManager
 * to already hold an activity.
 */
package com.lormeren.smartads.adtype.standard.network

import android.app.Activity
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.standard.StandardMediationInfo
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.MediationHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import com.mopub.mobileads.MoPubView.BannerAdListener

internal class MoPubStandardNetworkAd(level: Int, adUnitId: String, viewerListener: NetworkAdViewerListener)
    : AbstractStandardNetworkAd(level, adUnitId, NetworkModel.MOPUB, viewerListener), BannerAdListener {

    /**
     * Declared above the init block so it is already set when init logs; Kotlin runs property
     * initializers and init blocks in source order.
     */
    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)

    override val view: View
    /**
     * Built from the current banner's left, top, width and height; before the first loadAd() there
     * is no MoPubView, so an empty RectF is returned.
     */
    override val size: RectF
        get() = moPubView?.let {
            RectF(
                it.left.toFloat(),
                it.top.toFloat(),
                it.width.toFloat(),
                it.height.toFloat()
            )
        } ?: RectF()

    override val isInitialized: Boolean get() = true
    private var moPubView: MoPubView? = null

    /**
     * Set only by onBannerLoaded and cleared by selfDestroy, so a failed load leaves it false.
     */
    private var isAdReady: Boolean = false
    override val isLoaded: Boolean
        get() = isAdReady

    override fun loadAd() {
        logger.verbose(LOG_LOAD)

        // Each call destroys the previous MoPubView, then builds a new one and replaces the
        // reference. The activity must already be set, or the !! throws a NullPointerException.
        selfDestroy()
        moPubView = createAdView(
            activity = AdTypeManager.instance?.activity!!,
            adUnitTag = definedTag,
            listener = this
        )

        moPubView?.loadAd() ?: adLoaderListener?.onNetworkFailedLoadAd(
            networkAd = this,
            adRequestError = NetworkAdRequestError(
                errorType = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                message = "Could not instantiate MoPubStandard when trying to load"
            )
        )
    }

    override fun reset() {
        logger.verbose("reset")

        selfDestroy()
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")

        moPubView?.visibility = View.GONE
        // The listener is detached before destroy(), so later callbacks from this old banner no
        // longer reach this object and cannot mark a replaced banner as ready.
        moPubView?.bannerAdListener = null
        moPubView?.destroy()
        (view as? ViewGroup)?.removeView(moPubView)
        isAdReady = false
    }

    init {
        logger.verbose("Creating MoPubStandard")
        // The container is created once per instance and survives every loadAd() and reset(); like
        // loadAd(), this needs AdTypeManager to already hold an activity.
        view = createFrameView(AdTypeManager.instance?.activity!!)
    }

    override fun onBannerLoaded(banner: MoPubView) {
        logger.verbose(LOG_LOADED, "moPubView:${moPubView?.hashCode()}; banner${banner.hashCode()}")

        isAdReady = true

        // If our own container is already the parent, the callback has come twice, so it returns
        // after setting the flag without a second success report. A banner under any other parent
        // is detached first, because Android refuses to add a view that still has a parent.
        banner.parent?.let {
            it as ViewGroup
            if (it == view) {
                logger.warn(LOG_LOADED, "Banner loaded already added to the view. Duplicated onBannerLoaded. Returning...")
                return
            }

            logger.warn(LOG_LOADED, "Banner loaded already has a parent. Removing it... [parent = ${banner.parent}]")

            it.removeView(banner)
        }

        (view as? FrameLayout)?.let {
            it.addView(banner)

            // Recorded before onNetworkFinishLoadAd so the listener reads the values for this
            // load.
            requestedNetwork = MediationHelper.getStandardRequestedNetwork(definedNetwork)
            requestedTag = MediationHelper.getStandardRequestedTag(definedTag)

            StandardMediationInfo.reset()

            adLoaderListener?.onNetworkFinishLoadAd(this)
        } ?: adLoaderListener?.onNetworkFailedLoadAd(
            networkAd = this,
            adRequestError = NetworkAdRequestError(
                errorType = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                message = "Unexpected behavior of MoPubStandardNetworkAd view."
            )
        )
    }

    override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
        logger.verbose(LOG_FAIL, "[error message = $errorCode]  - moPubView:${moPubView?.hashCode()}; banner${banner.hashCode()}")

        // Only the current banner is destroyed here; isAdReady is not changed.
        moPubView?.destroy()
        adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(errorCode))
    }

    override fun onBannerClicked(banner: MoPubView) {
        logger.verbose(LOG_CLICK)

        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun onBannerExpanded(banner: MoPubView) {
        logger.verbose(LOG_EXPANDED)
    }

    override fun onBannerCollapsed(banner: MoPubView) {
        logger.verbose(LOG_COLLAPSED)
    }

    private fun createFrameView(activity: Activity): View {
        return FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun createAdView(
        activity: Activity,
        adUnitTag: String,
        listener: BannerAdListener
    ): MoPubView {
        return MoPubView(activity).apply {
            adUnitId = adUnitTag
            bannerAdListener = listener
        }
    }

    /**
     * NO_FILL keeps its own error type; every other MoPub code becomes OTHER, with the code's
     * toString() as the message.
     */
    private fun toAdRequestError(errorCode: MoPubErrorCode): NetworkAdRequestError {
        return when (errorCode) {
            MoPubErrorCode.NO_FILL -> NetworkAdRequestError(
                errorType = NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                message = "No Fill"
            )

            else -> NetworkAdRequestError(
                errorType = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                message = errorCode.toString()
            )
        }
    }
}
