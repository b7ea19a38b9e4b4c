/*
 * Wraps an AppLovin MAX native ad so it can be loaded, themed and handed to a NativeAdViewGroup
 * for display. loadAd builds a MaxNativeAdLoader on demand and asks it to fill a fresh
 * MaxNativeAdView. The inner NativeAdListener stores the loaded MaxAd and its rendered view,
 * reports the outcome to adLoaderListener, and on failure schedules a retry with growing delay.
 * presentNativeAd works from that state: it reads the theme, then the orientation-specific
 * position, size and design from a SmartAd, and for the "advanced" size styles the view and wraps
 * it in a FrameLayout. Both loadAd and presentNativeAd expect AdTypeManager.instance to hold an
 * activity.
 */
package com.lormeren.smartads.adtype.nativead.network

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.lormeren.smartads.R
import com.lormeren.smartads.adloader.RevenueListener
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.nativead.callback.NativeAdViewGroup
import com.lormeren.smartads.adtype.nativead.utils.CustomViewAdvance
import com.lormeren.smartads.adtype.nativead.utils.NativeThemeView
import com.lormeren.smartads.analytics.TrackAdRevenue
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.nativead.Ad
import com.lormeren.smartads.entity.nativead.Design
import com.lormeren.smartads.entity.nativead.NativeAdTheme
import com.lormeren.smartads.entity.nativead.Position
import com.lormeren.smartads.entity.nativead.Size
import com.lormeren.smartads.entity.nativead.SmartAd
import com.lormeren.smartads.entity.nativead.theme.text.AdTextView
import com.lormeren.smartads.entity.nativead.theme.view.AdView
import com.lormeren.smartads.helper.URLHelper
import com.lormeren.smartads.helper.UtilDimension
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import java.io.UnsupportedEncodingException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The base class receives the level, ad unit id, network, listeners and placement. Implementing
 * MaxAdRevenueListener lets this object be registered as the loader's revenue callback in
 * createNativeAdLoader.
 */
