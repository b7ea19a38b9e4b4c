/*
 * Shows a banner-type network ad inside a ViewGroup found by the resource name "ad_container" in
 * the current activity. Public calls and most network callbacks are passed to the StandardState
 * held in currentState, which starts as disabledState; the four state objects are each built once
 * with this presenter. Opening, clicking and closing are reported to the listener or handled by
 * the state. For AppLovin MAX banners, enable and disable also drive the MaxAdView's visibility
 * and auto-refresh on the UI thread, and an orientation listener resets the ad when the device
 * turns between portrait and landscape.
 */
package com.lormeren.smartads.adtype.standard.presenter

import android.app.Activity
import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.applovin.mediation.ads.MaxAdView
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adtype.standard.network.AppLovinMaxStandardNetworkAd
import com.lormeren.smartads.adtype.standard.presenter.state.StandardBlockedState
import com.lormeren.smartads.adtype.standard.presenter.state.StandardDisabledState
import com.lormeren.smartads.adtype.standard.presenter.state.StandardPausedState
import com.lormeren.smartads.adtype.standard.presenter.state.StandardRunningState
import com.lormeren.smartads.adtype.standard.presenter.state.StandardState
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import com.lormeren.smartads.networkAd.StandardNetworkAd

/**
 * Construction ends in init calling setupContainer, so the container lookup is queued as soon as
 * the presenter exists; refreshIntervalInSec is only passed on to the running state.
 */
