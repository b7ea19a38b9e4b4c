/*
 * Loads one AdMob native ad through an AdLoader bound to the current activity, keeps it until it
 * is shown, opened, failed or reset, and then renders it into a small, medium or advanced layout
 * handed to a NativeAdViewGroup. loadAd starts the request, and the forNativeAd callback stores
 * the ad and tells the loader listener. presentNativeAd first clears the per-presentation style
 * fields, then fills them from the theme and the format for the current orientation, inflates a
 * layout and passes it to infoNativeAd. Those fields must be filled before infoNativeAd and
 * customViewAdvance read them.
 */
package com.lormeren.smartads.adtype.nativead.network

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

import com.lormeren.smartads.R
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.nativead.presenter.NativeAdViewGroup
import com.lormeren.smartads.common.mediatedNetwork
import com.lormeren.smartads.common.mediatedTag
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.nativead.Ad
import com.lormeren.smartads.entity.nativead.Design
import com.lormeren.smartads.entity.nativead.LandScapeLeft
import com.lormeren.smartads.entity.nativead.LandScapeRight
import com.lormeren.smartads.entity.nativead.NativeAdFormat
import com.lormeren.smartads.entity.nativead.NativeAdTheme
import com.lormeren.smartads.entity.nativead.Portrait
import com.lormeren.smartads.entity.nativead.PortraitUpsideDown
import com.lormeren.smartads.entity.nativead.Position
import com.lormeren.smartads.entity.nativead.Size
import com.lormeren.smartads.entity.nativead.SmartAd
import com.lormeren.smartads.entity.nativead.theme.text.AdTextView
import com.lormeren.smartads.entity.nativead.theme.view.AdView
import com.lormeren.smartads.helper.HelperThemeAd
import com.lormeren.smartads.helper.UtilDimension
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.manager.googleAd.GoogleAdsNetworkAdUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Implementation of [NetworkAd] for AdMob Native Ad.
 */
internal class AdMobNativeAdNetworkAd constructor(level: Int, adUnitId: String, viewerListener: NetworkAdViewerListener) : AbstractNativeAdNetworkAd(level, adUnitId, NetworkModel.ADMOB, viewerListener) {

    /**
     * Tags every log line with the native ad type and this instance.
     */
    private val logger = NetworkAdLogger(this.javaClass.simpleName, AdTypeModel.NATIVE_AD.logValue, this)

    /**
     * The loaded ad, whose presence is what isLoaded reports. It is cleared on open, on load
     * failure, by reset when an activity exists, and by cleanAdNative.
     */
    private var adNative: NativeAd? = null
    /**
     * Per-component box styles (background, corners, border) copied from the theme by
     * setThemeLayout and cleared by resetNativeValue at the start of every presentation.
     */
    private var adAttibutionView: AdView? = null
    private var adIconView: AdView? = null
    private var adTitleView: AdView? = null
    private var adBodyView: AdView? = null
    private var adImageView: AdView? = null
    private var adButtonView: AdView? = null
    private var backgroundView: AdView? = null

    /**
     * Per-component text styles (font, size, colour, alignment, scale) from the same theme;
     * setThemeView only applies them to buttons and AppCompat text views.
     */
    private var adAttibutionText: AdTextView? = null
    private var adTitleText: AdTextView? = null
    private var adBodyText: AdTextView? = null
    private var adButtonText: AdTextView? = null


    /**
     * Per-component size and position for the current orientation, set by setDesignView. Only
     * customViewAdvance reads them, so they affect the advanced layout alone.
     */
    private var adAttribution: Ad? = null
    private var adIcon: Ad? = null
    private var adTitle: Ad? = null
    private var adBody: Ad? = null
    private var adMedia: Ad? = null
    private var adButton: Ad? = null
    /**
     * Set together by setInfoNativeContainer only when the chosen format has both a position and a
     * size; otherwise they stay null after resetNativeValue.
     */
    private var position: Position? = null
    private var size: Size? = null
    private var nativeAdViewGroup: NativeAdViewGroup? = null

    /**
     * Accepted values of the placement "size" key. The when in presentNativeAd matches them
     * exactly and case-sensitively, so "Small" selects no layout, shows nothing and reports no
     * error.
     */
    private val SMALL_NATIVE_AD = "small"
    private val MEDIUM_NATIVE_AD = "medium"
    private val ADVANCED_NATIVE_AD = "advanced"

    /**
     * Layout kind of the current presentation, read later by infoNativeAd and
     * onListenerShowNativeAd; it is empty until the first presentation.
     */
    private var typeNative = ""

    /**
     * Offset applied to the wrapping FrameLayout. setPosition recomputes it on each presentation,
     * and any coordinate the format leaves out stays 0.
     */
    var x: Float = 0f
    var y: Float = 0f
    /**
     * Container size passed to showNativeAdViewGroup for the advanced layout, defaulting to 355 by
     * 230 dp in pixels. setContainerNativeAd overwrites it with the format's raw values, and
     * resetNativeValue does not restore it, so a size from one presentation persists into the next
     * when the next format gives none.
     */
    private var with: Float = UtilDimension.convertPxFromDp(355f)
    private var height: Float = UtilDimension.convertPxFromDp(230f)

    /**
     * Null when no activity was available at construction or after selfDestroy; in that case
     * loadAd sends no request and no listener callback follows.
     */
    private var adLoader : AdLoader? = null

    /**
     * The loader is built at construction, so the activity must already be registered with
     * AdTypeManager for this instance to load anything before reset.
     */
    init {
        logger.verbose("Creating AdMobNativeAdNetwork")
        adLoader = createLoad()
    }

