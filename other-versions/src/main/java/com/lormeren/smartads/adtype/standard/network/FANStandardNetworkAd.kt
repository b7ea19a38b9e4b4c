/*
 * Wraps an Audience Network banner AdView as a standard network ad. The view is built when the
 * object is created and again on reset, with its size chosen from the screen diagonal. loadAd
 * registers this object as the AdListener for that request. The AdListener callbacks set the ready
 * flag and pass success, or a mapped error, to the loader listener, and pass clicks to the viewer
 * listener. reset destroys the current view and builds a new one, so a view fetched through
 * getView earlier is no longer the live one.
 */
package com.lormeren.smartads.adtype.standard.network

import android.app.Activity
import android.graphics.RectF
import android.view.View

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.ScreenMetrics
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

internal class FANStandardNetworkAd(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener
) : AbstractStandardNetworkAd(
    level,
    adUnitId,
    NetworkModel.AUDIENCE_NETWORK,
    viewerListener
), AdListener {
    private val logger = NetworkAdLogger(this.javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)

    private var adView: AdView
    /**
     * Becomes true in onAdLoaded, and isLoaded reports it.
     */
    private var isAdReady = false

    init {
        logger.verbose("Creating FANStandard")
        // The activity must already exist when this object is constructed, because the !! throws
        // if the manager or its activity is null.
        adView = createAdView(
            AdTypeManager.getInstance()?.activity!!,
            definedTag,
            findBetterBannerSize(AdTypeManager.getInstance()?.activity!!)
        )
    }

    override fun isInitialized(): Boolean = true

    override fun getView(): View = adView

    /**
     * The values come from the view's current layout, so they are all zero until the view has been
     * laid out.
     */
    override fun getSize(): RectF =
        RectF(
           adView.left.toFloat(),
           adView.top.toFloat(),
           adView.width.toFloat(),
           adView.height.toFloat()
        )

    override fun isLoaded(): Boolean = isAdReady

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        // The listener is attached through the load config, so the callbacks for this request come
        // back to this object.
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(this).build())
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun reset() {
        logger.verbose("reset")
        // The old view is destroyed before the field is replaced, so no destroyed view stays
        // reachable through getView.
        selfDestroy()
        adView = createAdView(
            AdTypeManager.getInstance()?.activity!!,
            definedTag,
            findBetterBannerSize(AdTypeManager.getInstance()?.activity!!)
        )
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        adView.destroy()
    }

    override fun onError(ad: Ad, adError: AdError) {
        logger.verbose(
            LOG_FAIL,
            "FAN banner error [message = ${adError.errorMessage}]"
        )
        // toAdRequestError turns the SDK's error code into the mediation layer's error type.
        adLoaderListener?.onNetworkFailedLoadAd(
            this@FANStandardNetworkAd,
            toAdRequestError(adError.errorCode, adError.errorMessage)
        )
    }

    override fun onAdLoaded(ad: Ad) {
        logger.verbose(LOG_LOADED)
        this.isAdReady = true
        adLoaderListener?.onNetworkFinishLoadAd(this@FANStandardNetworkAd)
    }

    override fun onAdClicked(ad: Ad) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdOpened(this@FANStandardNetworkAd)
    }

    override fun onLoggingImpression(ad: Ad) {
        logger.verbose("onBannerLoggingImpression")
    }

    /**
     * Create an FAN AdView.
     */
    private fun createAdView(activity: Activity, tag: String, adSize: AdSize): AdView =
         AdView(activity, tag, adSize)

    // Screens smaller than 8 inches get the 50dp banner, larger ones the 90dp banner.
    private fun findBetterBannerSize(activity: Activity): AdSize =
        when (ScreenMetrics.screenSizeInInches(activity).toInt()) {
            in 0..7 -> AdSize.BANNER_HEIGHT_50
            else -> AdSize.BANNER_HEIGHT_90
        }

    /**
     * NO_FILL_ERROR_CODE maps to NO_FILL, with the type's own name as the message. Any other code
     * maps to OTHER with "Error msg: " prefixed, so a null message gives "Error msg: null".
     */
    private fun toAdRequestError(errorCode: Int, message: String? = null) : NetworkAdRequestError {
        return when (errorCode) {
            AdError.NO_FILL_ERROR_CODE ->
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.toString()
                )

            else ->
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Error msg: $message"
                )
        }
    }
}
