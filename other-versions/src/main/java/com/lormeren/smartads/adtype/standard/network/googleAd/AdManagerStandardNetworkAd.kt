/*
 * Wraps an Ad Manager AdManagerAdView and exposes that view itself as view; its size is picked
 * once, at construction, from the screen diagonal. loadAd() sends a request built by
 * GoogleAdsNetworkAdUtils to the current view. The inner ListenerAdapter turns SDK callbacks into
 * loader and viewer notifications, and on success it sets isAdReady and the requested network and
 * tag. reset() destroys the current view and builds a replacement with the same size and a new
 * adapter, so pause(), resume() and later loads act on the new instance. Construction and reset()
 * both need AdTypeManager to hold an activity.
 */
package com.lormeren.smartads.adtype.standard.network.googleAd

import android.app.Activity
import android.graphics.RectF
import android.view.View

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.standard.StandardMediationInfo
import com.lormeren.smartads.adtype.standard.network.AbstractStandardNetworkAd
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.MediationHelper
import com.lormeren.smartads.helper.ScreenMetrics
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.manager.googleAd.GoogleAdsNetworkAdUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView

internal class AdManagerStandardNetworkAd(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener
) : AbstractStandardNetworkAd(
    level = level,
    definedTag = adUnitId,
    definedNetwork = NetworkModel.AD_MANAGER,
    adViewerListener = viewerListener
) {

    /**
     * Being an inner class, it reads and writes the outer instance's logger, isAdReady and
     * requested fields; reset() gives every new view its own adapter.
     */
    private inner class ListenerAdapter : AdListener() {
        override fun onAdLoaded() {
            logger.verbose("onAdLoaded")

            // Set before onNetworkFinishLoadAd so the listener sees the network and tag of this
            // load; the shared StandardMediationInfo is cleared at the same point.
            requestedNetwork = MediationHelper.getStandardRequestedNetwork(definedNetwork)
            requestedTag = MediationHelper.getStandardRequestedTag(definedTag)

            StandardMediationInfo.reset()

            isAdReady = true
            adLoaderListener?.onNetworkFinishLoadAd(this@AdManagerStandardNetworkAd)
        }

        /**
         * A failure leaves isAdReady unchanged and only reports the mapped error.
         */
        override fun onAdFailedToLoad(errorCode: LoadAdError) {
            logger.verbose("onAdFailedToLoad - [errorCode = $errorCode]")
            adLoaderListener?.onNetworkFailedLoadAd(
                this@AdManagerStandardNetworkAd,
                errorCode.code.toAdRequestError()
            )
        }

        override fun onAdOpened() {
            logger.verbose("onAdOpened")
            adViewerListener?.onNetworkAdOpened(this@AdManagerStandardNetworkAd)
        }

        override fun onAdClosed() {
            logger.verbose("onAdClosed")
            adViewerListener?.onNetworkAdClosed(this@AdManagerStandardNetworkAd)
        }

        override fun onAdImpression() {
            logger.verbose("onAdImpression")
        }

        /**
         * A click is reported through the same onNetworkAdOpened call as onAdOpened.
         */
        override fun onAdClicked() {
            logger.verbose("onAdClicked")
            adViewerListener?.onNetworkAdOpened(this@AdManagerStandardNetworkAd)
        }

        /**
         * The four codes below are mapped by name; any other code is reported as OTHER with its
         * number.
         */
        private fun Int.toAdRequestError(): NetworkAdRequestError {
            return when (this) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> NetworkAdRequestError(
                    errorType = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    message = "Error code internal error"
                )
                AdRequest.ERROR_CODE_INVALID_REQUEST -> NetworkAdRequestError(
                    errorType = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    message = "Error code invalid request"
                )
                AdRequest.ERROR_CODE_NETWORK_ERROR -> NetworkAdRequestError(
                    errorType = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    message = "Error code network error"
                )
                AdRequest.ERROR_CODE_NO_FILL -> NetworkAdRequestError(
                    errorType = NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                    message = NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.name
                )
                else -> NetworkAdRequestError(
                    errorType = NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    message = "Error code: $this"
                )
            }
        }
    }

    /**
     * Declared before the init block so the init log line and the adapter's callbacks find it
     * initialized.
     */
    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)

    /**
     * Fixed for the lifetime of the instance; reset() reuses it for the replacement view.
     */
    private val adSize: AdSize
    private var ad: AdManagerAdView

    override val isInitialized: Boolean get() = true
    override val view: View
        get() = ad

    /**
     * Width and height come from the chosen AdSize rather than the view's measured size, so they
     * are non-zero even before layout; left and top come from the view.
     */
    override val size: RectF
        get() = RectF(
            ad.left.toFloat(),
            ad.top.toFloat(),
            adSize.width.toFloat(),
            adSize.height.toFloat()
        )

    private var isAdReady: Boolean = false
    override val isLoaded: Boolean
        get() = isAdReady

    override fun loadAd() {
        logger.verbose("loadAd")
        val publisherAdRequest = GoogleAdsNetworkAdUtils.createPublisherAdRequest()
        ad.loadAd(publisherAdRequest)
    }

    override fun pause() {
        ad.pause()
    }

    override fun resume() {
        ad.resume()
    }

    override fun reset() {
        logger.verbose("reset")

        selfDestroy()
        ad = createAd(
            activity = AdTypeManager.instance?.activity!!,
            adUnitTag = definedTag,
            adSize = adSize,
            listener = ListenerAdapter()
        )
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")

        // The listener is cleared before destroy(), so the old view cannot report into this
        // instance after it is replaced.
        ad.adListener = null
        ad.destroy()
        isAdReady = false
    }

    init {
        logger.verbose("Creating AdManagerStandardNetworkAd")

        // adSize must be assigned here because createAd below uses it.
        adSize = findBetterBannerSize(
            activity = AdTypeManager.instance?.activity!!
        )
        ad = createAd(
            activity = AdTypeManager.instance?.activity!!,
            adUnitTag = definedTag,
            adSize = adSize,
            listener = ListenerAdapter()
        )
    }

    private fun createAd(
        activity: Activity,
        adUnitTag: String,
        adSize: AdSize,
        listener: AdListener
    ): AdManagerAdView {
        return AdManagerAdView(activity).apply {
            adUnitId = adUnitTag
            setAdSizes(adSize)
            visibility = View.GONE
            adListener = listener
        }
    }

    // Picks the banner size from the screen diagonal in inches
    private fun findBetterBannerSize(activity: Activity): AdSize {
        // toInt() truncates the diagonal. For example, 6.9 inches gives 6 and BANNER, and 7.5
        // gives 7 and FULL_BANNER, since the "7 until 8" range holds only 7. A diagonal of 8.0 or
        // more gives LEADERBOARD.
        @Suppress("MagicNumber")
        val size = ScreenMetrics.screenSizeInInches(activity).toInt()

        return when {
            size in 0..6 -> AdSize.BANNER
            size in 7 until 8 -> AdSize.FULL_BANNER
            else -> AdSize.LEADERBOARD
        }
    }
}
