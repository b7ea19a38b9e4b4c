/*
 * Wraps an AppLovin MAX banner as a standard network ad. It builds a MaxAdView in the current
 * activity, loads it on request, and passes MAX callbacks on to the loader and viewer listeners.
 * Construction reads the MAX ad unit id and an optional Amazon tag from definedTag, creates an
 * adaptive or fixed-height view, and prepares an Amazon loader when the Amazon tag is present. The
 * view starts GONE and becomes visible only in onAdDisplayed, while isAdReady turns true in
 * onAdLoaded and false again only in reset. Failures are mapped to NetworkAdRequestError by
 * toAdRequestError.
 */
package com.lormeren.smartads.adtype.standard.network

import android.app.Activity
import android.content.Context
import android.graphics.RectF
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.lormeren.smartads.R
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.AmazonLoadAd
import com.lormeren.smartads.adtype.standard.network.amazon.AmazonStandardLoadAd
import com.lormeren.smartads.analytics.TrackAdRevenue
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdProviderManager
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import java.io.UnsupportedEncodingException

class AppLovinMaxStandardNetworkAd(level: Int, adUnitId: String, viewerListener: NetworkAdViewerListener, revenueListener: RevenueListener?, placementName:String? = "") :
        AbstractStandardNetworkAd(level, adUnitId, NetworkModel.APPLOVIN, viewerListener, revenueListener, placementName), MaxAdViewAdListener, MaxAdRevenueListener {


    /**
     * Backs isLoaded. Together with the view's parent, it also decides whether onAdDisplayFailed
     * rebuilds the view.
     */
    private var isAdReady: Boolean = false
    private var adView: MaxAdView? = null
    private var amazonStandardLoad: AmazonStandardLoadAd? = null
    /**
     * Gate for the Amazon path in needsToRequestAmazonAd. It is cleared when the Amazon loader is
     * created and again whenever that path is taken.
     */
    private var isFirstAmazon:Boolean = true

    private val logger = NetworkAdLogger(javaClass.simpleName, AdTypeModel.STANDARD.logValue, this)
    /**
     * Stays -1 until getCurrentOrientation runs, which happens only when the adaptive view is
     * built. After that, 1 means portrait and 2 means landscape.
     */
    var mOrientation:Int = -1
    private val ORIENTATION_PORTRAIT = 1
    private val ORIENTATION_LANDSCAPE = 2

    /**
     * Read once at construction; onAdRevenuePaid sends revenue to TrackAdRevenue only when it is
     * true.
     */
    private var isFirebaseAdImpression = false

    private var zoneId: String? = null
    private var definedTagAppLovin: String? = null
    private var definedTagAmazon: String? = null
    private var definedTagMax: String? = null
    private var isAdaptiveBanner = true

    init {
        logger.verbose("Creating AppLovinMaxStandardNetworkAd")

        isAdaptiveBanner = AdTypeManager.adaptiveBanners
        isFirebaseAdImpression = AdTypeManager.FIREBASE_AD_IMPRESSION


        // All three lookups share one try block, so if decoding throws, the tags not yet read stay
        // null.
        try {
            zoneId = URLHelper.decodeQueryString(definedTag)["zone"]
            definedTagAppLovin = URLHelper.decodeQueryString(definedTag)["APPLOVIN"]
            definedTagAmazon = URLHelper.decodeQueryString(definedTag)["AMAZON"]
        } catch (e: UnsupportedEncodingException) {
            logger.error("Could not decode 'zone' correctly: $definedTag")
        }
        // Without an APPLOVIN entry, the whole definedTag is used as the MAX ad unit id, and this
        // includes the case where decoding failed.
        definedTagMax = definedTagAppLovin?: definedTag

        // Both builders need AdTypeManager.instance and its activity to be non-null; otherwise the
        // !! throws during construction.
        if (isAdaptiveBanner){
            createAd(definedTagMax, AdTypeManager.instance?.activity!!, this)
        }else{
            createBannerAd(definedTagMax, AdTypeManager.instance?.activity!!, this)
        }


        if (!definedTagAmazon.isNullOrEmpty()){
            initAdLoadAmazon()
        }
    }

    override val view: View? get() = adView

    private fun createBannerAd(zoneId: String?, activity: Activity, listener: MaxAdViewAdListener?) {
        adView = MaxAdView(zoneId, activity)
        adView?.setListener(listener)
        // Stretch to the parent's width
        val height = activity.resources.getDimensionPixelSize(R.dimen.banner_height)
        adView?.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height))
        adView?.visibility = View.GONE
        logger.verbose("Create Stantard")
        adView?.setRevenueListener(this)
        // The container is found by the resource name ad_container in the app's package. If the
        // activity has no such view, the banner is created but not attached.
        val contentFrameLayout: ViewGroup? = activity.findViewById<View>(activity.resources.getIdentifier("ad_container", "id", activity.packageName)) as ViewGroup?
        contentFrameLayout?.addView(adView)
    }
    private fun createAd(zoneId: String?, activity: Activity, listener: MaxAdViewAdListener) {
        adView = MaxAdView(zoneId, activity)
        adView?.setListener(listener)
        adView?.setRevenueListener(this);

        // Adaptive banner height for this activity, in pixels
        val heightPx = AppLovinSdkUtils.dpToPx(activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).height)

        adView?.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx))
        adView?.setExtraParameter("adaptive_banner", "true");

        // Fills mOrientation; the fixed-height builder never does.
        getCurrentOrientation()
        adView?.visibility = View.GONE
        val contentFrameLayout: ViewGroup? = activity.findViewById<View>(activity.resources.getIdentifier("ad_container", "id", activity.packageName)) as ViewGroup?
        contentFrameLayout?.addView(adView)
        logger.verbose("Create Stantard AdaptiveBanner")

    }

    private fun initAdLoadAmazon() {
        isFirstAmazon = false
        amazonStandardLoad = AmazonStandardLoadAd();
        // The Amazon bid (or its error) is handed to MAX before the banner loads
        amazonStandardLoad?.init(definedTagAmazon, object : AmazonLoadAd {
            override fun onCodeError(adError: com.amazon.device.ads.AdError) {
                adView?.setLocalExtraParameter("amazon_ad_response", adError)
                adView?.loadAd()
            }
            override fun onAmazonLoadAd(adResponse: DTBAdResponse) {
                adView?.setLocalExtraParameter("amazon_ad_response", adResponse)
                adView?.loadAd()
            }
        })
    }

    /**
     * The third and fourth values hold the view's width and height, not its right and bottom
     * edges. A view at left 0, top 100, 1080 wide and 150 high gives RectF(0, 100, 1080, 150).
     * With no view, an empty RectF is returned.
     */
    override val size: RectF get() {
        adView?.let {
            return RectF(it.left.toFloat(), it.top.toFloat(), it.width.toFloat(), it.height.toFloat())
        }
        return RectF()
    }

    override val isLoaded: Boolean get() {
        return isAdReady
    }

    override val isInitialized: Boolean get() {
        return true
    }

    /**
     * Hides the view before each request so it stays hidden until onAdDisplayed. If the MAX SDK is
     * not initialized, no request is made and the loader gets code -22, which toAdRequestError
     * turns into an OTHER error.
     */
    override fun loadAd() {
        if (AppLovinSdk.getInstance(AdTypeManager.instance?.activity!!).isInitialized){
            logger.verbose(LOG_LOAD)

            adView?.visibility = View.GONE
            if (needsToRequestAmazonAd()){
                isFirstAmazon = false
                amazonStandardLoad?.loadAdStandardAmazon()
            }else{
                adView?.loadAd()
            }

        }else{
            logger.verbose("AppLovin Max not inicialized")
            val adLoaderListener = adLoaderListener
            adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(-22))

        }

    }

    /**
     * Destroys the current view and clears isAdReady first. It then either starts the Amazon
     * request or builds a fresh view of the same kind and loads it.
     */
    override fun reset() {
        logger.verbose("reset")
        selfDestroy()

        isAdReady = false
        if (needsToRequestAmazonAd()){
            isFirstAmazon = false
            amazonStandardLoad?.loadAdStandardAmazon()
        }else{
            adView?.loadAd()

            if (isAdaptiveBanner)
                createAd(definedTagMax, AdTypeManager.instance?.activity!!, this)
            else
                createBannerAd(definedTagMax, AdTypeManager.instance?.activity!!, this)
            adView?.let{
                it.loadAd()
            } ?: run{
                logger.verbose( "adview Null")
            }
        }
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        // Detaching the listener before destroy keeps later MAX callbacks on that view from
        // reaching this object.
        adView?.setListener(null)
        adView?.destroy()
    }


    override fun onAdCollapsed(ad: MaxAd?) {
    }

    /**
     * Each paid event forwards the revenue, reports onNetworkAdOpened to the viewer, and sends a
     * tracker event under the Standard label only when the Firebase flag is on.
     */
    override fun onAdRevenuePaid(ad: MaxAd?) {
        logger.verbose( "Info revenue in onAdRevenuePaid ${ad?.revenue}")
        ad?.let { revenueListener?.requestRevenueUsd(it.revenue) }
        adViewerListener?.onNetworkAdOpened(this)

        if (isFirebaseAdImpression)
            TrackAdRevenue.sendTrackerRevenue(ad, "Standard", isFirebaseAdImpression)
        else
            logger.verbose("Firebase Ad Impression AeConfig is - false - Standard")
    }

    override fun onAdExpanded(ad: MaxAd?) {

    }

    /**
     * Revenue is forwarded here as well as in onAdRevenuePaid. The loader is told last, after
     * isAdReady is set, so isLoaded is already true when it is notified.
     */
    override fun onAdLoaded(ad: MaxAd?) {
        logger.verbose(LOG_LOADED)
        isAdReady = true
        logger.verbose("Info revenue load ad ${ad?.revenue}")
        ad?.let { revenueListener?.requestRevenueUsd(it.revenue) }
        logger.verbose( "[DBG][STD][APPLOVIN] didLoadAd " + " [adUnitIdentifier:" + ad?.adUnitId + "] [networkName:" + ad?.networkName + "]" + "  [networkPlacement:" + ad?.networkPlacement + "]" + " [creativeId: "+ ad?.creativeId + "]" )
        adLoaderListener?.onNetworkFinishLoadAd(this)
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        logger.verbose("onBannerDisplayed")
        logger.verbose("onBannerShown")
        // This is the only place the banner is made visible, since both builders and loadAd set it
        // to GONE.
        adView?.visibility = View.VISIBLE
    }

    override fun onAdHidden(ad: MaxAd?) {

    }

    override fun onAdClicked(ad: MaxAd?) {
        // A single click is reported to the viewer as opened, clicked and closed, in that order.
        logger.verbose(LOG_CLICK)
        adViewerListener?.onNetworkAdOpened(this)
        adViewerListener?.onNetworkAdClicked(this)
        adViewerListener?.onNetworkAdClosed(this)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logger.verbose(LOG_FAIL, "Load error [errorCode = ${error?.code}] ,  [message = ${error?.message}]")

        // Rebuild only when there is no view; a detached view is loaded again by the loader's
        // retry, not at once. Either way the failure is still reported to the loader.
        if (adView == null) {
            reset()
        }
        adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(error?.code!!))
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        logger.verbose(LOG_FAIL, "Load error [errorCode = ${error?.code}]  ,  [message = ${error?.message}]")

        // Rebuilds when there is no view, or when the view is detached and nothing is loaded. A
        // detached view that still holds a loaded ad is kept.
        if (adView == null || (adView?.parent == null && !isAdReady)) {
            reset()
        }
        adLoaderListener?.onNetworkFailedLoadAd(this, toAdRequestError(error?.code!!))
    }

    private fun needsToRequestAmazonAd(): Boolean {
        val isAmazonInitialized = NetworkAdProviderManager.isInitializationAmazon

        // This only logs; Amazon initialization does not change the result.
        if (!isAmazonInitialized && !definedTagAmazon.isNullOrEmpty()) {

            logger.debug("[STD][AMZN] Will NOT request Amazon because it is NOT initialized")
        }

        // True only while isFirstAmazon is set, an Amazon tag exists and the Amazon loader was
        // created. Amazon initialization affects only the log above, not the result.
        return isFirstAmazon && !definedTagAmazon.isNullOrEmpty() && amazonStandardLoad != null
    }

    /**
     * Codes 204 and the ordinal of Amazon's NO_FILL both become NO_FILL. Code -22, sent by loadAd,
     * gets a message saying the SDK is not initialized. Any other code becomes OTHER with the code
     * in the message, so 500 gives "Error code: 500".
     */
    private fun toAdRequestError(errorCode: Int): NetworkAdRequestError {
        return if (errorCode == 204) {
            NetworkAdRequestError(NO_FILL, NO_FILL.toString())
        } else if (errorCode == com.amazon.device.ads.AdError.ErrorCode.NO_FILL.ordinal) {
            NetworkAdRequestError(NO_FILL, NO_FILL.toString())
        } else if (errorCode == -22) {
            NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,  "Error code: $errorCode , message:AppLovinSDK not initialized")
        } else NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,  "Error code: $errorCode")
    }

    private fun getCurrentOrientation() {
        val display: Display = (AdTypeManager.instance?.activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display.rotation
        // ROTATION_0 and ROTATION_180 give portrait (1), and ROTATION_90 and ROTATION_270 give
        // landscape (2). Any other value leaves mOrientation unchanged.
        when (rotation) {
            Surface.ROTATION_0 -> mOrientation = ORIENTATION_PORTRAIT
            Surface.ROTATION_90 -> mOrientation = ORIENTATION_LANDSCAPE
            Surface.ROTATION_180 -> mOrientation = ORIENTATION_PORTRAIT
            Surface.ROTATION_270 -> mOrientation = ORIENTATION_LANDSCAPE
            else ->{}
        }
    }

    /**
     * An Android view can have only one parent, so the banner is removed from its current
     * container before it is added to containerView. Without this step, addView would throw.
     */
    fun setUpdateView(containerView: ViewGroup) {
        if (adView?.parent != null) {
            (adView?.parent as ViewGroup).removeView(adView)
        }
        containerView.addView(adView)
    }
}
