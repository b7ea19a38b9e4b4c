/*
 * Wraps an AppLovin banner view as a standard network ad. The constructor reads the optional zone
 * from the defined tag's query string and builds an AppLovinAdView whose load, display and click
 * listeners all point back to this same object. loadAd asks the view for its next ad. The
 * adReceived or failedToReceiveAd callback then records readiness in isAdReady and forwards the
 * result to adLoaderListener. reset destroys the current view and builds a fresh one with the same
 * zone, so loadAd has to be called again afterwards. Both construction and reset need
 * AdTypeManager to hold an activity.
 */
package com.lormeren.smartads.adtype.standard.network

import android.app.Activity
import android.graphics.RectF
import android.view.View
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinErrorCodes
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.ScreenMetrics
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import java.io.UnsupportedEncodingException

internal class AppLovinStandardNetworkAd (
        level: Int,
        adUnitId: String,
        viewerListener: NetworkAdViewerListener
) : AbstractStandardNetworkAd(level, adUnitId, NetworkModel.APPLOVIN, viewerListener), AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdClickListener {

    private val logger = NetworkAdLogger(this.javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)

    /**
     * Null when the defined tag has no `zone` parameter or decoding it threw; createAd then builds
     * a view without a zone.
     */
    private var zoneId: String? = null
    private var adView: AppLovinAdView
    /**
     * Set only by adReceived and cleared on load failure and in selfDestroy, so isLoaded reports
     * false after reset until the next successful load.
     */
    private var isAdReady = false

    init {
        logger.verbose("Creating AppLovinStandard")
        try {
            val queryParams = URLHelper.decodeQueryString(this.definedTag)
            zoneId = queryParams["zone"] as String?
        } catch (ex: UnsupportedEncodingException) {
            logger.error("Could not decode 'zone' correctly: $definedTag")
        }
        val activityOutside = AdTypeManager.getInstance()?.activity
        // The `!!` throws if AdTypeManager has no activity at construction time.
        adView = createAd(zoneId, activityOutside!!, this, this, this)
    }

    override fun getView(): View {
        return adView
    }

    override fun getSize(): RectF {
        return RectF(adView.left.toFloat(), adView.top.toFloat(), adView.width.toFloat(), adView.height.toFloat())
    }

    override fun isLoaded(): Boolean {
        return isAdReady
    }

    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        adView.loadNextAd()
    }

    override fun pause() {
        adView.pause()
    }

    override fun resume() {
        adView.resume()
    }

    override fun reset() {
        logger.verbose("reset")
        selfDestroy()
        val activity = AdTypeManager.getInstance()?.activity
        adView = createAd(zoneId, activity!!, this, this, this)
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        // The listeners are cleared before destroy so the discarded view cannot call back into
        // this object.
        adView.setAdClickListener(null)
        adView.setAdDisplayListener(null)
        adView.setAdLoadListener(null)
        adView.destroy()
        isAdReady = false
    }

    override fun adReceived(appLovinAd: AppLovinAd) {
        logger.verbose(LOG_LOADED)
        isAdReady = true
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun failedToReceiveAd(errorCode: Int) {
        logger.verbose(LOG_FAIL, "Load error [errorCode = $errorCode]")
        isAdReady = false
        adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(errorCode))
    }

    override fun adDisplayed(ad: AppLovinAd) {
        logger.verbose("onBannerDisplayed")
    }

    override fun adHidden(ad: AppLovinAd) {
        logger.verbose("onBannerHidden")
    }

    /**
     * Each click is reported to the viewer listener as opened, then clicked, then closed, in that
     * order.
     */
    override fun adClicked(appLovinAd: AppLovinAd) {
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdOpened(this)
        adViewerListener?.onNetworkAdClicked(this)

        // The ad is reported as closed right after the click
        adViewerListener?.onNetworkAdClosed(this)
    }

    private fun createAd(
            zoneId: String?,
            activity: Activity,
            adLoadListener: AppLovinAdLoadListener,
            adDisplayListener: AppLovinAdDisplayListener,
            adClickListener: AppLovinAdClickListener
    ): AppLovinAdView {
        val adView = if (zoneId != null) {
            AppLovinAdView(findBetterAdSize(activity), zoneId, activity)
        } else {
            AppLovinAdView(findBetterAdSize(activity), activity)
        }
        adView.setAdLoadListener(adLoadListener)
        adView.setAdDisplayListener(adDisplayListener)
        adView.setAdClickListener(adClickListener)
        return adView
    }

    private fun findBetterAdSize(activity: Activity): AppLovinAdSize {
        val screenSizeInches = ScreenMetrics.screenSizeInInches(activity).toInt()
        // The screen size is truncated to an int first, so a 7.9-inch screen counts as 7 and gets
        // BANNER, while 8.2 inches becomes 8 and gets LEADER.
        return if (screenSizeInches in 0..7) {
            AppLovinAdSize.BANNER
        } else {
            AppLovinAdSize.LEADER
        }
    }

    private fun toAdRequestError(errorCode: Int): NetworkAdRequestError {

        // Only NO_FILL keeps its own type; any other code, for example 5, becomes OTHER with the
        // message "Error code: 5".
        return when (errorCode) {
            AppLovinErrorCodes.NO_FILL -> {
                NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                        NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.toString())
            }
            else -> {
                NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER, "Error code: $errorCode")
            }
        }
    }

    override fun isInitialized(): Boolean {
        // Always true, because the view is already built in the constructor and there is no
        // separate initialization step.
        return true
    }
}