    /**
     * Whether a [NetworkAd] is already loaded
     *
     * @return `true` if the ad is loaded; otherwise `false`
     */
    override fun isLoaded() = adNative != null

    /**
     * Load the ad
     */
    override fun loadAd() {
        logger.verbose(LOG_LOAD)
        // Restores the defined network and tag before each request; the load callback replaces
        // them with the mediated values reported by the response.
        setRequestedNetwork(definedNetwork)
        setRequestedTag(definedTag)
        // A fresh request object is built for every load through the shared Google Ads helper.
        this.adLoader?.loadAd(GoogleAdsNetworkAdUtils.createGoogleAdsAdRequest())
    }

    /**
     * Present the ad on the screen
     */
    override fun presentAd() { }

    /**
     * Present the native ad with the layout chosen by the placement
     * @param smartAd the model that will be presented
     * @param placementMap placement settings; the "size" key selects the layout (small, medium or advanced)
     * @param nativeAdViewGroup the container that shows the native ad
     */
    fun presentNativeAd(smartAd: SmartAd?, placementMap: Map<String, Any>, nativeAdViewGroup: NativeAdViewGroup) {
        // Clears styling left from the previous presentation so a theme that omits a value falls
        // back to the layout default instead of the old value.
        resetNativeValue()
        logger.verbose(LOG_PRESENT)
        // Without a loaded ad the viewer listener receives a presentation error and nothing is
        // inflated.
        if(adNative != null) {
            // Reset here and again inside setPosition, so a format without coordinates places the
            // ad at 0,0.
            x = 0f
            y = 0f
            this.nativeAdViewGroup = nativeAdViewGroup
            // Must run before infoNativeAd, which reads the theme fields this fills.
            setThemeLayout(smartAd?.getSmartAdsModel()?.nativeAdTheme)
            // Fills x, y, the design fields, position and size from the format that matches the
            // current orientation.
            this.setPosition(smartAd)
            // The placement must contain "size" as a String; if the key is missing or holds
            // another type, the cast throws before anything is shown.
            typeNative = placementMap["size"] as String
            // Inflation uses the application context, while the wrapper FrameLayout created later
            // uses the activity itself.
            val appContext = AdTypeManager.getInstance()?.activity?.applicationContext
            // The when has no else branch, so a size value outside the three constants silently
            // presents nothing.
            when(typeNative) {
                SMALL_NATIVE_AD -> {
                    logger.verbose(SMALL_NATIVE_AD)

                    appContext?.let {
                        val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        // Inflated with no parent; the view is later added to a FrameLayout
                        // created for this presentation.
                        val adView = inflater.inflate(R.layout.native_ads_small, null) as NativeAdView
                        logger.verbose("formatAd: $ADVANCED_NATIVE_AD")
                        // Re-checks the ad, so an ad cleared between the earlier check and this
                        // point still ends in errorGeneric.
                        adNative?.let {  nativeAd ->
                            infoNativeAd(adView, nativeAd)
                        } ?: run {
                            errorGeneric()
                        }
                    } ?: run {
                        errorGeneric()
                    }
                }
                // Same flow as the small layout with the medium resource; infoNativeAd binds the
                // media view for this type.
                MEDIUM_NATIVE_AD -> {
                    logger.verbose(MEDIUM_NATIVE_AD)

                    appContext?.let {
                        val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val adView = inflater.inflate(R.layout.native_ads_medium, null) as NativeAdView
                        logger.verbose("formatAd: $ADVANCED_NATIVE_AD")
                        adNative?.let {  nativeAd ->
                            infoNativeAd(adView, nativeAd)
                        } ?: run {
                            errorGeneric()
                        }
                    } ?: run {
                        errorGeneric()
                    }
                }
                // The advanced resource goes through the same binding, but infoNativeAd then hands
                // it to customViewAdvance for per-component sizing and positioning.
                ADVANCED_NATIVE_AD -> {
                    logger.verbose(ADVANCED_NATIVE_AD)

                    appContext?.let {
                        val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val adView = inflater.inflate(R.layout.native_ads_advanced, null) as NativeAdView
                        logger.verbose("formatAd: $ADVANCED_NATIVE_AD")
                        adNative?.let {  nativeAd ->
                            infoNativeAd(adView, nativeAd)
                        } ?: run {
                            errorGeneric()
                        }
                    } ?: run {
                        errorGeneric()
                    }
                }

            }
        } else {
            errorGeneric()
        }
    }
    /**
     * Shared failure report for a missing ad or context: an AD_ERROR presentation error sent to
     * the viewer listener, if one is set.
     */
    private fun errorGeneric() {
        val error = NetworkAdPresentationError(
            NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
            "not found "
        )
        adViewerListener?.onNetworkAdError(this, error)
    }