class StandardPresenter(
    activity: Activity?,
    refreshIntervalInSec: Int,
    val listener: StandardPresenterListener,
    logger: SmartAdsLogger? = null
) : NetworkAdViewerListener {

    /**
     * Holds 1 for portrait, 2 for landscape, or -1 before any reading; each orientation event
     * reloads it from the MAX ad, so the ad's value is the starting point for every comparison.
     */
    var mOrientation: Int = -1
    /**
     * No line in this class assigns it; setReadyNetworkAd only hands the new wrapper to
     * currentState.
     */
    internal var readyNetworkAd: OnExhibitionStandard? = null
    internal val runningState: StandardState = StandardRunningState(this, refreshIntervalInSec)
    internal val blockedState: StandardState = StandardBlockedState(this)
    internal val disabledState: StandardState = StandardDisabledState(this)
    internal val pausedState: StandardState = StandardPausedState(this)
    /**
     * Falls back to a DefaultLogger tagged with this class name and the standard ad type when no
     * logger is passed in.
     */
    val logger: SmartAdsLogger = logger ?: DefaultLogger(
        this::class.java.simpleName,
        AdTypeModel.STANDARD.logValue
    )

    internal var containerView: ViewGroup? = null
    /**
     * Starting disabled means calls made before enable are handled by the disabled state.
     */
    internal var currentState: StandardState = disabledState
    /**
     * The constructor value does not go through this setter, so init calls setupContainer itself;
     * later assignments search the new activity for its container.
     */
    internal var activity: Activity? = activity
        set(value) {
            field = value
            setupContainer()
        }

    internal val scaleFactor = 1f
    internal var leftOffset: Int = 0
    internal var offsetUnit: SmartStandardPosition.OffsetUnit = SmartStandardPosition.OffsetUnit.PX
    internal var position: SmartStandardPosition = SmartStandardPosition.BOTTOM_CENTER

    /**
     * Stays false until the first onNetworkAdOpened, which only sets it.
     */
    private var isOnePresentation: Boolean = false
    /**
     * Minimum gap in milliseconds between two handled orientation events; orientationDelay keeps
     * the time of the last handled one.
     */
    private val ORIENTATION_DELAY: Int = 1000
    private var orientationDelay: Long = 0
    private val ORIENTATION_PORTRAIT = 1
    private val ORIENTATION_LANDSCAPE = 2

    /**
     * A MAX view is made visible and its auto-refresh restarted on the UI thread before the state
     * handles the enable.
     */
    fun enable() {
        if (readyNetworkAd?.view is MaxAdView) {
            runOnUIThread {
                (readyNetworkAd?.view as MaxAdView).visibility = View.VISIBLE
                (readyNetworkAd?.view as MaxAdView).startAutoRefresh()
            }
        }
        currentState.enable()
    }

    /**
     * Only auto-refresh is stopped here; the MAX view's visibility is left to the state's disable.
     */
    fun disable() {
        if(readyNetworkAd?.view is MaxAdView) {
            runOnUIThread {
                (readyNetworkAd?.view as MaxAdView).stopAutoRefresh()
            }
        }
        currentState.disable()
    }

    fun pause() = currentState.pause()
    fun resume() = currentState.resume()
    fun destroy() = currentState.destroy()
    /**
     * The offset is not stored here; the current state decides what to do with it.
     */
    fun setOffset(leftOffset: Int, offsetUnit: SmartStandardPosition.OffsetUnit) {
        currentState.updateOffset(leftOffset, offsetUnit)
    }

    fun setPosition(position: SmartStandardPosition) = currentState.updatePosition(position)

    /**
     * The orientation listener is started whenever the ad is a MAX banner, whatever the current
     * state does with the wrapper.
     */
    fun setReadyNetworkAd(networkStandardAd: StandardNetworkAd) {
        val ad = OnExhibitionStandard(networkStandardAd)
        currentState.updateNetworkAd(ad)
        // MAX banners react to rotation while shown; close and error disable this again.
        if (ad.networkAd is AppLovinMaxStandardNetworkAd) orientationListener.enable()
    }

    interface StandardPresenterListener {
        fun onAdStartPresentation(networkAd: StandardNetworkAd, placement: String)
        fun onAdLeaveApplication(networkAd: StandardNetworkAd, placement: String)
        fun onAdPresentationTimeFinish()
        fun onAdPresentationClick(networkAd: StandardNetworkAd, placement: String)
        fun onAdPresentationClose(networkAd: StandardNetworkAd, placement: String)
    }

    /**
     * The state sees the close before the orientation listener is stopped, and the listener is
     * only stopped when the wrapper already held is a MAX ad.
     */
    override fun onNetworkAdClosed(networkAd: NetworkAd) {
        logger.verbose("ad close", networkAd)
        currentState.onAdClosed(networkAd as StandardNetworkAd)
        if (readyNetworkAd?.networkAd is AppLovinMaxStandardNetworkAd) {
            orientationListener.disable()
        }
    }

    /**
     * Example: the first open only sets the flag, and the second and later opens each call
     * onAdStartPresentation.
     */
    override fun onNetworkAdOpened(networkAd: NetworkAd) {
        logger.verbose("ad opened", networkAd)
        // The first opening is not reported as a presentation start
        if (isOnePresentation) {
            listener.onAdStartPresentation(networkAd as StandardNetworkAd, networkAd.placementName.toString())
        } else isOnePresentation = true
    }

    /**
     * A click is treated as leaving the application: the state is told first, then the listener
     * gets the click with the placement name.
     */
    override fun onNetworkAdClicked(networkAd: NetworkAd) {
        logger.verbose("ad left application", networkAd)
        logger.verbose("ad clicked", networkAd)
        currentState.onAdLeftApplication(networkAd as StandardNetworkAd)
        listener.onAdPresentationClick(networkAd, networkAd.placementName.toString())
    }

    /**
     * Errors are only logged and stop the orientation listener; neither the state nor the listener
     * is told.
     */
    override fun onNetworkAdError(
        networkAd: NetworkAd,
        error: NetworkAdPresentationError
    ) {
        logger.verbose("ad presentation error", networkAd)
        if (readyNetworkAd?.networkAd is AppLovinMaxStandardNetworkAd) {
            orientationListener.disable()
        }
    }

    // Resets the AppLovin MAX banner when the device orientation changes
    // Built on first use, so a presenter without an activity can still be constructed.
    private val orientationListener: OrientationEventListener by lazy {
        object : OrientationEventListener(activity?.applicationContext) {
            override fun onOrientationChanged(orientation: Int) {
                // Events are ignored unless a MAX ad is being shown.
                if(readyNetworkAd != null && readyNetworkAd?.networkAd is AppLovinMaxStandardNetworkAd){
                        mOrientation = (readyNetworkAd?.networkAd as AppLovinMaxStandardNetworkAd).mOrientation
                        if (orientation != ORIENTATION_UNKNOWN) {
                            // Example: an event 500 ms after the last handled one is dropped,
                            // since 500 < 1000.
                            if (System.currentTimeMillis() - orientationDelay < ORIENTATION_DELAY) {
                                return
                            }
                            val oldOrientation = mOrientation
                            // The display rotation confirms the sensor reading, so tilting the
                            // phone without the screen actually rotating leaves the orientation
                            // unchanged.
                            val rotation = (activity?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
                        // Sensor degrees 45–134 and 225–314 mean landscape, but only while the
                        // display is at 90 or 270; 135–224 and the rest (315–359, 0–44) mean
                        // portrait, but only at 0 or 180. Example: 90° with ROTATION_90 and
                        // mOrientation 1 becomes 2.
                        when(orientation){
                            in 45 until 135 -> {
                                if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)){
                                    if(mOrientation != ORIENTATION_LANDSCAPE) {
                                        mOrientation = ORIENTATION_LANDSCAPE
                                    }
                                }
                            }
                            in 135 until 225 -> {
                                if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && mOrientation != ORIENTATION_PORTRAIT) {
                                    mOrientation = ORIENTATION_PORTRAIT
                                }
                            }
                            in 225 until 315 ->{
                                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                    if(mOrientation != ORIENTATION_LANDSCAPE) {
                                        mOrientation = ORIENTATION_LANDSCAPE
                                    }
                                }
                            }else -> {
                            if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && mOrientation != ORIENTATION_PORTRAIT) {
                                mOrientation = ORIENTATION_PORTRAIT
                            }
                        }
                        }
                            // The timestamp is only refreshed for known orientations that got past
                            // the throttle.
                            orientationDelay = System.currentTimeMillis()
                            // The ad is reset only when portrait and landscape actually swapped,
                            // not on every handled event.
                            if (oldOrientation != mOrientation) {
                                readyNetworkAd?.reset()
                            }
                        }
                }
            }
        }
    }


    /**
     * Runs on the UI thread, so the view lookup and the state calls happen there even when called
     * from elsewhere.
     */
    fun setupContainer() {
        runOnUIThread {
            activity?.let {
                // If no "ad_container" id exists, getIdentifier yields 0, findViewById returns
                // null and the unavailable branch runs.
                containerView = it.findViewById<ViewGroup>(
                    it.resources.getIdentifier(
                        "ad_container",
                        "id",
                        it.packageName
                    )
                )

                containerView?.let { container ->
                    currentState.onContainerBecameAvailable()
                    // A MAX ad is moved into the newly found container.
                    if(readyNetworkAd?.view is MaxAdView) {
                        (readyNetworkAd?.networkAd as AppLovinMaxStandardNetworkAd).setUpdateView(container)
                    }
                }
                    ?: kotlin.run {
                        logger.verbose("Ad container not found (missing ViewGroup with id: ad_container)")
                        currentState.onContainerBecameUnavailable()
                    }
            } ?: currentState.onContainerBecameUnavailable()
        }
    }

    /**
     * Declared last, so every field, including the states, is set before the first lookup is
     * queued.
     */
    init {
        setupContainer()
    }

}
