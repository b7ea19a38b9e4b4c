/*
 * Wraps a Google Mobile Ads banner AdView as a standard network ad. Construction picks a banner
 * size from the screen diagonal and builds a hidden AdView wired to an inner listener adapter.
 * loadAd sends a request, and the SDK callbacks come back through that adapter, which records the
 * mediated network and tag, sets the ready flag and forwards events to the loader and viewer
 * listeners. reset swaps in a new AdView, so the view property returns a different object
 * afterwards.
 */
package com.lormeren.smartads.adtype.standard.network.googleAd

import android.app.Activity
import android.graphics.RectF
import android.view.View
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.standard.network.AbstractStandardNetworkAd
import com.lormeren.smartads.common.mediatedNetwork
import com.lormeren.smartads.common.mediatedTag
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.ScreenMetrics
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.manager.googleAd.GoogleAdsNetworkAdUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

abstract class GoogleAdsStandardNetworkAd(
    level: Int,
    adUnitId: String,
    definedNetwork: NetworkModel,
    viewerListener: NetworkAdViewerListener
) : AbstractStandardNetworkAd(level, adUnitId, definedNetwork, viewerListener) {

    private val logger: NetworkAdLogger
    private val adSize: AdSize
    private var ad: AdView
    private var isAdReady: Boolean = false

    /**
     * Both !! calls throw unless AdTypeManager.instance and its activity exist at construction;
     * the size chosen here is reused by every reset.
     */
    init {
        logger = NetworkAdLogger(this::class.java.simpleName, AdTypeModel.STANDARD.logValue, this)
        logger.verbose("Creating GoogleAdsStandardNetworkAd")

        adSize = findBetterBannerSize(AdTypeManager.instance?.activity!!)
        this.ad = createAd(AdTypeManager.instance?.activity!!, definedTag, adSize, GoogleStandardAdListenerAdapter())
    }

    override val view: View
        get() = ad

    override val size: RectF
        get() = RectF(ad.left.toFloat(), ad.top.toFloat(), adSize.width.toFloat(), adSize.height.toFloat())

    override val isInitialized: Boolean
        get() = true

    /**
     * Set true only in onAdLoaded and cleared only by selfDestroy, so a failed load leaves it
     * unchanged.
     */
    override val isLoaded: Boolean
        get() = isAdReady

    /**
     * Requested network and tag start as the configured ones so they have a value before any
     * response; onAdLoaded replaces them with the mediated values from the response.
     */
    override fun loadAd() {
        logger.verbose("loadAd")
        requestedNetwork = definedNetwork
        requestedTag = definedTag
        ad.loadAd(GoogleAdsNetworkAdUtils.createGoogleAdsAdRequest())
    }

    override fun pause() {
        ad.pause()
    }

    override fun resume() {
        ad.resume()
    }

    /**
     * selfDestroy detaches the listener and destroys the old view before it is replaced, so late
     * callbacks from that view can't reach the listeners; isAdReady stays false until the new view
     * loads.
     */
    override fun reset() {
        logger.verbose("reset")
        requestedNetwork = definedNetwork
        requestedTag = definedTag
        selfDestroy()
        this.ad = createAd(AdTypeManager.instance?.activity!!, definedTag, adSize, GoogleStandardAdListenerAdapter())
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        ad.adListener = null
        ad.destroy()
        isAdReady = false
    }

    /**
     * Each view starts GONE with its ad unit set to the given tag, so it is not visible until its
     * visibility is changed.
     */
    private fun createAd(activity: Activity, tag: String, adSize: AdSize, listener: AdListener): AdView {
        val ad = AdView(activity)
        ad.adUnitId = tag
        ad.setAdSize(adSize)
        ad.visibility = View.GONE
        ad.adListener = listener
        return ad
    }

    // Picks the banner size from the screen diagonal in inches.
    private fun findBetterBannerSize(activity: Activity): AdSize {
        // toInt truncates the diagonal: 6.9 gives 6 and BANNER, 7.5 gives 7 and FULL_BANNER, 10.1
        // gives 10 and LEADERBOARD.
        val slot = ScreenMetrics.screenSizeInInches(activity).toInt()
        return when {
            (0 <= slot && slot < 7) -> {
                AdSize.BANNER
            }
            (7 <= slot && slot < 8) -> {
                AdSize.FULL_BANNER
            }
            else -> {
                AdSize.LEADERBOARD
            }
        }
    }

    /**
     * Only NO_FILL keeps its own type and uses the type name as its message; the internal, network
     * and invalid-request codes become OTHER with fixed text.
     */
    private fun toAdRequestError(errorCode: Int): NetworkAdRequestError {
        when (errorCode) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                return NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Error code internal error")
            }
            AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                return NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Error code network error")
            }
            AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                return NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Error code invalid request")
            }
            AdRequest.ERROR_CODE_NO_FILL -> {
                return NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType
                    .NO_FILL,
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.toString())
            }
            else -> {
                // Any code other than these four is reported as OTHER with its number.
                return NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Error code: $errorCode")
            }

        }
    }

    /**
     * Inner so its callbacks read the current ad and update this instance's ready flag and
     * requested fields.
     */
    private inner class GoogleStandardAdListenerAdapter : AdListener() {

        override fun onAdLoaded() {
            requestedNetwork = ad.responseInfo.mediatedNetwork
            requestedTag = ad.responseInfo.mediatedTag
            isAdReady = true
            // The flag is set before the loader is notified, so isLoaded already reports true
            // inside that callback.
            adLoaderListener?.onNetworkFinishLoadAd(this@GoogleAdsStandardNetworkAd)
            logger.verbose("onAdLoaded")
        }

        override fun onAdFailedToLoad(errorCode: LoadAdError) {
            logger.verbose("onAdFailedToLoad - [errorCode = $errorCode]")
            adLoaderListener?.onNetworkFailedLoadAd(this@GoogleAdsStandardNetworkAd,
                toAdRequestError(errorCode.code))
        }

        override fun onAdOpened() {
            logger.verbose("onAdOpened")
            adViewerListener?.onNetworkAdOpened(this@GoogleAdsStandardNetworkAd)
        }

        override fun onAdClosed() {
            logger.verbose("onAdClosed")
            adViewerListener?.onNetworkAdClosed(this@GoogleAdsStandardNetworkAd)
        }

        override fun onAdClicked() {
            logger.verbose("onAdClicked")
            // A click is reported to the viewer listener as an open, the same call that onAdOpened
            // makes.
            adViewerListener?.onNetworkAdOpened(this@GoogleAdsStandardNetworkAd)
        }

        override fun onAdImpression() {
            logger.verbose("onAdImpression")
        }
    }
}