    /**
     * Binds the ad's assets to the inflated layout and applies the theme, then shows small and
     * medium layouts directly and routes advanced ones to customViewAdvance.
     */
    private fun infoNativeAd(adView: NativeAdView, nativeAdNativeAd: NativeAd) {
        logger.verbose("Load view NativeAd")

        // The container background is themed only when the theme gives a colour; together with the
        // next block this covers all three layout kinds.
        if (typeNative == ADVANCED_NATIVE_AD && backgroundView?.backgroundColor != null) {
            adView.findViewById<View>(R.id.container_native_ad)?.let { ad->
                setThemeView(ad, backgroundView, null)
            }
        }
        if (typeNative == MEDIUM_NATIVE_AD || typeNative == SMALL_NATIVE_AD)  {
            if (backgroundView?.backgroundColor != null) {
                adView.findViewById<View?>(R.id.container_native_ad)?.let { ad ->
                    setThemeView(ad, backgroundView, null)
                }
            }
        }

        // The small layout never binds a media view, so media content and video callbacks are
        // skipped for it.
        val mediaView = if (typeNative != SMALL_NATIVE_AD) adView.findViewById<MediaView>(R.id.ad_media) else null
        // Headline and body views are registered on the NativeAdView before setNativeAd so the SDK
        // can track them as ad assets.
        adView.headlineView = adView.findViewById(R.id.tv_title)
        adView.bodyView = adView.findViewById(R.id.tv_sub_title)
        // The icon view is used later without a null check, so every layout must contain
        // ad_app_icon.
        val iconView = adView.findViewById<ShapeableImageView>(R.id.ad_app_icon)

        // A call to action is styled, registered and shown; without one the button is hidden with
        // GONE so it takes no space.
        nativeAdNativeAd.callToAction?.let {
            setThemeView(adView.findViewById<AppCompatButton>(R.id.ad_call_to_action), adButtonView, adButtonText)

            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action) as AppCompatButton
            (adView.callToActionView as AppCompatButton).visibility = View.VISIBLE
            (adView.callToActionView as AppCompatButton).text = if(adButtonText?.uppercased != null && adButtonText?.uppercased == true) {
                it.uppercase(Locale.getDefault())
            } else {
                it.lowercase(Locale.getDefault())
            }
        } ?: run {
            // Hides the button only if the layout has one.
            adView.findViewById<View>(R.id.ad_call_to_action)?.let { call ->
                (call as AppCompatButton).visibility = View.GONE
            }
        }

        // Attribution is themed when the layout contains it; its text is not taken from the ad.
        if (adView.findViewById<View>(R.id.ad_attribution) != null) {
            adView.findViewById<View>(R.id.ad_attribution)?.let { ad ->
                setThemeView(ad, adAttibutionView, adAttibutionText)
            }
        }

        // Registers the media view and gives it the ad's media content when the ad has any.
        mediaView?.let {
            adView.mediaView = it
            nativeAdNativeAd.mediaContent?.let { content ->
                adView.mediaView?.setMediaContent(content)
            }
            // No text style is passed, so only background, corner and border settings apply to the
            // media view.
            setThemeView(mediaView, adImageView, null)
        }

        // The headline view is hidden with GONE when the ad has no headline; otherwise it gets the
        // text and the title theme.
        if (nativeAdNativeAd.headline != null) {
            (adView.headlineView as AppCompatTextView).text = nativeAdNativeAd.headline
            if (adView.findViewById<View>(R.id.tv_title) != null) {
                adView.findViewById<View>(R.id.tv_title)?.let { ad ->
                    setThemeView(ad, adTitleView, adTitleText)
                }
            }
        } else {
            (adView.headlineView as AppCompatTextView).visibility = View.GONE
        }

        // The body follows the same rule with the body theme.
        if (nativeAdNativeAd.body != null) {
            (adView.bodyView as AppCompatTextView).text = nativeAdNativeAd.body
            if (adView.findViewById<View>(R.id.tv_sub_title) != null) {
                adView.findViewById<View?>(R.id.tv_sub_title)?.let { ad ->
                    setThemeView(ad, adBodyView, adBodyText)
                }
            }
        } else {
            (adView.bodyView as TextView).visibility = View.GONE
        }

        // The icon view is shown only when the ad has an icon, and its drawable is set only if the
        // icon provides one.
        if (nativeAdNativeAd.icon == null) {
            iconView.visibility = View.GONE
        } else {
            iconView.visibility = View.VISIBLE
            nativeAdNativeAd.icon?.drawable?.let { _->
                iconView.setImageDrawable(nativeAdNativeAd.icon?.drawable)
            }
            // Rounds every icon corner using adImageView's cornerRadius, taken as dp; a value of
            // "0.0" or none leaves the shape unchanged, while "12" gives all four corners 12 dp
            // converted to pixels.
            if (adImageView?.cornerRadius != null &&  adImageView?.cornerRadius != "0.0") {
                adImageView?.cornerRadius?.let { corner ->
                    iconView.shapeAppearanceModel = iconView.shapeAppearanceModel.toBuilder().setAllCorners(CornerFamily.ROUNDED, UtilDimension.convertPxFromDp(corner.toFloat())).build()
                }
            }

        }

        // Small and medium layouts are wrapped and shown here; the advanced layout needs the extra
        // sizing in customViewAdvance.
        if (typeNative != ADVANCED_NATIVE_AD) {
            nativeAdNativeAd.let {
                logger.verbose("Ad not null")
            } ?: run {
                logger.verbose("Ad null")
            }

            // Called after every asset view is assigned, so the SDK registers the complete set
            // with the ad.
            adView.setNativeAd(nativeAdNativeAd)
            mediaView?.let {
                val vc = nativeAdNativeAd.mediaContent?.videoController

                // An empty lifecycle callback is attached only when the media has video.
                if (vc?.hasVideoContent() == true) {
                    vc.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {})
                }
            }

            // If no activity is registered, there is no wrapper and nothing is shown, and no error
            // is reported.
            val layoutMainNativeAd = AdTypeManager.getInstance()?.activity?.let {
                createFrameView(it)
            }

            // The inflated view becomes the only child of the wrap_content wrapper, so the wrapper
            // takes the ad view's size.
            layoutMainNativeAd?.addView(adView)

            if (!typeNative.equals(ADVANCED_NATIVE_AD, ignoreCase = true)
                && layoutMainNativeAd != null) {
                // Applies the offset computed by setPosition to the wrapper, not to the ad view
                // inside it.
                layoutMainNativeAd.x = x
                layoutMainNativeAd.y = y
            }

