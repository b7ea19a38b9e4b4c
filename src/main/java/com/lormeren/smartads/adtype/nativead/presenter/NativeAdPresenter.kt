/*
 * Decides whether a native ad may be shown for a placement and, once allowed, mounts the view
 * built by the AppLovin network wrapper into the activity's ad_nativead_container view group.
 * canShow combines a per-placement random display probability, a persisted event counter and a
 * cooldown since the last close. show parses the trigger data into a SmartAd, asks the network ad
 * to build its view, and then takes one of two mounting paths depending on which callback fires.
 * While a placement is shown, an orientation listener moves either the container or its first
 * child to coordinates taken from the ad format for each of four device orientations.
 * placementShown and presentedAd hold the shared presentation state: they are set when an ad is
 * opened, cleared on close or error, and the listener is told at each of those points.
 */
package com.lormeren.smartads.adtype.nativead.presenter

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.preference.PreferenceManager
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.get
import com.lormeren.smartads.adtype.nativead.callback.NativeAdViewGroup
import com.lormeren.smartads.adtype.nativead.model.ConvertStringInJson
import com.lormeren.smartads.adtype.nativead.model.PresentedAd
import com.lormeren.smartads.adtype.nativead.network.AppLovinNativeAdNetworkAd
import com.lormeren.smartads.common.hasViewWithName
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.entity.nativead.NativeAdFormat
import com.lormeren.smartads.entity.nativead.NativeAdTheme
import com.lormeren.smartads.entity.nativead.SmartAd
import com.lormeren.smartads.entity.nativead.SmartAdModel
import com.lormeren.smartads.entity.nativead.SmartAdModelList
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdPresentationError.NetworkAdPresentationErrorType
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.interceptor.InterceptableNetworkAd
import com.google.gson.Gson
import java.util.Date
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * placements and displayProbabilities are paired by index, so displayProbabilities must be at
 * least as long as placements. eventsToEnable is the count the persisted counter must exceed, and
 * cooldownInSec is the minimum number of seconds between a close and the next allowed show.
 */
