/*
 * Wraps a Criteo banner as a standard network ad that lives inside a FrameLayout container, which
 * is created once at construction and returned by getView. The constructor decodes the `tag`
 * parameter from the ad unit id. Each loadAd then builds a new 320x50 CriteoBannerView for that
 * tag and starts loading it, or reports failure at once if no tag was decoded. When Criteo calls
 * onAdReceived, the banner is attached to the container, the requested network and tag are
 * recorded and the loader is notified; onAdFailedToReceive maps the error code and notifies
 * failure instead. selfDestroy, which reset also uses, tears the banner down and leaves the
 * container empty for the next loadAd.
 */
package com.lormeren.smartads.adtype.standard.network

import android.app.Activity
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.UiThread
import com.criteo.publisher.CriteoBannerAdListener
import com.criteo.publisher.CriteoBannerView
import com.criteo.publisher.CriteoErrorCode
import com.criteo.publisher.model.AdSize
import com.criteo.publisher.model.BannerAdUnit
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.standard.StandardMediationInfo
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.MediationHelper
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import java.io.UnsupportedEncodingException

internal class CriteoStandardNetworkAd @Throws(UnsupportedEncodingException::class) constructor(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener
) : AbstractStandardNetworkAd(level, adUnitId, NetworkModel.CRITEO, viewerListener), CriteoBannerAdListener {

    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)
    private var parentView: View

    /**
     * Replaced on every loadAd and set to null by selfDestroy; getSize returns an empty RectF
     * while it is null.
     */
    private var criteoView: CriteoBannerView? = null
    private var tag: String? = null

    private var isAdReady = false

    /**
     * URLHelper.decodeQueryString can throw UnsupportedEncodingException, which the constructor
     * declares and passes on to its caller instead of catching. A missing `tag` only logs an error
     * and leaves tag null.
     */
    init {
        logger.verbose("Creating CriteoStandard")

        parentView = createFrameView(AdTypeManager.getInstance()?.activity!!)

        (URLHelper.decodeQueryString(adUnitId)["tag"] as String?)?.let {
            tag = it
        } ?: logger.error("Unable to decode tag from AdUnitId [$adUnitId]")
    }

    override fun getView(): View {
        return parentView
    }

    override fun getSize(): RectF {
        return criteoView?.let {
            RectF(it.left.toFloat(), it.top.toFloat(), it.width.toFloat(), it.height.toFloat())
        } ?: RectF()
    }

    override fun isLoaded(): Boolean {
        return isAdReady
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)

        // The `?:` branch runs only when tag is null, so no view is created and the loader hears
        // of the failure synchronously, inside loadAd.
        tag?.let { tag ->
            val bannerAdUnit = BannerAdUnit(tag, AdSize(320, 50))
            criteoView = CriteoBannerView(AdTypeManager.getInstance()?.activity!!, bannerAdUnit)
            criteoView!!.setCriteoBannerAdListener(this@CriteoStandardNetworkAd)
            criteoView!!.loadAd()
        } ?: adLoaderListener?.onNetworkFailedLoadAd(this, NetworkAdRequestError(
            NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
            "Could not instantiate CriteoStandard when trying to load"
        ))
    }

    override fun reset() {
        logger.verbose("reset")
        selfDestroy()
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        criteoView?.visibility = View.GONE
        criteoView?.setCriteoBannerAdListener(null)
        criteoView?.destroy()
        (parentView as? ViewGroup)?.removeView(criteoView)
        isAdReady = false
        criteoView = null
    }

    @UiThread
    override fun onAdLeftApplication() {
        super.onAdLeftApplication()
    }

    private fun createFrameView(activity: Activity): View {
        return FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onAdReceived(criteoBannerView: CriteoBannerView) {
        logger.verbose(LOG_LOADED, "criteoView:${criteoView?.hashCode()}; " +
                "banner${criteoBannerView.hashCode()}")
        // isAdReady is set before the parent checks, so it stays true even when a repeated
        // callback returns early.
        isAdReady = true

        // A banner that is already in the container means a repeated callback, and the method ends
        // without notifying again. A banner under any other parent is detached first, because a
        // view can have only one parent.
        criteoBannerView.parent?.let { parent ->
            if (parent == parentView) {
                logger.warn(LOG_LOADED, "Banner loaded already added to the view." +
                        " Duplicated onBannerLoaded. Returning...")
                return
            } else {
                logger.warn(LOG_LOADED, "Banner loaded already has a parent." +
                        " Removing it... [parent = ${criteoBannerView.parent}]")
                (parent as ViewGroup).removeView(criteoBannerView)
            }
        }

        (parentView as? FrameLayout)?.let {
            it.addView(criteoBannerView)

            // The requested network and tag are recorded and StandardMediationInfo is reset before
            // onNetworkFinishLoadAd, so the listener already sees these values when it is called.
            requestedNetwork = MediationHelper.getStandardRequestedNetwork(definedNetwork)
            requestedTag = MediationHelper.getStandardRequestedTag(definedTag)
            StandardMediationInfo.reset()

            adLoaderListener?.onNetworkFinishLoadAd(this)
        } ?: adLoaderListener?.onNetworkFailedLoadAd(this, NetworkAdRequestError(
            NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
            "Unexpected behavior of CriteoStandardNetworkAd view."))
    }

    override fun onAdFailedToReceive(criteoErrorCode: CriteoErrorCode) {
        logger.verbose(LOG_FAIL, "[error message = $criteoErrorCode]  - criteoView:${criteoView?.hashCode()};")

        // The when covers all four Criteo codes: only NO_FILL keeps its own type, and the other
        // three become OTHER with a message naming the code.
        val error = when (criteoErrorCode) {
            CriteoErrorCode.ERROR_CODE_NO_FILL -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.name)
            CriteoErrorCode.ERROR_CODE_INTERNAL_ERROR -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Criteo error $criteoErrorCode: Internal Error")
            CriteoErrorCode.ERROR_CODE_INVALID_REQUEST -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Criteo error $criteoErrorCode: Invalid Request")
            CriteoErrorCode.ERROR_CODE_NETWORK_ERROR -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Criteo error $criteoErrorCode: Network Error")
        }
        adLoaderListener?.onNetworkFailedLoadAd(this, error)
        // The failed view is destroyed here, but criteoView keeps its reference until selfDestroy
        // clears it.
        criteoView?.destroy()
    }

    override fun onAdClicked() {
        logger.verbose(LOG_CLICK)
        // Unlike the AppLovin banner, a click here reports only that the ad was opened.
        adViewerListener?.onNetworkAdOpened(this)
    }

    override fun isInitialized(): Boolean = true
}