            // Raises the wrapper by 7 pixels on API 21 and above so it draws a shadow over the
            // content beneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutMainNativeAd?.let {
                    it.elevation = 7f
                }
            }

            logger.verbose("Show View")

            // Hands the positioned wrapper to the view group for display.
            layoutMainNativeAd?.let {
                onListenerShowNativeAd(it)
            }

        } else {
            customViewAdvance(adView, nativeAdNativeAd)
        }
    }

    /**
     * Advanced ads are passed with the container size and offset, in the order with, height, y, x,
     * plus the type; other ads are passed only as the view.
     */
    private fun onListenerShowNativeAd(view: View) {
        if (typeNative.equals(ADVANCED_NATIVE_AD, ignoreCase = true)) {
            nativeAdViewGroup?.showNativeAdViewGroup(view, with, height, y, x, typeNative)
        } else {
            nativeAdViewGroup?.showNative(view)
        }
    }

    /**
     * Reset and prepare a new non presented [NetworkAd].
     */
    override fun reset() {
        // Sends no request; it prepares the instance so the next loadAd call starts clean.
        logger.verbose("reset")
        // Restores the defined network and tag, replacing the mediated values recorded by the last
        // load.
        setRequestedNetwork(definedNetwork)
        setRequestedTag(definedTag)
        // Drops the current loader first; a new one is built at the end.
        selfDestroy()
        // The held ad is destroyed and cleared only when an activity is available; without one the
        // ad and its loaded state remain.
        AdTypeManager.getInstance()?.activity?.let {
            adNative?.destroy()
            adNative = null
        }
        // Rebuilds the loader from the current activity, so it stays null if none is registered.
        adLoader = createLoad()
    }

    /**
     * Destroy internal instances
     */
    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        // Releases only the loader reference; any loaded ad is kept until reset, cleanAdNative or
        // a listener callback clears it.
        adLoader = null
    }

    /**
     * These four codes map to errors by name, and only NO_FILL keeps its own type. Any other code,
     * including null, is reported as OTHER with its number.
     */
    private fun toAdRequestError(errorCode: Int?): NetworkAdRequestError {
        // Messages follow the code, for example an unlisted code 9 gives "Error code: 9" and a
        // null code gives "Error code: null".
        return when (errorCode) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Error code internal error"
            )
            AdRequest.ERROR_CODE_INVALID_REQUEST -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Error code invalid request"
            )
            AdRequest.ERROR_CODE_NETWORK_ERROR -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Error code network error"
            )
            AdRequest.ERROR_CODE_NO_FILL -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.name
            )
            else -> NetworkAdRequestError(
                NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                "Error code: $errorCode"
            )
        }
    }

    /**
     * Wrapper sized with WRAP_CONTENT so it takes the inflated ad view's dimensions; its x and y
     * are set by callers.
     */
    private fun createFrameView(activity: Activity): FrameLayout {
        val layoutView = FrameLayout(activity)
        val frameLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutView.layoutParams = frameLayoutParams
        return layoutView
    }

    /**
     * Chooses the format variant for the current orientation and copies its offset, component
     * design, and container position and size into fields. Landscape prefers landScapeRight, then
     * landScapeLeft, then portrait; portrait prefers portrait, then portraitUpsideDown.
     */
    private fun setPosition(smartAd: SmartAd?) {
        x = 0f
        y = 0f
        // With no activity this is null, and the else branch runs with the portrait offsets only.
        val configuration = AdTypeManager.getInstance()?.activity?.resources?.configuration
        val nativeAdFormat: NativeAdFormat? = smartAd?.getSmartAdsModel()?.nativeAdFormat
        when {
            // Fallback depends on the whole variant being null, not its fields: a landScapeRight
            // with no position still wins and leaves the offset at 0,0.
            configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE -> {
                val landScapeRight: LandScapeRight? = nativeAdFormat?.landScapeRight
                landScapeRight?.let {
                    it.position?.x?.let { positionX ->
                        x = positionX.toFloat()
                    }
                    it.position?.y?.let { positionY ->
                        y = positionY.toFloat()
                    }
                    it.design?.let { designLandScapeRight ->
                        setDesignView(designLandScapeRight)
                    }
                    // Container position and size are stored only when both exist; otherwise they
                    // stay null and setContainerNativeAd leaves the layout size alone.
                    it.position?.let { positionRight ->
                        it.size?.let { sizeRight ->
                            setInfoNativeContainer(positionRight, sizeRight)
                        }
                    }
                } ?: run {
                    // Used only when no landScapeRight variant is configured.
                    val landScapeLeft: LandScapeLeft? = nativeAdFormat?.landScapeLeft
                    landScapeLeft?.let {
                        it.position?.x?.let { positionX ->
                            x = positionX.toFloat()
                        }
                        it.position?.y?.let { positionY ->
                            y = positionY.toFloat()
                        }
                        it.design?.let { designLeft ->
                            setDesignView(designLeft)
                        }
                        it.position?.let { positionLeft ->
                            it.size?.let { sizeLeft ->
                                setInfoNativeContainer(positionLeft, sizeLeft)
                            }
                        }
                    } ?: run {
                        // Last landscape fallback, applied only when neither landscape variant
                        // exists; if portrait is also missing, all fields stay cleared.
                        val portrait: Portrait? = nativeAdFormat?.portrait
                        portrait?.let {
                            it.position?.x?.let { positionX ->
                                x = positionX.toFloat()
                            }
                            it.position?.y?.let { positionY ->
                                y = positionY.toFloat()
                            }
                            it.design?.let { designPortrait ->
                                setDesignView(designPortrait)
                            }
                            it.position?.let { positionPortrait ->
                                it.size?.let { sizePortrait ->
                                    setInfoNativeContainer(positionPortrait, sizePortrait)
                                }
                            }
                        }
                    }
                }

            }
            // Portrait orientation uses the portrait variant, or portraitUpsideDown when portrait
            // is absent.
            configuration?.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                val portrait: Portrait? = nativeAdFormat?.portrait
                portrait?.let {
                    it.position?.x?.let { positionX ->
                        x = positionX.toFloat()
                    }
                    it.position?.y?.let { positionY ->
                        y = positionY.toFloat()
                    }
                    it.design?.let { designPortrait ->
                        setDesignView(designPortrait)
                    }
                    it.position?.let { positionPortrait ->
                        it.size?.let { sizePortrait ->
                            setInfoNativeContainer(positionPortrait, sizePortrait)
                        }
                    }
                } ?: run {
                    // Same copying as the other variants, applied only without a portrait variant.
                    val modelUpsideDown: PortraitUpsideDown? = nativeAdFormat?.portraitUpsideDown
                    modelUpsideDown?.let {
                        it.position?.x?.let { positionX ->
                            x = positionX.toFloat()
                        }
                        it.position?.y?.let { positionY ->
                            y = positionY.toFloat()
                        }
                        it.design?.let { designUpsideDown ->
                            setDesignView(designUpsideDown)
                        }
                        it.position?.let { positionUpsideDown ->
                            it.size?.let { sizeUpsideDown ->
                                setInfoNativeContainer(positionUpsideDown, sizeUpsideDown)
                            }
                        }
                    }
                }
            }
            else -> {
                // Any other orientation reads only the portrait offset; design and container size
                // stay null, so advanced components get their default margins.
                val portrait: Portrait? = nativeAdFormat?.portrait
                portrait?.position?.x?.let { positionX ->
                    x = positionX.toFloat()
                }
                nativeAdFormat?.portrait?.position?.y?.let { positionY ->
                    y = positionY.toFloat()
                }
            }
        }
    }

    /**
     * Lays out the advanced template: positions the wrapper, resizes the container, places each
     * component from the orientation design, then binds the ad and shows the wrapper.
     */
    private fun customViewAdvance(adView: NativeAdView, nativeAdNativeAd: NativeAd) {
        logger.verbose("Custom layout native Advance")
        val vc = nativeAdNativeAd.mediaContent?.videoController

        // An empty lifecycle callback is attached only when the media has video.
        if (vc != null && vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {})
        }

        nativeAdNativeAd.let {
            logger.verbose("Ad not null")
        } ?: run {
            logger.verbose("Ad null")
        }

        // Unlike the small and medium path, the offset is applied here unconditionally; without an
        // activity nothing is shown.
        val layout = AdTypeManager.getInstance()?.activity?.let {
            createFrameView(it)
        }
        layout?.let {
            it.addView(adView)
            it.x = x
            it.y = y
        }

        logger.verbose("Custom layout native Advance position Y send: $y positio X : $x")
        // Also updates with and height, which onListenerShowNativeAd passes on for this layout.
        setContainerNativeAd(adView)

        // Each present component gets the design's size and position, or default margins given in
        // dp when no position is set. For example, an icon with no position ends with a 6 dp left
        // and 169 dp top margin.
        if (adView.findViewById<View>(R.id.ad_media) != null) {
            setDesignComponent(adMedia, adView.findViewById(R.id.ad_media), 8F, 27F)
        }

        if (adView.findViewById<View>(R.id.ad_attribution) != null) {
            setDesignComponent(adAttribution, adView.findViewById(R.id.ad_attribution), 6F, 7F)
        }

        if (adView.findViewById<View>(R.id.ad_app_icon) != null) {
            setDesignComponent(adIcon, adView.findViewById(R.id.ad_app_icon), 6F, 169F)
        }

        if (adView.findViewById<View>(R.id.tv_title) != null) {
            setDesignComponent(adTitle, adView.findViewById(R.id.tv_title), 67F, 168F)
        }

        if (adView.findViewById<View>(R.id.tv_sub_title) != null) {
            setDesignComponent(adBody, adView.findViewById(R.id.tv_sub_title), 67F, 194F)
        }

        if (adView.findViewById<View?>(R.id.ad_call_to_action) != null) {
            setDesignComponent(adButton, adView.findViewById(R.id.ad_call_to_action), 268F, 169F)
        }
        // Bound after all component views are resized and placed.
        adView.setNativeAd(nativeAdNativeAd)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The advanced layout must contain container_native_ad, because the value is used
            // without a null check on API 21 and above.
            adView.findViewById<RelativeLayout>(R.id.container_native_ad).let {
                it.elevation = 7f
            }
        }

        logger.verbose("Finish Custom layout native Advance")

        logger.verbose("Show View")
        // The wrapper is passed with the container size and offset because typeNative is advanced
        // here.
        layout?.let {
            onListenerShowNativeAd(it)
        }
    }

    /**
     * Builds a loader that uses definedTag as the ad unit and the current activity as context; it
     * returns null when no activity is registered.
     */
    private fun createLoad(): AdLoader? {
        return AdTypeManager.getInstance()?.activity?.let {
            val builder = AdLoader.Builder(it, this.definedTag)
            // When the activity is already destroyed, the new ad is destroyed instead of stored
            // and the loader listener is not told.
            builder.forNativeAd { ad ->
                if (it.isDestroyed) {
                    // Make sure we don't leak the ad.
                    ad.destroy()
                    adNative?.destroy()
                    return@forNativeAd
                }
                // Storing the ad makes isLoaded true before the listener is notified below.
                adNative = ad
                // Records the network and tag that actually served the ad, replacing the defaults
                // set in loadAd.
                setRequestedNetwork(ad.responseInfo.mediatedNetwork())
                setRequestedTag(ad.responseInfo.mediatedTag())
                logger.verbose(LOG_LOADED)
                // The listener is called last, after the ad and the mediated values are recorded.
                adLoaderListener?.onNetworkFinishLoadAd(this)
            }

            // These options specify how native ads are presented; the defaults are used.
            val videoOptions = VideoOptions.Builder()
                .build()
            // Only the video options are set, and they are left at their defaults.
            val adOptions = NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()
            // Open, click, impression and failure events go to the inner adapter below.
            builder.withAdListener(NativeAdListenerAdapter())
            builder.withNativeAdOptions(adOptions)
            // The built loader is the let result and so the method's return value.
            builder.build()
        }
    }
    /**
     * Keep AdMob native ad listener
     */
    private inner class NativeAdListenerAdapter : AdListener() {
        /**
         * An opened ad is reported to the viewer, then destroyed and cleared, so isLoaded turns
         * false and showing again needs a new load.
         */
        override fun onAdOpened() {
            logger.verbose(LOG_SHOWN)
            adViewerListener?.onNetworkAdOpened(this@AdMobNativeAdNetworkAd)
            adNative?.destroy()
            adNative = null
        }

        /**
         * A click only notifies the viewer; the ad stays loaded.
         */
        override fun onAdClicked() {
            logger.verbose(LOG_CLICK)
            adViewerListener?.onNetworkAdClicked(this@AdMobNativeAdNetworkAd)
        }

        /**
         * Impressions are only logged.
         */
        override fun onAdImpression() {
            logger.verbose("On NativeAd Impression")
        }

        /**
         * Clears any held ad so isLoaded is false, then reports the code mapped by
         * toAdRequestError to the loader listener.
         */
        override fun onAdFailedToLoad(loadError: LoadAdError?) {
            adNative?.destroy()
            adNative = null
            logger.verbose(LOG_FAIL, "Load error [code = " + loadError?.code + "]")
            adLoaderListener?.onNetworkFailedLoadAd(this@AdMobNativeAdNetworkAd, toAdRequestError(loadError?.code))
        }
    }

    /**
     * A null theme leaves every style field null, so every component keeps its layout's defaults.
     */
    private fun setThemeLayout(nativeAdTheme: NativeAdTheme?)  {
        backgroundView = nativeAdTheme?.backgroundView
        adAttibutionView = nativeAdTheme?.adAttibutionView
        adIconView = nativeAdTheme?.adIconView
        adTitleView = nativeAdTheme?.adTitleView
        adBodyView = nativeAdTheme?.adBodyView
        adImageView = nativeAdTheme?.adImageView
        adButtonView = nativeAdTheme?.adButtonView
        adAttibutionText = nativeAdTheme?.adAttibutionText
        adTitleText = nativeAdTheme?.adTitleText
        adBodyText = nativeAdTheme?.adBodyText
        adButtonText = nativeAdTheme?.adButtonText
    }

    /**
     * A null design clears every component design, which later makes customViewAdvance use its
     * default margins.
     */
    private fun setDesignView(design: Design?) {
        adAttribution = design?.adAttribution
        adIcon = design?.adIcon
        adTitle = design?.adTitle
        adBody = design?.adBody
        adMedia = design?.adMedia
        adButton = design?.adButton
    }

    /**
     * Stores the container geometry for the current presentation; only the size is read later, by
     * setContainerNativeAd.
     */
    private fun setInfoNativeContainer(position: Position, size: Size) {
        this.position = position
        this.size = size
    }

    /**
     * Applies the format's container width and height to container_native_ad as pixels, rounded to
     * the nearest int without dp conversion (320.4 becomes 320), and copies them into with and
     * height.
     */
    private fun setContainerNativeAd(adView: NativeAdView) {

        if (size?.height != null || size?.width != null) {
            val containerNativeAd = adView.findViewById<RelativeLayout>(R.id.container_native_ad)?.layoutParams

            size?.width?.let {
                with = it.toFloat()
                containerNativeAd?.width = it.toFloat().roundToInt()
            }
            size?.height?.let {
                height = it.toFloat()
                containerNativeAd?.height = it.toFloat().roundToInt()
            }

            // Reassigns the layout params so the new size takes effect.
            adView.findViewById<RelativeLayout>(R.id.container_native_ad)?.layoutParams = containerNativeAd
        }

    }

    /**
     * Clears only the theme, design and container fields; x, y, with, height and typeNative are
     * reset or overwritten elsewhere.
     */
    private fun resetNativeValue() {
        backgroundView = null
        adAttibutionView = null
        adIconView = null
        adTitleView = null
        adBodyView = null
        adImageView = null
        adButtonView = null

        adAttibutionText = null
        adTitleText = null
        adBodyText = null
        adButtonText = null


        adAttribution = null
        adIcon = null
        adTitle = null
        adBody = null
        adMedia = null
        adButton = null
        position = null
        size = null
    }

    /**
     * Public release of the loaded ad; afterwards isLoaded is false until the next successful
     * load.
     */
    fun cleanAdNative() {
        adNative?.destroy()
        logger.verbose("destroy adNative")
        adNative = null
    }

    /**
     * Applies each style value only when present, in this order: background colour, font, size in
     * sp, text colour, alignment, auto-size, then corner drawables. A corner drawable replaces the
     * plain background colour set first.
     */
    fun setThemeView(view: View, adView: AdView?, adTextView: AdTextView?) {
        val background = adView?.backgroundColor
        val backgroundColor = background?.let { HelperThemeAd.convertStringColor(it) }
        backgroundColor?.let {
            view.setBackgroundColor(it)
        }

        val font = adTextView?.fontName
        val typeFont = font?.let { HelperThemeAd.convertNameFont(it) }
        typeFont?.let {
            // Text styling reaches only AppCompatButton and AppCompatTextView; any other view type
            // only gets background and corner styling.
            if(view is AppCompatButton) {
                view.typeface = typeFont
            } else if(view is AppCompatTextView) {
                view.typeface = typeFont
            }
        }

        // The font size is set in sp and is also the upper bound for auto-sizing below.
        val size = adTextView?.fontSize
        size?.let {
            if(view is AppCompatButton) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat() )
            } else if(view is AppCompatTextView) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat() )
            }
        }

        val fontC = adTextView?.fontColor
        val textColor = fontC?.let { HelperThemeAd.convertStringColor(it) }
        textColor?.let {
            if(view is AppCompatButton) {
                view.setTextColor(textColor)
            }
            if(view is AppCompatTextView) {
                view.setTextColor(textColor)
            }
        }

        val alignmentGravity = adTextView?.textAlignment
        // A value such as "LEFT|TOP" splits into ["LEFT", "TOP"]; a string containing "|" always
        // yields at least two parts, so the second index exists.
        if(alignmentGravity?.contains("|") == true) {
            val array: Array<String> = alignmentGravity.split("|").toTypedArray()
            if (array.isNotEmpty()) {
                textAlignmentNativeTwoOptions(view, array)
            }
        } else if (alignmentGravity != null) {
            adTextView?.let {
                textAlignmentNative(view, it)
            }
        }

        // Auto-sizing applies only to AppCompatTextView and only when the scale is not "1.0". The
        // minimum is scale times 10, or 10 if the scale does not parse; the maximum is the font
        // size or the current text size. Scale "0.5" with font size 16 gives a range of 5 to 16
        // with step 1.
        val scale = adTextView?.minimumScaleFactor
        if(adTextView != null) {
            if (scale != null && view is AppCompatTextView) {
                if (scale != "1.0") {
                    val maxValue: Float = adTextView.fontSize?.toFloat() ?: view.textSize
                    val minValue: Float = scale.toFloatOrNull()?.let { it * 10 } ?: 10F
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        view, minValue.toInt(), maxValue.toInt(), 1, TypedValue.COMPLEX_UNIT_DIP
                    )
                }
            }
        }

        // Both calls may replace the view's background; the per-corner drawable runs second and
        // wins when any per-corner radius is set.
        setRadiusNativeCorners(view, adView)
        setRadiusNativeCornersMargins(view, adView)
    }

    /**
     * Builds a drawable with separate corner radii when any corner is non-zero, carrying over the
     * background colour and border; with all corners null or "0.0" the background is left
     * unchanged.
     */
    private fun setRadiusNativeCornersMargins(view: View, adView: AdView?) {
        adView?.let { adV ->
            val topLeft = adV.cornerRadiusLeftTop
            val topRight = adV.cornerRadiusRightTop
            // Names cross here and again below, but cornerRadiusLeftBottom ends up as the
            // bottom-left radius and cornerRadiusRightBottom as the bottom-right one.
            val bottomRight = adV.cornerRadiusLeftBottom
            val bottomLeft = adV.cornerRadiusRightBottom

            if((topLeft != null && topLeft != "0.0") ||
                (topRight != null && topRight != "0.0") ||
                (bottomLeft != null && bottomLeft != "0.0") ||
                (bottomRight != null && bottomRight != "0.0")
            ) {
                val gradientDrawable = GradientDrawable()
                val topLeftRadius = if (topLeft != null && topLeft != "0.0") topLeft.toFloat() else 0F
                val topRightRadius = if (topRight != null && topRight != "0.0") topRight.toFloat() else 0F
                val bottomRightRadius = if (bottomLeft != null && bottomLeft != "0.0") bottomLeft.toFloat() else 0F
                val bottomLeftRadius = if (bottomRight != null && bottomRight != "0.0") bottomRight.toFloat() else 0F

                // GradientDrawable takes an x,y pair per corner in the order top-left, top-right,
                // bottom-right, bottom-left, each converted from dp to pixels.
                val radius = floatArrayOf(
                    UtilDimension.convertPxFromDp(topLeftRadius),
                    UtilDimension.convertPxFromDp(topLeftRadius),
                    UtilDimension.convertPxFromDp(topRightRadius),
                    UtilDimension.convertPxFromDp(topRightRadius),
                    UtilDimension.convertPxFromDp(bottomRightRadius),
                    UtilDimension.convertPxFromDp(bottomRightRadius),
                    UtilDimension.convertPxFromDp(bottomLeftRadius),
                    UtilDimension.convertPxFromDp(bottomLeftRadius),
                )

                gradientDrawable.cornerRadii = radius
                val background = adV.backgroundColor
                // setColor with a ColorStateList needs API 21, so older devices get a drawable
                // without fill.
                val backgroundColor = background?.let { HelperThemeAd.createColorStateList(it) }
                backgroundColor?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gradientDrawable.setColor(it)
                    }
                }
                val width = adV.borderWidth
                val color = adV.borderColor
                if (width != null && color != null) {
                    val border = HelperThemeAd.createColorStateList(color)
                    // The width is rounded before dp conversion, so "1.6" becomes 2 dp in pixels.
                    val widthInt = if (width != "0.0" ) width.toFloat().roundToInt() else 0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gradientDrawable.setStroke(
                            UtilDimension.convertPxFromDp(widthInt.toFloat()).roundToInt(),
                            border
                        )
                    }
                }

                // Replaces any background set earlier in setThemeView.
                view.background = gradientDrawable
            }
        }
    }

    /**
     * Maps one keyword case-insensitively to gravity. An unknown value centres a button but
     * left-aligns a text view.
     */
    private fun textAlignmentNative(view: View,  adTextView: AdTextView)  {
        if (adTextView.textAlignment.equals("CENTER", ignoreCase = true)) {
            if (view is AppCompatButton) {
                view.gravity = Gravity.CENTER
            }
            if(view is AppCompatTextView) {
                view.gravity = Gravity.CENTER
            }
        } else if (adTextView.textAlignment.equals("RIGHT", ignoreCase = true)) {
            if (view is AppCompatButton) {
                view.gravity =  Gravity.RIGHT
            }
            if(view is AppCompatTextView) {
                view.gravity = Gravity.RIGHT
            }
        } else if (adTextView.textAlignment.equals("LEFT", ignoreCase = true)) {
            if (view is AppCompatButton) {
                view.gravity =  Gravity.LEFT
            }
            if(view is AppCompatTextView) {
                view.gravity = Gravity.LEFT
            }
        } else {
            if (view is AppCompatButton) {
                view.gravity = Gravity.CENTER
            }
            if(view is AppCompatTextView) {
                view.gravity = Gravity.LEFT
            }
        }
    }

    /**
     * The first part is the horizontal side and the second the vertical side; extra parts are
     * ignored. A CENTER second part sets only the horizontal gravity, and unmatched pairs leave
     * the gravity unchanged.
     */
    private fun textAlignmentNativeTwoOptions(view: View, arrayAlignment: Array<String>)  {
        //Boton
        if(view is AppCompatButton) {
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity =  Gravity.BOTTOM or Gravity.RIGHT
            }
            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity =  Gravity.BOTTOM or Gravity.LEFT
            }
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)) {
                view.gravity =  Gravity.RIGHT
            }
            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)) {
                view.gravity =  Gravity.LEFT
            }
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity =  Gravity.TOP or Gravity.RIGHT
            }
            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity =  Gravity.TOP or Gravity.LEFT
            }
        }


        // Text views get the same mapping as buttons.
        if(view is AppCompatTextView) {
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity =  Gravity.BOTTOM or Gravity.RIGHT
            } else if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity =  Gravity.BOTTOM or Gravity.LEFT
            } else if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)){
                view.gravity =  Gravity.RIGHT
            } else if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)) {
                view.gravity =  Gravity.LEFT
            }
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity =  Gravity.TOP or Gravity.RIGHT
            }

            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity =  Gravity.TOP or Gravity.LEFT
            }
        }
    }

    /**
     * Uniform rounding: a non-zero cornerRadius in dp produces a drawable with the theme's fill
     * and border; null or "0.0" keeps the current background.
     */
    private fun setRadiusNativeCorners(view: View, adView: AdView?) {
        adView?.let { adV ->
            val radius = adV.cornerRadius
            if(radius != null && radius != "0.0") {
                val gradientDrawable = GradientDrawable()
                gradientDrawable.setCornerRadius(UtilDimension.convertPxFromDp(radius.toFloat()))
                val background = adV.backgroundColor
                val backgroundColor = background?.let { HelperThemeAd.createColorStateList(it) }
                backgroundColor?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gradientDrawable.setColor(it)
                    }
                }

                val width = adV.borderWidth
                val color = adV.borderColor
                if (width != null && color != null) {
                    val border = HelperThemeAd.createColorStateList(color)
                    // "0.0" gives no stroke width; other values are rounded before dp conversion,
                    // so "2.4" becomes 2 dp in pixels.
                    val widthInt = if (width == "0.0" ) 0 else width.toFloat().roundToInt()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gradientDrawable.setStroke(UtilDimension.convertPxFromDp(widthInt.toFloat()).roundToInt(), border)
                    }
                }

                view.background = gradientDrawable
            }
        }
    }

    /**
     * Sizes a component from its design using pixel values rounded to the nearest int, then places
     * it from the design position or falls back to default margins given in dp.
     */
    private fun setDesignComponent(designAd: Ad?, view: View, fixedX: Float, fixedY: Float) {
        designAd?.size?.let { size ->
            if (size.width != null || size.height != null) {
                val layoutParams: ViewGroup.LayoutParams = view.layoutParams
                size.width?.let {
                    layoutParams.width = it.toFloat().roundToInt()
                }
                size.height?.let {
                    layoutParams.height = it.toFloat().roundToInt()
                }
                view.layoutParams = layoutParams
            }
        }

        // Without a configured position the default margins are applied
        designAd?.position?.y?.let {
            view.y = it.toFloat()
        } ?: run {
            // Requires the view's layout params to be MarginLayoutParams, otherwise the cast
            // throws. A missing y sets only a left margin of fixedX.
            val marginsLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            marginsLayoutParams.setMargins(UtilDimension.pxFromDp(fixedX),
                0, 0, 0)
            view.layoutParams = marginsLayoutParams
        }

        // A missing x sets both the fixedX left margin and the fixedY top margin, replacing any
        // margins set above. With neither coordinate the icon gets 6 dp left and 169 dp top, while
        // a y with no x still receives both margins.
        designAd?.position?.x?.let {
            view.x = it.toFloat()
        } ?: run {
            val marginsLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            marginsLayoutParams.setMargins(UtilDimension.pxFromDp(fixedX),
                UtilDimension.pxFromDp(fixedY), 0, 0)
            view.layoutParams = marginsLayoutParams
        }
    }
}