class NativeAdPresenter(
    currentActivity: Activity?,
    placements: List<String>,
    displayProbabilities: List<Int>,
    private val eventsToEnable: Int,
    private val cooldownInSec: Int,
    private val listener: NativeAdPresenterListener
) :
    NetworkAdViewerListener {

    /**
     * Per-orientation coordinates filled by positionNative. landscapeLeft serves
     * ORIENTATION_LANDSCAPE_NORMAL and landscapeRight serves ORIENTATION_LANDSCAPE_INVERTED; a
     * null value means no position was given for that orientation.
     */
    private var landscapeLeftX: Float? = null
    private var landscapeLeftY: Float? = null
    private var landscapeRightX: Float? = null
    private var landscapeRightY: Float? = null
    private var portraitUpsidedownX: Float? = null
    private var portraitUpsidedownY: Float? = null
    /**
     * Coordinates used for ORIENTATION_PORTRAIT_NORMAL.
     */
    private var positionX: Float? = null
    private var positionY: Float? = null
    /**
     * True when the last presentation went through showNativeAdViewGroup. In that mode
     * changeRotation moves the whole container; otherwise it moves the container's first child.
     */
    internal var isAdvanced = false
    private var isAdjustNotViewContainer = false
    private var positionInitX: Float? = null
    private var positionInitY: Float? = null
    /**
     * Assigned only by setupContainer when the activity has a matching ViewGroup, so every other
     * use checks isInitialized before touching it.
     */
    internal lateinit var containerView: ViewGroup
    private var activityNativePresentation: Activity? = null
    /**
     * Every assignment, including the one in init, looks up the container again in the new
     * activity.
     */
    internal var activity: Activity? = null
        set(value) {
            field = value
            setupContainer()
        }
    private val logger = DefaultLogger(javaClass.simpleName, "Native")
    /**
     * Its finish callback reports AD_DID_NOT_RESPOND. onNetworkAdOpened, close, error and destroy
     * all reset it.
     */
    private val adPresentationStartTimer = StateConsciousTimer(3_000)
    /**
     * Placement name to display probability in percent. Placements missing from this map fall back
     * to defaultDisplayProbability.
     */
    private val placementsDisplayProbabilities = mutableMapOf<String, Int>()
    private val defaultDisplayProbability = 60
    /**
     * SharedPreferences key for the event counter, so the count persists beyond this presenter
     * instance.
     */
    private val eventCountKey = "smartNativeAdCurrentEventCount"

    /**
     * Time in milliseconds of the last processed orientation event. ORIENTATION_DELAY is the
     * minimum gap between processed events.
     */
    private var orientationDelay: Long = 0
    private val ORIENTATION_DELAY = 1000

    /**
     * Stays -1 until a sensor reading agrees with the display rotation, so the first such reading
     * always counts as a change.
     */
    internal var mOrientation: Int = -1
    private val ORIENTATION_PORTRAIT_NORMAL = 1
    private val ORIENTATION_PORTRAIT_INVERTED = 2
    private val ORIENTATION_LANDSCAPE_NORMAL = 3
    private val ORIENTATION_LANDSCAPE_INVERTED = 4

    /**
     * placementShown is set by the two open methods and cleared on close or presentation error.
     */
    fun isPresenting(): Boolean {
        return placementShown != null
    }

    /**
     * Assigned once in init. It is enabled by positionNative after an ad opens and disabled on
     * click, close and error.
     */
    private val orientationListener: OrientationEventListener

    init {
        logger.verbose("Instantiating NativeAdPresenter")
        logger.verbose(placements.toString())
        // Goes through the activity setter, so setupContainer runs here. It must come before the
        // orientation listener is built, which reads activity's applicationContext.
        activity = currentActivity
        // Duplicate placement names keep the probability of the last occurrence.
        placements.forEachIndexed { index, s ->
            placementsDisplayProbabilities[s] = displayProbabilities[index]
        }

        // Both presentedAd and placementShown must be non-null when the timer finishes, or the !!
        // operators throw.
        adPresentationStartTimer.listener = object : StateConsciousTimer.ConsciousTimerListener {
            override fun onTimerFinished() {
                // Native ad presentation error, when onAdOpened is not called in time
                onPresentingAdError(
                    presentedAd!!,
                    placementShown!!,
                    NetworkAdPresentationError(
                        NetworkAdPresentationErrorType.AD_DID_NOT_RESPOND,
                        "onAdOpened not called!"
                    )
                )
            }
        }

        // The callback runs only while a placement is shown, and at most once per
        // ORIENTATION_DELAY. For example, an event 400 ms after the last processed one is dropped.
        orientationListener = object : OrientationEventListener(activity?.applicationContext) {
            override fun onOrientationChanged(orientation: Int) {
                if (!isPresenting()) {
                    return
                }
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }

                if (System.currentTimeMillis() - orientationDelay < ORIENTATION_DELAY) {
                    return
                }

                val previousOrientation = mOrientation
                // Requires a non-null activity; the cast of a null result to WindowManager throws.
                val display = (activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val rotation = display.rotation

                // The sensor angle picks a candidate orientation, but it is accepted only when the
                // display rotation agrees. For example, an angle of 270 falls in 225..314 and
                // becomes ORIENTATION_LANDSCAPE_NORMAL only if the rotation is 90 or 270; with
                // rotation 0 mOrientation keeps its previous value.
                if (orientation in 45..134) {
                    if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                        mOrientation = ORIENTATION_LANDSCAPE_INVERTED
                    }
                } else if (orientation in 135..224) {
                    if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                        mOrientation = ORIENTATION_PORTRAIT_INVERTED
                    }
                } else if (orientation in 225..314) {
                    if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                        mOrientation = ORIENTATION_LANDSCAPE_NORMAL
                    }
                } else {
                    if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                        mOrientation = ORIENTATION_PORTRAIT_NORMAL
                    }
                }

                // The timestamp is refreshed even when no orientation change was accepted, so the
                // next check waits a full delay again.
                orientationDelay = System.currentTimeMillis()

                // changeRotation runs only when the accepted orientation actually differs from the
                // previous one.
                if (previousOrientation != mOrientation) {
                    runOnUIThread {
                        changeRotation(mOrientation, orientation)
                    }
                }
            }
        }
    }

    /**
     * Resets only the presentation timer.
     */
    fun destroy() {
        adPresentationStartTimer.reset()
    }

    /**
     * Checks that a view named ad_nativead_container exists before resolving its id. If it is
     * missing or is not a ViewGroup, containerView keeps its earlier value or stays uninitialized.
     */
    private fun setupContainer() = runOnUIThread {
        activity?.let { activity ->
            if (!activity.hasViewWithName("ad_nativead_container")) {
                return@runOnUIThread
            }

            val id = activity.resources.getIdentifier(
                "ad_nativead_container",
                "id",
                activity.packageName
            )

            if (activity.findViewById<View>(id) != null && activity.findViewById<View>(id) is ViewGroup) {
                containerView = activity.findViewById<View>(id) as ViewGroup
            }
        }
    }

    var presentedAd: NetworkAd? = null
    private var placementShown: String? = null
    /**
     * Clearing placementShown ends the presentation, so isPresenting turns false and the
     * orientation callback stops acting. impressions reports the persisted event count.
     */
    fun onPresentingAdError(networkAd: NetworkAd, placement: String, error: NetworkAdPresentationError) {
        adPresentationStartTimer.reset()

        placementShown = null

        listener.onAdPresentationError(
            networkAd, placement, error, impressions = retrieveEventsToEnableElapsed()
        )
    }

    /**
     * Set when an ad is closed through the placement overload of onNetworkAdClosed. It stays null
     * until the first close, which makes the first cooldown check pass.
     */
    private var lastExhibition: Date? = null

    /**
     * Check if the native ad is ready to be shown
     */
    fun canShow(placement: String) = isShowProbabilityConditionMet(placement)
        && isEventsToEnableConditionMet()
        && isCooldownConditionMet()

    /**
     * Reads the persisted counter, defaulting to 0. activity must be non-null, since casting null
     * to Context throws.
     */
    private fun retrieveEventsToEnableElapsed(): Int {
        val sp = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        return sp.getInt(eventCountKey, 0)
    }

    private fun isShowProbabilityConditionMet(placement: String): Boolean {
        // Gives an integer from 0 to 100 inclusive. With a probability of 60, the values 0..60
        // pass, which is 61 of 101 outcomes. A probability of 0 still passes when the roll is 0,
        // and 100 always passes.
        val random = (Math.random() * 101).toInt()
        val probability = getDisplayProbability(placement)
        val can = random <= probability
        if (!can) {
            logger.debug("Native won't show, display probability not reached - random: $random, probability: $probability")
        }
        return can
    }

    private fun isEventsToEnableConditionMet(): Boolean {
        val elapsed = retrieveEventsToEnableElapsed()
        // Strictly greater: with eventsToEnable 3, the counter must reach 4.
        val can = elapsed > eventsToEnable
        if (!can) {
            logger.debug("Native won't show, events elapsed is not greater than events to enable - eventsToEnable: $eventsToEnable, elapsed: $elapsed")
        }
        return can
    }

    private fun isCooldownConditionMet(): Boolean {
        val now = Date().time
        // With no previous close, last is 0, so delta is the whole epoch time and the check
        // passes.
        val last = lastExhibition?.time ?: 0
        val delta = now - last


        // For example, a cooldown of 30 s with 25 s elapsed compares 25000 to 30000 and fails.
        val can = delta >= cooldownInSec * 1000
        if (!can) {
            logger.debug("Native won't show, cooldown time not reached - cooldown: $cooldownInSec, elapsed: ${delta / 1000}")
        }
        return can
    }

    /**
     * Increments the stored event count used to enable the native ad
     */
    fun incrementEventsToEnable() {
        // Read, add one, write. Concurrent callers can overwrite each other's increment.
        saveEventsToEnable(retrieveEventsToEnableElapsed() + 1)
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so the
     * next read already sees the new count.
     */
    private fun saveEventsToEnable(eventsToEnableInterstitial: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val editor = sp.edit()
        editor.putInt(eventCountKey, eventsToEnableInterstitial)
        editor.apply()
    }

    /**
     * Placements not passed to the constructor use the default of 60.
     */
    private fun getDisplayProbability(placement: String): Int {
        val probability =
            placementsDisplayProbabilities[placement]
        return probability ?: defaultDisplayProbability
    }

    /**
     * placementMap must hold a non-null "size", and "show" must parse as an integer; a missing
     * "show" becomes "null" and toInt throws. Only a "show" of 1 presents the ad.
     */
    fun show(triggerName: String, placement: String, placementMap: Map<String, Any?>, networkAd: NetworkAd?, data: Map<String, Any?>) {
        if (placementMap["size"] != null) {
            val shouldShow = placementMap["show"].toString().toInt()
            if (shouldShow == 1) {
                logger.debug("Showing  triggerName: $triggerName ad [placement = $placement]", networkAd)
                logger.debug("Show  triggerName: $triggerName")
                val nativeAdFormat = modelNative(data, triggerName)

                if (networkAd != null) {
                    // Unwraps an interceptor and requires the inner ad to be an
                    // AppLovinNativeAdNetworkAd; any other type throws ClassCastException.
                    val appLovinAd = (if (networkAd is InterceptableNetworkAd) networkAd.networkAd else networkAd) as AppLovinNativeAdNetworkAd
                    logger.verbose("preparing the native view ,triggerName: $triggerName")
                    // Set before the view is built, so the presentation timer callback and
                    // validationAlterActivityVisibilityNative can reach it.
                    presentedAd = appLovinAd
                    appLovinAd.presentNativeAd(nativeAdFormat, placementMap, object : NativeAdViewGroup {
                        // Advanced path: the container is sized to the ad and then moved to the
                        // given x and y once it has been opened.
                        override fun showNativeAdViewGroup(nativeAdViewActivity: View, width: Float, height: Float, y: Float, x: Float, typeNative: String) {
                            // Requires a non-null activity; the !! throws otherwise.
                            val isFinishing = activity?.isFinishing!!
                            if (!isFinishing) {
                                logger.verbose("finish preparing native view ,triggerName: $triggerName")
                                isAdvanced = true
                                positionInitX = x
                                positionInitY = y
                                openAdNative(placement, nativeAdViewActivity, networkAd, triggerName, placementMap, nativeAdFormat, width, height)
                                // -0.1.roundToLong() parses as -(0.1.roundToLong()), which is 0,
                                // so the move has zero duration.
                                containerView.animate().x(x).y(y).setDuration(-0.1.roundToLong())
                            }
                        }

                        // Non-advanced path: the container stays full size and the ad view itself
                        // is positioned on rotation.
                        override fun showNative(nativeAdViewInterstitial: View) {
                            isAdvanced = false
                            val isFinishing = activity?.isFinishing!!
                            if (!isFinishing) {
                                openAdNativeNotAdvanced(placement, nativeAdViewInterstitial, networkAd, triggerName, placementMap, nativeAdFormat)
                            }
                        }
                    })

                } else {
                    logger.debug("Show PlacementMap: $placementMap not executed")
                }

            } else {
                logger.debug("Hide PlacementMap: $placementMap not executed")
            }
        } else {
            logger.debug("Native not size in placement: $placementMap not executed")
        }
    }

    /**
     * Rebuilds the container around a single ad view, sizes it to width by height, reports the
     * open, stores per-orientation positions and finally shows the container. Without a container
     * it reports an AD_ERROR instead.
     */
    private fun openAdNative(
        placement: String,
        nativeAdViewActivity: View,
        nativeAd: NetworkAd,
        triggerName: String,
        placementMap: Map<String, Any?>,
        nativeAdFormat: SmartAd?,
        width: Float,
        height: Float
    ) {
        // Hidden while it is rebuilt; it becomes VISIBLE only after the ad view is added and
        // positioned.
        if (this::containerView.isInitialized) containerView.visibility = View.GONE

        // Clears old ads so the container holds only this placement's view.
        if (this::containerView.isInitialized && (nativeAdViewActivity.parent != null || containerView.childCount > 0)) {
            (containerView).removeAllViews()
        }
        logger.verbose("execute  openAdNative ,triggerName: $triggerName")

        if (this::containerView.isInitialized) {
            containerView.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            containerView.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Set before the container check so that, on the error path, onNetworkAdError finds a
        // placement and forwards to onPresentingAdError, which clears it again and tells the
        // listener.
        placementShown = placement

        if (this::containerView.isInitialized) {

            // The tag lets hiddenNativeAd and validationAlterActivityVisibilityNative find this
            // view by placement name.
            nativeAdViewActivity.tag = placement
            containerView.isClickable = false
            containerView.setBackgroundColor(Color.TRANSPARENT)
            if (this::containerView.isInitialized) {
                // The view sits at the container's origin; the container itself carries the
                // position.
                nativeAdViewActivity.x = 0F
                nativeAdViewActivity.y = 0F
                // Overrides the MATCH_PARENT set above with the ad's own size, rounded to whole
                // pixels.
                containerView.layoutParams?.width = width.roundToInt()
                containerView.layoutParams?.height = height.roundToInt()

                containerView.apply {
                    // A view can have only one parent, so it is detached before being added again.
                    if (nativeAdViewActivity.parent != null) {
                        removeView(nativeAdViewActivity)
                    }
                    addView(nativeAdViewActivity)
                }

            }
            // Called directly so that the presentation timer is reset now that placementShown is
            // set.
            onNetworkAdOpened(nativeAd)

            listener.onAdOpened(nativeAd, placement, triggerName, placementMap["size"].toString())

            // Also enables the orientation listener, so rotation handling starts only after an ad
            // is open.
            positionNative(nativeAdFormat?.smartAdsModel?.nativeAdFormat)
            logger.verbose("finish openAdNative success ,triggerName: $triggerName")

            if (this::containerView.isInitialized) {

                containerView.visibility = View.VISIBLE
                activityNativePresentation = activity

            }
        } else {
            logger.verbose("CONTAINER VIEW NULL ,triggerName: $triggerName")
            onNetworkAdError(
                nativeAd,
                NetworkAdPresentationError(
                    NetworkAdPresentationErrorType.AD_ERROR,
                    "CONTAINER VIEW NULL, NATIVEAD NOT DISPLAY ,triggerName: $triggerName"
                )
            )
            logger.verbose("finish openAdNative error ,triggerName: $triggerName")
        }
    }

    /**
     * Same steps as openAdNative, but the container keeps MATCH_PARENT and is moved back to the
     * origin, and it is never hidden during the rebuild.
     */
    private fun openAdNativeNotAdvanced(
        placement: String,
        nativeAdViewInterstitial: View,
        nativeAd: NetworkAd,
        triggerName: String,
        placementMap: Map<String, Any?>,
        nativeAdFormat: SmartAd?
    ) {
        logger.verbose("execute  openAdNative ,triggerName: $triggerName")

        if (this::containerView.isInitialized && containerView.childCount > 0) {
            containerView.removeAllViews()
        }
        if (this::containerView.isInitialized) {
            containerView.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            containerView.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Set before the container check for the same reason as in openAdNative: the error path
        // relies on it.
        placementShown = placement

        if (this::containerView.isInitialized) {

            nativeAdViewInterstitial.tag = placement
            containerView.setBackgroundColor(Color.TRANSPARENT)
            containerView.isClickable = false

            containerView.apply {
                if (nativeAdViewInterstitial.parent != null) {
                    removeView(nativeAdViewInterstitial)
                }
                addView(nativeAdViewInterstitial)
            }

            onNetworkAdOpened(nativeAd)

            listener.onAdOpened(nativeAd, placement, triggerName, placementMap["size"].toString())

            positionNative(nativeAdFormat?.smartAdsModel?.nativeAdFormat)

            logger.verbose("finish openAdNative success ,triggerName: $triggerName")
            activityNativePresentation = activity

            if (this::containerView.isInitialized) {
                // Undoes any offset left by an earlier advanced presentation.
                containerView.animate().x(0F).y(0F).setDuration(-0.1.roundToLong())
            }
        } else {
            logger.verbose("CONTAINER VIEW NULL ,triggerName: $triggerName")
            onNetworkAdError(
                nativeAd,
                NetworkAdPresentationError(
                    NetworkAdPresentationErrorType.AD_ERROR,
                    "CONTAINER VIEW NULL, NATIVEAD NOT DISPLAY ,triggerName: $triggerName"
                )
            )
            logger.verbose("finish openAdNative error ,triggerName: $triggerName")
        }
    }

    /**
     * Tries three ways of turning trigger data into a SmartAd, each used only when the previous
     * one throws. Returns null when all three fail.
     */
    private fun modelNative(data: Map<String, Any?>, triggerName: String): SmartAd? {
        var nativeAdFormat: SmartAd? = null

        try {
            // If this returns null without throwing, no fallback is tried.
            nativeAdFormat = ConvertStringInJson.getSmartAdFromMap(data)
        } catch (e: Exception) {
            try {
                // Serializes the map to JSON and reads it back as a list model. Across the list,
                // the last non-null format and the last non-null theme are kept and merged into
                // one SmartAdModel.
                val nativeAdJsonGSON =
                    Gson().fromJson(Gson().toJson(data), SmartAdModelList::class.java)

                if (nativeAdJsonGSON != null) {
                    var nativeAdFormatGSON: NativeAdFormat? = null
                    var nativeAdThemeGSON: NativeAdTheme? = null
                    nativeAdJsonGSON.smartAdsModel?.forEach {
                        if (it.nativeAdFormat != null) {
                            nativeAdFormatGSON = it.nativeAdFormat
                        }
                        if (it.nativeAdTheme != null) {
                            nativeAdThemeGSON = it.nativeAdTheme
                        }

                    }
                    val smartAdModel = SmartAdModel(
                        nativeAdFormat = nativeAdFormatGSON,
                        nativeAdTheme = nativeAdThemeGSON
                    )
                    nativeAdFormat = SmartAd(smartAdsModel = smartAdModel)
                }
            } catch (e: Exception) {
                // Last attempt reads the same JSON directly as a SmartAd; a failure here is only
                // logged.
                try {
                    nativeAdFormat =
                        Gson().fromJson(Gson().toJson(data), SmartAd::class.java)
                } catch (e: Exception) {
                    logger.error("Error when trying to convert the date coming in the trigger $triggerName error: ${e.message}")
                    logger.error("data: $data")
                }
            }


        }
        // Updated only when the parsed model gives a value, so otherwise the flag keeps whatever
        // an earlier parse set.
        nativeAdFormat?.smartAdsModel?.let {
            it.isAdjustNotViewContainer?.let { adjustNotViewContainer ->
                isAdjustNotViewContainer = adjustNotViewContainer
            }
        }
        logger.verbose("Result triggerName: $triggerName Convert Object Native $nativeAdFormat")
        return nativeAdFormat
    }

    /**
     * containerView must be initialized, since its first line reads it without a check.
     * orientationValue is one of the four ORIENTATION_ constants, and lastOrientation is the raw
     * sensor angle, used only in logs.
     */
    internal fun changeRotation(orientationValue: Int, lastOrientation: Int) {

        // In advanced mode containerAdView is null, so the comparisons below see null and the
        // container is moved instead.
        val containerAdView: View? = if (containerView.childCount > 0 && !isAdvanced) {
            containerView[0]
        } else {
            null
        }

        when (orientationValue) {
            ORIENTATION_PORTRAIT_NORMAL -> {
                // setPositionContainerRotation does nothing when either coordinate is null.
                if (positionX == null || positionY == null) {
                    if (isAdvanced) {
                        if (this::containerView.isInitialized) {
                            setPositionContainerRotation(positionX, positionY, containerView)
                        }
                        logger.debug(" orientation native PORTRAIT x: $positionX , y:$positionY orientationValue:$lastOrientation ")
                    } else {
                        logger.verbose("[ORIENTATION] Definitions for current orientation not found, will use fallback: PORTRAIT orientationValue:$lastOrientation")
                    }

                } else {
                    // If either coordinate already matches the child's, only advanced mode moves
                    // the container; otherwise the container or the child is moved to the portrait
                    // position.
                    if (positionX == containerAdView?.x || positionY == containerAdView?.y) {
                        if (isAdvanced) {
                            if (this::containerView.isInitialized) {
                                setPositionContainerRotation(positionX, positionY, containerView)
                            }
                            logger.debug(" orientation native PORTRAIT x: $positionX , y:$positionY orientationValue:$lastOrientation ")
                        }
                    } else {
                        if (isAdvanced) {
                            if (this::containerView.isInitialized) {
                                setPositionContainerRotation(positionX, positionY, containerView)
                            }
                            logger.debug(" orientation native PORTRAIT x: $positionX , y:$positionY orientationValue:$lastOrientation ")
                        } else {
                            if (containerAdView != null) {
                                setPositionContainerRotation(positionX, positionY, containerAdView)
                            }
                            logger.debug(" orientation native PORTRAIT x: $positionX , y:$positionY orientationValue:$lastOrientation ")
                        }
                    }
                }
            }
            ORIENTATION_LANDSCAPE_NORMAL -> {
                // ORIENTATION_LANDSCAPE_NORMAL uses the landscapeLeft coordinates.
                if (landscapeLeftX == null || landscapeLeftY == null) {
                    if (isAdvanced) {
                        if (this::containerView.isInitialized) {
                            setPositionContainerRotation(landscapeLeftX, landscapeLeftY, containerView)
                        }
                    } else {
                        logger.verbose("[ORIENTATION] Definitions for current orientation not found, will use fallback: landscapeLeft orientationValue:$lastOrientation")
                    }
                } else {
                    // Unlike the other orientations, the move happens only when both coordinates
                    // differ from the child's current ones.
                    if (landscapeLeftX != containerAdView?.x && landscapeLeftY != containerAdView?.y) {
                        if (isAdvanced) {
                            if (this::containerView.isInitialized) {
                                setPositionContainerRotation(landscapeLeftX, landscapeLeftY, containerView)
                            }
                        } else {
                            if (containerAdView != null) {
                                setPositionContainerRotation(landscapeLeftX, landscapeLeftY, containerAdView)
                            }
                        }
                        logger.debug(" orientation native LANDSCAPE LEFT x: $landscapeLeftX , y:${landscapeLeftY} orientationValue:$lastOrientation")

                    }

                }
            }

            ORIENTATION_PORTRAIT_INVERTED -> {
                // The inner null check means nothing moves when a coordinate is missing; only the
                // fallback message is logged in non-advanced mode.
                if (portraitUpsidedownX == null || portraitUpsidedownY == null) {
                    if (isAdvanced) {
                        if (this::containerView.isInitialized && portraitUpsidedownX != null && portraitUpsidedownY != null) {
                            setPositionContainerRotation(portraitUpsidedownX, portraitUpsidedownY, containerView)
                        }
                    } else {
                        logger.verbose("[ORIENTATION] Definitions for current orientation not found, will use fallback: portraitUpsidedown orientationValue:$lastOrientation")
                    }

                } else {
                    // A match on either coordinate leaves the view where it is.
                    if (portraitUpsidedownX == containerAdView?.x || portraitUpsidedownY == containerAdView?.y) {
                       //do nothing
                    } else {
                        if (isAdvanced) {
                            if (this::containerView.isInitialized) {
                                setPositionContainerRotation(portraitUpsidedownX, portraitUpsidedownY, containerView)
                            }
                        } else {
                            if (containerAdView != null) {
                                setPositionContainerRotation(portraitUpsidedownX, portraitUpsidedownY, containerAdView)
                            }
                        }
                        logger.debug(" orientation native PORTRAIT UPSIDEDOWN x: $portraitUpsidedownX , y:$portraitUpsidedownY orientationValue:$lastOrientation")

                    }


                }
            }
            ORIENTATION_LANDSCAPE_INVERTED -> {
                // ORIENTATION_LANDSCAPE_INVERTED uses the landscapeRight coordinates.
                if (landscapeRightX == null || landscapeRightY == null) {
                    if (isAdvanced) {
                        if (landscapeRightX != null && landscapeRightY != null) {
                            setPositionContainerRotation(landscapeRightX, landscapeRightY, containerView)
                        }
                    } else {
                        logger.verbose("[ORIENTATION] Definitions for current orientation not found, will use fallback: landscapeRight orientationValue:$lastOrientation")
                    }

                } else {
                    // As with the inverted portrait case, a match on either coordinate skips the
                    // move.
                    if (landscapeRightX == containerAdView?.x || landscapeRightY == containerAdView?.y) {
                        //do nothing
                    } else {
                        if (isAdvanced) {
                            if (this::containerView.isInitialized) {
                                setPositionContainerRotation(landscapeRightX, landscapeRightY, containerView)
                            }
                        } else {
                            if (containerAdView != null) {
                                setPositionContainerRotation(landscapeRightX, landscapeRightY, containerAdView)
                            }
                        }
                        logger.debug(" orientation native LANDSCAPE RIGHT X: $landscapeRightX , y:${landscapeRightY} orientationValue:$lastOrientation")

                    }
                }
            }
        }
    }

    private fun setPositionContainerRotation(
        positionX: Float?,
        positionY: Float?,
        containerAdView: View?
    ) {
        // Any null argument makes this a no-op; otherwise x and y are set on the UI thread.
        if (containerAdView != null && positionX != null && positionY != null) {
            runOnUIThread {
                containerAdView.x = positionX
                containerAdView.y = positionY
            }
        }
    }

    /**
     * Overwrites a stored coordinate only when the format supplies it, so missing values keep
     * those of an earlier presentation.
     */
    private fun positionNative(nativeAdFormat: NativeAdFormat?) {
        nativeAdFormat?.portrait?.position?.x?.let {
            positionX = it.toFloat()
        }
        nativeAdFormat?.portrait?.position?.y?.let {
            positionY = it.toFloat()
        }
        nativeAdFormat?.portraitUpsideDown?.position?.x?.let {
            portraitUpsidedownX = it.toFloat()
        }
        nativeAdFormat?.portraitUpsideDown?.position?.y?.let {
            portraitUpsidedownY = it.toFloat()
        }
        nativeAdFormat?.landScapeRight?.position?.x?.let {
            landscapeRightX = it.toFloat()
        }
        nativeAdFormat?.landScapeRight?.position?.y?.let {
            landscapeRightY = it.toFloat()
        }
        nativeAdFormat?.landScapeLeft?.position?.x?.let {
            landscapeLeftX = it.toFloat()
        }
        nativeAdFormat?.landScapeLeft?.position?.y?.let {
            landscapeLeftY = it.toFloat()
        }
        orientationListener.enable()
    }

    /**
     * Resets the presentation timer only while a placement is shown.
     */
    override fun onNetworkAdOpened(networkAd: NetworkAd) {
        logger.verbose("nativeAdOnScreen", networkAd)
        if (placementShown != null) {
            adPresentationStartTimer.reset()
        }
    }

    /**
     * Stops rotation handling and reports leaving the application for the shown placement. If
     * nothing is shown, no listener call is made.
     */
    override fun onNetworkAdClicked(networkAd: NetworkAd) {
        logger.debug("onNetworkAdClicked", networkAd)
        orientationListener.disable()
        placementShown?.let {
            listener.onAdLeaveApplication(networkAd, it)
        }
    }

    /**
     * Only resets the timer; the presentation state is cleared by the overload below.
     */
    override fun onNetworkAdClosed(networkAd: NetworkAd) {
        adPresentationStartTimer.reset()
        logger.verbose("onAdClosed", networkAd)
    }


    /**
     * Ends the presentation: it clears the shared state, stops rotation handling and starts the
     * cooldown window checked by isCooldownConditionMet.
     */
    fun onNetworkAdClosed(networkAd: NetworkAd, placement: String, trigger: String, nativeAdFormat: String) {
        adPresentationStartTimer.reset()
        logger.verbose("onAdClosed", networkAd)

        placementShown = null
        presentedAd = null
        orientationListener.disable()

        lastExhibition = Date()

        listener.onAdClosed(networkAd, placement, trigger, nativeAdFormat)
    }

    /**
     * When no placement is shown, the error is only logged and the listener is not told.
     */
    override fun onNetworkAdError(networkAd: NetworkAd, error: NetworkAdPresentationError) {
        logger.debug("onNetworkAdError", networkAd)
        orientationListener.disable()
        placementShown?.let {
            onPresentingAdError(networkAd, it, error)
        }
    }

    /**
     * Closes the ad only when a child tagged with this placement is found and removed. Otherwise
     * no close is reported and the cooldown does not start.
     */
    fun hiddenNativeAd(presentedAd: PresentedAd, placement: String, triggerName: String, placementMap: Map<String, Any?>) {

        logger.debug("Native Hide placement: $placement ,triggerName: $triggerName")
        if (this::containerView.isInitialized && this.containerView.childCount > 0) {

            this.containerView.apply {
                val childView = this.findViewWithTag<View>(placement)
                if (childView != null && childView.tag != null && childView.tag.toString() == placement) {
                    //  View was found
                    this.removeView(childView)
                    onNetworkAdClosed(presentedAd.presentedAd, placement, triggerName, placementMap["size"].toString())
                }
            }
        }
    }

    /**
     * Removes the placement's view if present, then closes whenever presentedAd is set, even if no
     * view was found. typeAd is passed on as the format string of the close.
     */
    fun validationAlterActivityVisibilityNative(placement: String, triggerName: String, typeAd: String) {
        if (this::containerView.isInitialized && containerView.childCount > 0) {
            containerView.apply {
                val childView = this.findViewWithTag<View>(placement)
                if (childView != null) {
                    //  View was found
                    this.removeView(childView)
                }
            }
        }

        presentedAd?.let { networkAd ->
            onNetworkAdClosed(networkAd, placement, triggerName, typeAd)
        }
    }
}