class AppLovinNativeAdNetworkAd(
    level: Int,
    adUnitId: String,
    viewerListener: NetworkAdViewerListener,
    placementName: String?,
    revenueListener: RevenueListener
) :
    AbstractNativeAdNetworkAd(
        level,
        adUnitId,
        NetworkModel.APPLOVIN,
        viewerListener,
        revenueListener,
        placementName
    ),
    MaxAdRevenueListener {

    /**
     * Log lines carry this class's simple name and the native ad type's log value.
     */
    private val logger = NetworkAdLogger(
        AppLovinNativeAdNetworkAd::class.java.simpleName,
        AdTypeModel.NATIVE_AD.logValue, this
    )

    /**
     * AppLovin variables
     */
    private var zoneId: String? = null
    /**
     * Ad unit id passed to MaxNativeAdLoader: the decoded "zone" value when the init block finds
     * one, otherwise the raw definedTag.
     */
    private var definedTagMax: String? = null
    /**
     * The ad from the last successful load; isLoaded depends on it alone, and every destroy call
     * in this class is made on it.
     */
    private var loadedNativeAd: MaxAd? = null
    /**
     * Rendered view handed back by the SDK in onNativeAdLoaded; every layout and theming step
     * below writes into it.
     */
    private var nativeView: MaxNativeAdView? = null
    private var nativeAdLoader: MaxNativeAdLoader? = null
    /**
     * Count of failed loads, kept as a Double so it can feed min and pow directly when the retry
     * delay is computed.
     */
    private var retryAttempt = 0.0

    /**
     * Set to true once any ad has loaded.
     */
    private var isLoadFirst = false
    private var nativeAdContainerView: ViewGroup? = null

    /**
     * Advanced NativeAd
     */
    private var with = UtilDimension.convertPxFromDp(355f)
    /**
     * Width (with) and height of the advanced container, defaulting to 355 by 230 passed through
     * convertPxFromDp; setContainerNativeAd overwrites them from the server size, and
     * resetNativeValue leaves them alone, so a later presentation without a size keeps the last
     * values.
     */
    private var height = UtilDimension.convertPxFromDp(230f)
    /**
     * Offsets for the wrapping FrameLayout, parsed from the chosen Position in setPosition and
     * also forwarded to showNativeAdViewGroup.
     */
    var x = 0f
    var y = 0f
    /**
     * Value of placementMap["size"] from the last presentNativeAd call; it selects the layout
     * branch and the display callback in onListenerShowNativeAd.
     */
    private var typeNative = ""
    /**
     * Accepted size values; presentNativeAd compares against them case-sensitively,
     * onListenerShowNativeAd ignores case.
     */
    private val SMALL_NATIVE_AD = "small"
    private val MEDIUM_NATIVE_AD = "medium"
    private val ADVANCED_NATIVE_AD = "advanced"

    /**
     * Theme entries copied from NativeAdTheme by setThemeLayout and cleared by resetNativeValue,
     * so each presentation uses only the theme it was given.
     */
    private var backgroundView: AdView? = null
    private var adAttibutionView: AdView? = null
    private var adIconView: AdView? = null
    private var adTitleView: AdView? = null
    private var adBodyView: AdView? = null
    private var adImageView: AdView? = null
    private var adButtonView: AdView? = null
    private var adAttibutionText: AdTextView? = null
    private var adTitleText: AdTextView? = null
    private var adBodyText: AdTextView? = null
    private var adButtonText: AdTextView? = null

    /**
     * Set together by setInfoNativeContainer only when an orientation entry has both a position
     * and a size; size drives setContainerNativeAd.
     */
    private var position: Position? = null
    private var size: Size? = null
    /**
     * Per-element design entries copied by setDesignView; they stay null when the chosen
     * orientation has no design.
     */
    private var adAttribution: Ad? = null
    private var adIcon: Ad? = null
    private var adTitle: Ad? = null
    private var adBody: Ad? = null
    private var adMedia: Ad? = null
    private var adButton: Ad? = null

    /**
     * Read once at construction, so later changes to AdTypeManager.FIREBASE_AD_IMPRESSION do not
     * affect this instance.
     */
    private var isFirebaseAdImpression: Boolean = AdTypeManager.FIREBASE_AD_IMPRESSION

    init {
        logger.verbose("Creating AppLovinNativeAdNetworkAd")

        try {
            // definedTag is read as a query string; only its "zone" entry is used here, and a
            // decoding failure is logged and leaves zoneId null.
            zoneId = URLHelper.decodeQueryString(definedTag)["zone"]
        } catch (e: UnsupportedEncodingException) {
            logger.error("Could not decode 'zone' correctly: $definedTag")
        }

        // Example: a tag whose decoded map has zone set to some id gives that id, while a tag with
        // no "zone" entry, or one that failed to decode, is used unchanged.
        definedTagMax = zoneId ?: definedTag
    }

    private fun createNativeAdView(): MaxNativeAdView {
        // Maps the layout's view ids to the SDK's title, body, icon, media and call-to-action
        // slots so the SDK can render into the inflated layout.
        val binder = MaxNativeAdViewBinder.Builder(R.layout.native_ads_app_lovin_advanced)
            .setTitleTextViewId(R.id.title_text_view)
            .setBodyTextViewId(R.id.body_text_view)
            .setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container)
            .setCallToActionButtonId(R.id.cta_button)
            .build()

        // Throws if AdTypeManager.instance is null; a null activity is passed through to the SDK
        // as is.
        return MaxNativeAdView(binder, AdTypeManager.instance!!.activity)
    }

    /**
     * Reports ready unconditionally; the real SDK readiness check happens at the start of loadAd.
     */
    override val isInitialized get() = true

    /**
     * True from onNativeAdLoaded until loadAd or cleanAdNative drops the reference; selfDestroy
     * and reset keep it.
     */
    override val isLoaded get() = loadedNativeAd != null

    override fun loadAd() {
        //check appLovin is Initialize
        logger.verbose(LOG_LOAD)

        // AdTypeManager.instance and its activity must both be set, otherwise the !! throws before
        // any listener is called.
        if (!AppLovinSdk.getInstance(
                AdTypeManager.instance?.activity!!
            ).isInitialized
        ) {
            logger.verbose("AppLovin Max not inicialized")
            // The -22 code is the one toAdRequestError turns into the "AppLovinSDK not
            // initialized" message, and no retry is scheduled on this path.
            adLoaderListener?.onNetworkFailedLoadAd(
                this@AppLovinNativeAdNetworkAd,
                toAdRequestError(-22)
            )
            return
        }

        // The held ad is destroyed before a new load starts, and its reference dropped, so
        // isLoaded stays false until the next ad arrives.
        if (loadedNativeAd != null) {
            nativeAdLoader?.destroy(loadedNativeAd)
            loadedNativeAd = null
        }

        // The loader is built on the first load, as reset() builds it. Any exception thrown while
        // building the view or starting the load ends the call silently, and no failure reaches
        // adLoaderListener.
        if (nativeAdLoader == null) createNativeAdLoader()
        try {
            nativeAdLoader?.loadAd(createNativeAdView())
        } catch (ex: Exception) {
        }
    }

    /**
     * Display is driven through presentNativeAd, which needs the SmartAd, placement map and
     * NativeAdViewGroup that this signature cannot supply.
     */
    override fun presentAd() {
    }

    override fun reset() {
        logger.verbose("reset")
        // The held ad is destroyed first, then a new loader replaces the old one; loadedNativeAd
        // itself is not cleared here.
        selfDestroy()
        createNativeAdLoader()
    }

    override fun selfDestroy() {
        logger.verbose("selfDestroy")
        // Destroys the ad through the current loader but keeps the reference, unlike
        // cleanAdNative, which also nulls it.
        if (loadedNativeAd != null) {
            nativeAdLoader?.destroy(loadedNativeAd)
        }
    }

    override fun onAdRevenuePaid(ad: MaxAd?) {
        logger.verbose("onAdRevenuePaid ${ad?.revenue}")

        if (ad != null) {
            // A null ad skips the revenue listener, while the tracker call below still receives
            // it.
            revenueListener?.requestRevenueUsd(ad.revenue)
        }

        // Whether TrackAdRevenue is called depends only on the flag captured at construction.
        if (isFirebaseAdImpression) {
            TrackAdRevenue.sendTrackerRevenue(ad, "native", isFirebaseAdImpression)
        } else {
            logger.verbose("Firebase Ad Impression AeConfig is - $isFirebaseAdImpression - native")
        }
    }

    /**
     * @param smartAd Object ad
     * @param placementMap placements to server
     * @param nativeAdViewGroup View NativeAd
     * @description present Native AD
     */
    fun presentNativeAd(
        smartAd: SmartAd?,
        placementMap: Map<String, Any?>,
        nativeAdViewGroup: NativeAdViewGroup
    ) {
        //clear values
        resetNativeValue()
        logger.verbose(LOG_PRESENT)

        // Without a loaded ad nothing is laid out and the viewer listener gets the generic "not
        // found" error instead.
        if (loadedNativeAd != null) {
            x = 0f
            y = 0f

            // get theme
            val nativeAdTheme = smartAd?.smartAdsModel?.nativeAdTheme
            // Theme fields are filled before setPosition so that, by the time infoNativeAd runs,
            // both theme and layout fields describe this same SmartAd.
            setThemeLayout(nativeAdTheme)

            // get position
            setPosition(smartAd)
            // A missing or non-String "size" entry makes this cast throw, ending the call before
            // anything is shown.
            typeNative = placementMap["size"] as String

            //get info
            AdTypeManager.instance?.activity?.applicationContext

            // Only the "advanced" value leads to a view being built; "medium" and "small" only
            // log, and any other value does nothing and reports no error.
            if (typeNative == ADVANCED_NATIVE_AD) {
                logger.verbose(ADVANCED_NATIVE_AD)

                //show: nativeView with binder
                if (loadedNativeAd != null) {
                    infoNativeAd(loadedNativeAd!!, nativeAdViewGroup)
                } else {
                    errorGeneric()
                }
            } else if (typeNative == MEDIUM_NATIVE_AD) {
                logger.verbose(MEDIUM_NATIVE_AD)
                logger.verbose(
                    "not supported for this version ad native type " + MEDIUM_NATIVE_AD + " "
                )
            } else if (typeNative == SMALL_NATIVE_AD) {
                logger.verbose(SMALL_NATIVE_AD)
                logger.verbose(
                    "not supported for this version ad native type " + SMALL_NATIVE_AD + " "
                )
            }
        } else {
            // Also reached when loadedNativeAd was dropped by loadAd or cleanAdNative before
            // presentation.
            errorGeneric()
        }
    }

    /**
     * @description config to layout Medium Native Advanced AppLovin
     */
    private fun infoNativeMedium(ad: MaxAd, nativeAdViewGroup: NativeAdViewGroup) {
        // Lays the rendered view out at fixed sizes, each built with convertPxFromDp and passed as
        // String Size values, with a fixed pair of numbers per element given to
        // CustomViewAdvance.setDesignComponent.
        if (nativeView != null) {
            // The container gets a "0","0" position, while the inner elements use a Position with
            // null coordinates.
            val zerosPosition = Position(null, null)
            val nativePosition = Position("0", "0")

            val sizeWidthMedium = UtilDimension.convertPxFromDp(370f).toString()
            val sizeHeightMedium = UtilDimension.convertPxFromDp(350f).toString()
            val nativeSize = Size(sizeWidthMedium, sizeHeightMedium)
            val adMedium = Ad(nativePosition, nativeSize)

            CustomViewAdvance.setDesignComponent(
                adMedium, nativeView!!.findViewById(R.id.container_native_ad_app_lovin), 0f, 0f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.container_native_ad_app_lovin),
                backgroundView,
                null
            )

            val adAttributionSizeWidth = UtilDimension.convertPxFromDp(19f).toString()
            val adAttributionSizeHeight = UtilDimension.convertPxFromDp(14f).toString()
            val adAttributionSize = Size(adAttributionSizeWidth, adAttributionSizeHeight)
            val adAttribution = Ad(zerosPosition, adAttributionSize)

            CustomViewAdvance.setDesignComponent(
                adAttribution, nativeView!!.findViewById(R.id.ad_attribution), 8f, 4f
            )

            val iconSizeWidth = UtilDimension.convertPxFromDp(53f).toString()
            val iconSizeHeight = UtilDimension.convertPxFromDp(53f).toString()
            val iconSize = Size(iconSizeWidth, iconSizeHeight)
            val adIconSize = Ad(zerosPosition, iconSize)

            CustomViewAdvance.setDesignComponent(
                adIconSize, nativeView!!.findViewById(R.id.icon_image_view), 15f, 23f
            )
            // The icon URI is taken from the MaxAd's nativeAd; a null nativeAd leaves the icon
            // unchanged.
            ad.nativeAd?.let { nativeAd ->
                nativeView!!.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .setImageURI(nativeAd.icon.uri)
            }

            // The icon is only rounded when the theme gives a radius other than the exact string
            // "0.0"; the radius is parsed with toFloat, so a non-numeric value throws
            // NumberFormatException.
            if (adImageView?.cornerRadius != null && adImageView?.cornerRadius != "0.0") {
                val cornerRadius = UtilDimension.convertPxFromDp(
                    adImageView?.cornerRadius?.toFloat()!!
                )
                nativeView!!.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .shapeAppearanceModel = nativeView!!.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .shapeAppearanceModel
                    .toBuilder()
                    .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
                    .build()
            }

            val titleWidth = UtilDimension.convertPxFromDp(260f).toString()
            val titleHeight = UtilDimension.convertPxFromDp(20f).toString()
            val titleSize = Size(titleWidth, titleHeight)
            val adTitleSize = Ad(zerosPosition, titleSize)

            CustomViewAdvance.setDesignComponent(
                adTitleSize, nativeView!!.findViewById(R.id.title_text_view), 91f, 23f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.title_text_view),
                adTitleView,
                adTitleText
            )

            val bodyWidth = UtilDimension.convertPxFromDp(260f).toString()
            val bodyHeight = UtilDimension.convertPxFromDp(28f).toString()
            val bodySize = Size(bodyWidth, bodyHeight)
            val adBodySize = Ad(zerosPosition, bodySize)

            CustomViewAdvance.setDesignComponent(
                adBodySize, nativeView!!.findViewById(R.id.body_text_view), 91f, 48f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.body_text_view),
                adBodyView,
                adBodyText
            )

            val mediaWidth = UtilDimension.convertPxFromDp(330f).toString()
            val mediaHeight = UtilDimension.convertPxFromDp(154f).toString()
            val mediaSize = Size(mediaWidth, mediaHeight)
            val adMediaSize = Ad(zerosPosition, mediaSize)

            CustomViewAdvance.setDesignComponent(
                adMediaSize, nativeView!!.findViewById(R.id.media_view_container), 15f, 90f
            )

            // Adds the SDK's media view to the container without first removing earlier children.
            ad.nativeAd?.mediaView?.let {
                nativeView!!
                    .findViewById<FrameLayout>(
                        R.id.media_view_container
                    ).addView(
                        it
                    )
            }

            val ctaWidth = UtilDimension.convertPxFromDp(330f).toString()
            val ctaHeight = UtilDimension.convertPxFromDp(62f).toString()
            val ctaSize = Size(ctaWidth, ctaHeight)
            val adCtaSize = Ad(zerosPosition, ctaSize)

            CustomViewAdvance.setDesignComponent(
                adCtaSize, nativeView!!.findViewById(R.id.cta_button), 15f, 260f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.cta_button),
                adButtonView,
                adButtonText
            )
        }

        //create frame layout
        var frameLayout: FrameLayout? = null

        // Without an activity no frame is created, and every frame step below, including the show
        // callback, is skipped.
        AdTypeManager.instance?.activity?.let {
            frameLayout = createFrameView(it)
        }

        frameLayout?.let {
            //add component
            if (nativeView?.parent != null) {
                it.removeView(nativeView)
            }
            it.addView(nativeView)
        }

        frameLayout?.x = x
        frameLayout?.y = y

        // elevation exists from API 21 (LOLLIPOP), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            frameLayout?.elevation = 7.0f
        }

        logger.verbose("Show View")
        frameLayout?.let {
            onListenerShowNativeAd(it, nativeAdViewGroup)
        }
    }

    /**
     * @description config to layout Small Native Advanced AppLovin
     */
    private fun infoNativeSmall(ad: MaxAd, nativeAdViewGroup: NativeAdViewGroup) {
        logger.verbose("Load view NativeAd")
        // Same approach as infoNativeMedium with a narrower container (355 by 91) and a one-row
        // arrangement of icon, title, body and button; when nativeView is null, nothing including
        // the frame is created.
        if (nativeView != null) {
            val zerosPosition = Position(null, null)
            val sizeWidthSmall = UtilDimension.convertPxFromDp(355f).toString()
            val sizeHeightSmall = UtilDimension.convertPxFromDp(91f).toString()
            val nativeSize = Size(sizeWidthSmall, sizeHeightSmall)
            val adSmall = Ad(zerosPosition, nativeSize)

            CustomViewAdvance.setDesignComponent(
                adSmall, nativeView!!.findViewById(R.id.container_native_ad_app_lovin), 0f, 0f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.container_native_ad_app_lovin),
                backgroundView,
                null
            )

            val iconWidth = UtilDimension.convertPxFromDp(53f).toString()
            val iconHeight = UtilDimension.convertPxFromDp(53f).toString()
            val iconSize = Size(iconWidth, iconHeight)
            val adBodySize = Ad(zerosPosition, iconSize)

            val adAttWidth = UtilDimension.convertPxFromDp(19f).toString()
            val adAttHeight = UtilDimension.convertPxFromDp(14f).toString()
            val adAttSize = Size(adAttWidth, adAttHeight)
            val adAtt = Ad(zerosPosition, adAttSize)

            CustomViewAdvance.setDesignComponent(
                adAtt,nativeView!!.findViewById(R.id.ad_attribution), 6f, 7f
            )

            CustomViewAdvance.setDesignComponent(
                adBodySize, nativeView!!.findViewById(R.id.icon_image_view), 6f, 30f
            )
            ad.nativeAd?.let { nativeAd ->
                nativeView!!
                    .findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .setImageURI(nativeAd.icon.uri)
            }

            if (adImageView?.cornerRadius != null && adImageView?.cornerRadius != "0.0") {
                val cornerRadius = UtilDimension.convertPxFromDp(
                    adImageView?.cornerRadius?.toFloat()!!
                )
                nativeView!!.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .shapeAppearanceModel = nativeView!!.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .shapeAppearanceModel
                    .toBuilder()
                    .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
                    .build()
            }

            val titleWidth = UtilDimension.convertPxFromDp(164f).toString()
            val titleHeight = UtilDimension.convertPxFromDp(16f).toString()
            val titleSize = Size(titleWidth, titleHeight)
            val adTitle = Ad(zerosPosition, titleSize)

            CustomViewAdvance.setDesignComponent(
                adTitle, nativeView!!.findViewById(R.id.title_text_view), 67f, 29f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.title_text_view),
                adTitleView,
                adTitleText
            )

            val bodyWidth = UtilDimension.convertPxFromDp(191f).toString()
            val bodyHeight = UtilDimension.convertPxFromDp(28f).toString()
            val bodySize = Size(bodyWidth, bodyHeight)
            val body = Ad(zerosPosition, bodySize)
            CustomViewAdvance.setDesignComponent(
                body, nativeView!!.findViewById(R.id.body_text_view), 67f, 55f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.body_text_view),
                adBodyView,
                adBodyText
            )

            val ctaWidth = UtilDimension.convertPxFromDp(79f).toString()
            val ctaHeight = UtilDimension.convertPxFromDp(50f).toString()
            val ctaSize = Size(ctaWidth, ctaHeight)
            val adCta = Ad(zerosPosition, ctaSize)

            CustomViewAdvance.setDesignComponent(
                adCta, nativeView!!.findViewById(R.id.cta_button), 268f, 30f
            )

            NativeThemeView.setThemeView(
                nativeView!!.findViewById(R.id.cta_button),
                adButtonView,
                adButtonText
            )

            //create frame layout
            var frameLayout: FrameLayout? = null

            AdTypeManager.instance?.activity?.let {
                frameLayout = createFrameView(it)
            }

            frameLayout?.let {
                //add component
                if (nativeView?.parent != null) {
                    it.removeView(nativeView)
                }
                it.addView(nativeView)
            }
            frameLayout?.x = x
            frameLayout?.y = y

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                frameLayout?.elevation = 7.0f
            }

            logger.verbose("Show View")
            frameLayout?.let {
                onListenerShowNativeAd(it, nativeAdViewGroup)
            }
        }
    }

    //description create view
    private fun infoNativeAd(ad: MaxAd, nativeAdViewGroup: NativeAdViewGroup) {
        logger.verbose("Load view NativeAd")
        // Copies the field into a local so the block works on one stable reference even if
        // onNativeAdLoaded replaces nativeView meanwhile.
        val nativeView = nativeView
        val nativeAd = ad.nativeAd
        nativeView?.let {
            if (typeNative == ADVANCED_NATIVE_AD) {
                // The background is themed only for the advanced type, and only when the theme
                // defines a background color and the layout contains the container.
                if (backgroundView != null && backgroundView?.backgroundColor != null && it.findViewById<View>(
                        R.id.container_native_ad_app_lovin
                    ) != null
                ) {
                    NativeThemeView.setThemeView(
                        nativeView!!.findViewById(R.id.container_native_ad_app_lovin),
                        backgroundView,
                        null
                    )
                }
            }

            // Each SDK text is applied before the matching theme call, so NativeThemeView works on
            // a view that already shows the ad's own content.
            nativeAd?.callToAction?.let {
                nativeView.findViewById<Button>(R.id.cta_button).text = it
            }

            NativeThemeView.setThemeView(
                nativeView.findViewById(R.id.cta_button),
                adButtonView,
                adButtonText
            )

            // Caps are on only when the button theme explicitly sets uppercased to true; a null
            // theme or a null flag means mixed case.
            nativeView.findViewById<Button>(R.id.cta_button).isAllCaps =
                adButtonText?.uppercased != null && adButtonText?.uppercased!!

            nativeAd?.title?.let {
                nativeView.findViewById<TextView>(R.id.title_text_view).text = it
            }

            NativeThemeView.setThemeView(
                nativeView.findViewById(R.id.title_text_view),
                adTitleView,
                adTitleText
            )

            nativeAd?.body?.let {
                nativeView.findViewById<TextView>(R.id.body_text_view).text = it
            }

            NativeThemeView.setThemeView(
                nativeView.findViewById(R.id.body_text_view),
                adBodyView,
                adBodyText
            )

            nativeAd?.icon?.uri?.let {
                nativeView.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .setImageURI(it)
            }

            // Same rule as the other layouts: a null radius or "0.0" leaves the icon's shape as it
            // is.
            if (adImageView?.cornerRadius != null && adImageView?.cornerRadius != "0.0") {
                val cornerRadius = UtilDimension.convertPxFromDp(
                    adImageView?.cornerRadius?.toFloat()!!
                )
                nativeView.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .shapeAppearanceModel = nativeView.findViewById<ShapeableImageView>(R.id.icon_image_view)
                    .shapeAppearanceModel
                    .toBuilder()
                    .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
                    .build()
            }

            NativeThemeView.setThemeView(
                nativeView.findViewById(R.id.ad_attribution),
                adAttibutionView,
                adAttibutionText
            )

            // Clears earlier media before the current ad's media view is added, so a reused view
            // never shows two media views stacked.
            if (nativeView.findViewById<FrameLayout>(R.id.media_view_container).childCount > 0) {
                nativeView.findViewById<FrameLayout>(R.id.media_view_container).removeAllViews()
            }

            val mediaContentView = nativeView.findViewById<FrameLayout>(R.id.media_view_container)
            nativeAd?.mediaView?.let { mediaContentView.addView(it) }
            // Positioning, sizing and showing happen in customViewAdvance, after all content and
            // theming are in place.
            customViewAdvance(nativeView, ad, nativeAdViewGroup)
        }
    }

    /**
     * @param nativeView View Native
     * @param ad variable
     * @description layout native advance
     */
    private fun customViewAdvance(
        nativeView: MaxNativeAdView,
        ad: MaxAd?,
        nativeAdViewGroup: NativeAdViewGroup
    ) {
        logger.verbose("Custom layout native Advance")

        if (ad != null) {
            logger.verbose("Ad not null")
        } else {
            logger.verbose("Ad null")
        }

        // A new FrameLayout is created on every presentation, so earlier wrappers are not reused.
        var frameContainer: FrameLayout? = null
        AdTypeManager.instance?.activity?.let {
            frameContainer = createFrameView(it)
        }
        frameContainer?.x = x
        frameContainer?.y = y

        logger.verbose("Custom layout native Advance position Y send: $y positio X : $x")
        // Applies the server size to the container before the elements are placed inside it.
        setContainerNativeAd(nativeView)

        //media_view_container
        if (nativeView.findViewById<View>(R.id.media_view_container) != null) {
            // Each element is laid out only if the layout contains its id, using the design entry
            // from setDesignView (possibly null) and a fixed pair of numbers.
            CustomViewAdvance.setDesignComponent(
                adMedia,
                nativeView.findViewById(R.id.media_view_container),
                8f,
                27f
            )
        }

        //setting icon
        if (nativeView.findViewById<View>(R.id.icon_image_view) != null) {
            CustomViewAdvance.setDesignComponent(
                adIcon,
                nativeView.findViewById(R.id.icon_image_view),
                6f,
                169f
            )
        }

        //setting title
        if (nativeView.findViewById<View>(R.id.title_text_view) != null) {
            CustomViewAdvance.setDesignComponent(
                adTitle,
                nativeView.findViewById(R.id.title_text_view),
                67f,
                168f
            )
        }

        //setting body
        if (nativeView.findViewById<View>(R.id.body_text_view) != null) {
            CustomViewAdvance.setDesignComponent(
                adBody,
                nativeView.findViewById(R.id.body_text_view),
                67f,
                194f
            )
        }

        //setting button
        if (nativeView.findViewById<View>(R.id.cta_button) != null) {
            CustomViewAdvance.setDesignComponent(
                adButton,
                nativeView.findViewById(R.id.cta_button),
                268f,
                169f
            )
        }

        // Elevation is set on the inner RelativeLayout container, so the layout must use a
        // RelativeLayout with this id or the cast fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nativeView.findViewById<RelativeLayout>(R.id.container_native_ad_app_lovin).elevation =
                7.0f
        }

        logger.verbose("Finish Custom layout native Advance")
        logger.verbose("Show View")

        // Detaches nativeView from a wrapper left by an earlier presentation so it can join the
        // new frame; this is skipped when no frame was created.
        if (nativeView.parent != null && frameContainer != null) {
            (nativeView.parent as ViewGroup).removeView(nativeView)
        }

        // With no activity, frameContainer stays null and neither the view nor the callback is
        // shown.
        frameContainer?.addView(nativeView)
        frameContainer?.let {
            onListenerShowNativeAd(it, nativeAdViewGroup)
        }
    }

    /**
     * @description Log error
     */
    private fun errorGeneric() {
        // Reports a presentation failure with type AD_ERROR to adViewerListener; it does not touch
        // the loaded ad.
        val e = NetworkAdPresentationError(
            NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
            "not found "
        )
        adViewerListener?.onNetworkAdError(this, e)
    }

    /**
     * @param adView camp for change
     * @description set value for change size in ad native
     */
    private fun setContainerNativeAd(adView: View) {
        // Nothing changes unless the stored size has at least one dimension; size is only set when
        // the orientation entry had both a position and a size.
        if (size?.height != null || size?.width != null) {
            val containerLayout =
                adView.findViewById<RelativeLayout>(R.id.container_native_ad_app_lovin)
            var containerLayoutParams: ViewGroup.LayoutParams? = null
            if (containerLayout != null) {
                containerLayoutParams = containerLayout.layoutParams
            }

            if (size?.width != null) {
                size?.width?.let {
                    // The server value is used as given, with no dp conversion; for example width
                    // "355.6" sets with to 355.6 and the layout width to 356.
                    with = it.toFloat()
                    if (containerLayoutParams != null) {
                        containerLayoutParams.width = it.toFloat().roundToInt()
                    }
                }
            }

            if (size?.height != null) {
                size?.height?.let {
                    height = it.toFloat()
                    if (containerLayoutParams != null) {
                        containerLayoutParams.height = it.toFloat().roundToInt()
                    }
                }
            }

            // Writes the adjusted params back; a layout without the container id yields null
            // params, and this write is then skipped.
            if (adView.findViewById<RelativeLayout>(R.id.container_native_ad_app_lovin) != null) {
                adView.findViewById<RelativeLayout>(R.id.container_native_ad_app_lovin)
                    ?.layoutParams = containerLayoutParams
            }
            adView.findViewById<RelativeLayout>(R.id.container_native_ad_app_lovin)
                ?.layoutParams = containerLayoutParams
        }
    }

    /**
     * @description create AppLovin NativeAdLoader
     */
    private fun createNativeAdLoader() {
        // Needs AdTypeManager.instance with an activity; this object is the revenue listener and a
        // new NativeAdListener receives load events.
        nativeAdLoader = MaxNativeAdLoader(definedTagMax, AdTypeManager.instance!!.activity)
        nativeAdLoader?.setRevenueListener(this)
        nativeAdLoader?.setNativeAdListener(NativeAdListener())
    }

    /**
     * @description parse error
     */
    private fun toAdRequestError(
        errorCode: Int?,
        errorMessage: String = ""
    ): NetworkAdRequestError {
        // Maps MAX codes to request errors: null throws IllegalArgumentException, 204 becomes
        // NO_FILL, -22 gets the SDK-not-initialized message, and any other code becomes OTHER with
        // errorMessage, which is empty for callers that pass only the code.
        return when (errorCode) {
            null -> {
                throw IllegalArgumentException(
                    String.format("Could not parse errorCode: %s", errorCode)
                )
            }

            204 -> {
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL,
                    NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL.name
                )
            }

            -22 -> {
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Error code: " + errorCode + " , " + "message:AppLovinSDK not initialized"
                )
            }

            else -> {
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    errorMessage
                )
            }
        }
    }

    /**
     * @param activity Description create layout
     */
    private fun createFrameView(activity: Activity): FrameLayout {
        // WRAP_CONTENT in both directions, so the frame takes the size of the native view it
        // wraps.
        val frameLayout = FrameLayout(activity)
        frameLayout.layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        return frameLayout
    }

    /**
     * @param nativeAdTheme object nativeAdTheme
     * @description get theme
     */
    private fun setThemeLayout(nativeAdTheme: NativeAdTheme?) {
        // A null theme sets every field to null, so the theming calls receive no values.
        backgroundView = nativeAdTheme?.backgroundView
        adAttibutionView = nativeAdTheme?.adAttibutionView
        adIconView = nativeAdTheme?.adIconView
        adTitleView = nativeAdTheme?.adTitleView
        adBodyView = nativeAdTheme?.adBodyView
        adImageView = nativeAdTheme?.adImageView
        adButtonView = nativeAdTheme?.adButtonView

        //for text
        adAttibutionText = nativeAdTheme?.adAttibutionText
        adTitleText = nativeAdTheme?.adTitleText
        adBodyText = nativeAdTheme?.adBodyText
        adButtonText = nativeAdTheme?.adButtonText
    }

    /**
     * @param design Design
     * @descriptio camp for change
     */
    private fun setDesignView(design: Design?) {
        // Called only with a non-null Design, so the fields are never set from a missing design.
        adAttribution = design?.adAttribution
        adIcon = design?.adIcon
        adTitle = design?.adTitle
        adBody = design?.adBody
        adMedia = design?.adMedia
        adButton = design?.adButton
    }

    /**
     * @param paramPosition object position
     * @param paramSize object size
     * @description info position to change
     */
    private fun setInfoNativeContainer(
        paramPosition: Position,
        paramSize: Size
    ) {
        // Stores both together; setPosition calls this only when both were present.
        position = paramPosition
        size = paramSize
    }

    /**
     * @param smartAd class Native Ad
     * @description set position for native ad
     */
    private fun setPosition(smartAd: SmartAd?) {
        // These locals shadow the fields of the same names; only the fields set through
        // setDesignView and setInfoNativeContainer outlive the call.
        var position: Position? = null
        var design: Design? = null
        var size: Size? = null

        x = 0f
        y = 0f

        val configuration: Configuration? =
            AdTypeManager.instance?.activity?.resources?.configuration

        // The current Configuration's orientation picks the entry; x and y are reset first, so
        // they stay 0 when the chosen entry has no coordinates.
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the order of preference is landScapeRight, then landScapeLeft, then
            // portrait; only the first non-null entry is used.
            val landScape = smartAd?.smartAdsModel?.nativeAdFormat?.landScapeRight
            if (landScape != null) {
                position = landScape.position
                position?.x?.let {
                    // Coordinates are parsed with toFloat, so a non-numeric value throws
                    // NumberFormatException.
                    x = it.toFloat()
                }

                position?.y?.let {
                    y = it.toFloat()
                }
                design = landScape.design

                if (design != null) {
                    setDesignView(design)
                }

                // The size is stored only alongside a position; an entry with a size but no
                // position leaves size null.
                if (position != null) {
                    size = landScape.size
                    if (size != null) {
                        setInfoNativeContainer(position, size)
                    }
                }
            } else {
                val landScapeLeft = smartAd?.smartAdsModel?.nativeAdFormat?.landScapeLeft
                if (landScapeLeft != null) {
                    position = landScapeLeft.position
                    position?.x?.let {
                        x = it.toFloat()
                    }

                    position?.y?.let {
                        y = it.toFloat()
                    }
                    design = landScapeLeft.design

                    if (design != null) {
                        setDesignView(design)
                    }

                    if (position != null) {
                        size = landScapeLeft.size
                        if (size != null) {
                            setInfoNativeContainer(position, size)
                        }
                    }
                } else {
                    val portrait = smartAd?.smartAdsModel?.nativeAdFormat?.portrait
                    if (portrait != null) {
                        position = portrait.position
                        position?.x?.let {
                            x = it.toFloat()
                        }

                        position?.y?.let {
                            y = it.toFloat()
                        }
                        design = portrait.design

                        if (design != null) {
                            setDesignView(design)
                        }

                        if (position != null) {
                            size = portrait.size
                            if (size != null) {
                                setInfoNativeContainer(position, size)
                            }
                        }
                    }
                }
            }
        } else if (configuration != null && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the order is portrait, then portraitUpsideDown.
            val portrait = smartAd?.smartAdsModel?.nativeAdFormat?.portrait
            if (portrait != null) {
                position = portrait.position
                position?.x?.let {
                    x = it.toFloat()
                }

                position?.y?.let {
                    y = it.toFloat()
                }
                design = portrait.design

                if (design != null) {
                    setDesignView(design)
                }

                if (position != null) {
                    size = portrait.size
                    if (size != null) {
                        setInfoNativeContainer(position, size)
                    }
                }
            } else {
                // Used only when the portrait entry is missing entirely, not when it merely lacks
                // fields.
                val portraitUpsideDown =
                    smartAd?.smartAdsModel?.nativeAdFormat?.portraitUpsideDown
                if (portraitUpsideDown != null) {
                    position = portraitUpsideDown.position
                    position?.x?.let {
                        x = it.toFloat()
                    }

                    position?.y?.let {
                        y = it.toFloat()
                    }
                    design = portraitUpsideDown.design

                    if (design != null) {
                        setDesignView(design)
                    }

                    if (position != null) {
                        size = portraitUpsideDown.size
                        if (size != null) {
                            setInfoNativeContainer(position, size)
                        }
                    }
                }
            }
        } else {
            /* no configuration or undefined orientation: only the portrait position is used */
            val portrait = smartAd?.smartAdsModel?.nativeAdFormat?.portrait
            // Only x and y are taken here, so design and size stay as resetNativeValue left them.
            if (portrait != null) {
                position = portrait.position
                position?.x?.let {
                    x = it.toFloat()
                }

                position?.y?.let {
                    y = it.toFloat()
                }
            }
        }
    }

    /**
     * @description reset value
     */
    private fun resetNativeValue() {
        // Clears theme, design, position and size before each presentation; x, y, with, height and
        // typeNative are handled elsewhere.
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
     * @param view View for show
     * @param nativeAdViewGroup View Controller Ads
     * @description show listener for view AD
     */
    private fun onListenerShowNativeAd(view: View, nativeAdViewGroup: NativeAdViewGroup?) {
        // The advanced type goes to showNativeAdViewGroup with width, height and then y before x;
        // every other type gets only the view.
        if (typeNative.equals(ADVANCED_NATIVE_AD, ignoreCase = true)) {
            nativeAdViewGroup?.showNativeAdViewGroup(
                view,
                with,
                height,
                y,
                x,
                typeNative
            )
        } else {
            nativeAdViewGroup?.showNative(view)
        }
    }

    /**
     * Destroys the held ad and drops the reference, so isLoaded becomes false until the next
     * successful load.
     */
    fun cleanAdNative() {
        logger.verbose("destroy adNative")
        if (loadedNativeAd != null) {
            nativeAdLoader?.destroy(loadedNativeAd)
        }
        loadedNativeAd = null
    }

    /**
     * Receives the loader's events; as an inner class it updates the outer ad's state and reports
     * through its listeners.
     */
    private inner class NativeAdListener : MaxNativeAdListener() {
        override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, nativeAd: MaxAd) {

            // Destroys any previous ad before the new one replaces it.
            if (loadedNativeAd != null) {
                nativeAdLoader?.destroy(loadedNativeAd)
            }

            // Revenue is requested at load time as well as in onAdRevenuePaid, so the revenue
            // listener is called from both places.
            revenueListener?.requestRevenueUsd(nativeAd.revenue)

            // Save ad for cleanup.
            isLoadFirst = true
            loadedNativeAd = nativeAd

            // The SDK returns the view it was given in loadAd, now filled; a null view means
            // infoNativeAd later shows nothing.
            nativeView = nativeAdView

            logger.verbose(
                "[DBG][NAT][APPLOVIN] didLoadAd  [adUnitIdentifier:${nativeAd.adUnitId}]" +
                        " [networkName:${nativeAd.networkName}]" +
                        "  [networkPlacement:${nativeAd.networkPlacement}] [creativeId: ${nativeAd.creativeId}]"
            )
            // Called only after the ad and view are stored, so isLoaded is already true when the
            // listener runs.
            adLoaderListener?.onNetworkFinishLoadAd(this@AppLovinNativeAdNetworkAd)
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
            logger.verbose(
                LOG_FAIL,
                "Load error [code = " + error.code + ".code] , [ message = " + error.message + "]"
            )

            // Only the code is passed, so apart from 204 and -22 the error message is empty.
            adLoaderListener?.onNetworkFailedLoadAd(
                this@AppLovinNativeAdNetworkAd,
                toAdRequestError(error.code)
            )

            // Delay is 2^min(6, attempts) seconds: the first failure waits 2 s, the third 8 s, and
            // from the sixth on 64 s.
            retryAttempt++
            val delayMillis =
                TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt)).toLong())

            if (loadedNativeAd != null) {
                // The no-argument Handler posts to the Looper of the thread running this callback;
                // both branches schedule the same load with a newly created view and differ only
                // in the log text.
                Handler().postDelayed({
                    nativeAdLoader?.loadAd(createNativeAdView())
                    logger.error(" Tentando pegar um ad apos onAdFailedToLoad loadAd")
                }, delayMillis)
            } else {
                Handler().postDelayed({
                    nativeAdLoader?.loadAd(createNativeAdView())
                    logger.error("Tentando pegar um ad apos, view destruida , onAdFailedToLoad loadAd")
                }, delayMillis)
            }
        }

        /**
         * Forwards clicks to the viewer listener; impressions and revenue come through
         * onAdRevenuePaid.
         */
        override fun onNativeAdClicked(nativeAd: MaxAd) {
            logger.verbose(LOG_CLICK)
            adViewerListener?.onNetworkAdClicked(this@AppLovinNativeAdNetworkAd)
        }
    }
}
