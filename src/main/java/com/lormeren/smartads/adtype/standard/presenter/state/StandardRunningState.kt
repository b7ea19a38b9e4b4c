/*
 * Shows a standard ad while its presenter is in the running state. It attaches the ready ad's view
 * to the presenter's container, positions it, makes it visible and times how long it stays shown.
 * tryToShowAd sends a NOT_STARTED ad through presentAd, which restarts the timer and marks the ad
 * SHOWING; any other state goes through continueAdPresentation, which resumes the paused timer.
 * pause, disable and onContainerBecameUnavailable switch to another presenter state and call
 * stopAdPresentation, which pauses the timer and hides the view, so a later resume keeps the
 * remaining time. When the timer finishes, the ad is marked SHOWING_EXPIRED and the presenter's
 * listener is notified.
 */
package com.lormeren.smartads.adtype.standard.presenter.state

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.UiThread
import com.applovin.mediation.ads.MaxAdView
import com.lormeren.smartads.R
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.SmartStandardPosition.BOTTOM_CENTER
import com.lormeren.smartads.SmartStandardPosition.BOTTOM_LEFT
import com.lormeren.smartads.SmartStandardPosition.BOTTOM_RIGHT
import com.lormeren.smartads.SmartStandardPosition.MIDDLE_CENTER
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.standard.presenter.OnExhibitionStandard
import com.lormeren.smartads.adtype.standard.presenter.OnExhibitionStandard.ExhibitionState.NOT_STARTED
import com.lormeren.smartads.adtype.standard.presenter.OnExhibitionStandard.ExhibitionState.SHOWING
import com.lormeren.smartads.adtype.standard.presenter.OnExhibitionStandard.ExhibitionState.SHOWING_EXPIRED
import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.StandardNetworkAd

internal class StandardRunningState(presenter: StandardPresenter, private val refreshIntervalInSec: Int) : AbstractStandardState(presenter), StateConsciousTimer.ConsciousTimerListener {
    override val name: String = "Running State"
    /**
     * The interval is converted to milliseconds as a Long, so 30 seconds becomes 30000 ms and the
     * multiplication cannot overflow Int.
     */
    internal val adTimer = StateConsciousTimer(refreshIntervalInSec * 1000L)
    private var measuredWidth = 0
    private var measuredHeight = 0

    init {
        // Registers this state so that onTimerFinished runs when the interval elapses.
        adTimer.listener = this
    }

    /**
     * After the base class handles the new ad, this tries to present it at once.
     */
    override fun updateNetworkAd(networkAd: OnExhibitionStandard) {
        super.updateNetworkAd(networkAd)
        tryToShowAd(networkAd)
    }

    override fun updateOffset(leftOffset: Int, offsetUnit: SmartStandardPosition.OffsetUnit) {
        // The comparison runs on the UI thread. Only a change of leftOffset counts: a call with
        // the same leftOffset and a different unit does nothing. The view is moved only if a ready
        // ad with a view exists.
        runOnUIThread {
            if (presenter.leftOffset != leftOffset) {
                presenter.logger.verbose("Updating offset: [leftOffset = $leftOffset]")
                super.updateOffset(leftOffset, offsetUnit)
                presenter.readyNetworkAd?.view?.run { updateAdPosition(this) }
            }
        }
    }

    override fun updatePosition(position: SmartStandardPosition) {
        runOnUIThread {
            // Same pattern as updateOffset: an unchanged position is ignored, and a changed one
            // repositions the ready ad's view if there is one.
            if (presenter.position != position) {
                presenter.logger.verbose("Updating position: ${position.name}")
                super.updatePosition(position)
                presenter.readyNetworkAd?.view?.run { updateAdPosition(this) }
            }
        }
    }

    override fun pause() {
        // The presentation is stopped as part of switching to the paused state; the timer keeps
        // its remaining time for a later continue.
        changeState(presenter.pausedState) {
            stopAdPresentation("Pausing")
        }
    }

    /**
     * Shows the container again and then either starts or resumes the ready ad. For a MaxAdView,
     * auto-refresh is started here and again in continueAdPresentation.
     */
    override fun onContainerBecameAvailable() {
        setContainerVisible(true)
        tryToShowAd(presenter.readyNetworkAd)
        presenter.readyNetworkAd?.let {
            if (it.view is MaxAdView) {
                (it.view as MaxAdView).startAutoRefresh()
            }

        }
    }

    override fun onContainerBecameUnavailable() {
        changeState(presenter.blockedState) {
            stopAdPresentation("Blocking")
        }
    }

    override fun disable() {
        changeState(presenter.disabledState) {
            stopAdPresentation("Disabling")
        }
    }

    override fun onAdLeftApplication(networkAd: StandardNetworkAd) {
        // "INGAME_SP" is the placement tag passed with every listener callback in this state.
        presenter.listener.onAdLeaveApplication(networkAd, "INGAME_SP")
    }

    /**
     * Opening is not reported to the listener.
     */
    override fun onAdOpened(networkAd: StandardNetworkAd) {
    }

    override fun onAdClosed(networkAd: StandardNetworkAd) {
        presenter.listener.onAdPresentationClose(networkAd, "INGAME_SP")
    }

    override fun destroy() {
        // The timer is reset after the base cleanup, so no pending interval survives destruction.
        super.destroy()
        adTimer.reset()
    }

    /**
     * Null only logs. NOT_STARTED starts a fresh interval, while SHOWING or SHOWING_EXPIRED only
     * resumes the current one.
     */
    fun tryToShowAd(networkAd: OnExhibitionStandard?) {
        if (networkAd == null)
            presenter.logger.verbose("There is no ad to show yet")
        else when (networkAd.state) {
            NOT_STARTED -> presentAd(networkAd)
            else -> continueAdPresentation(networkAd)
        }
    }

    /**
     * Does nothing if the ad has no view. The state is set on presenter.readyNetworkAd, not on the
     * argument, and the cast throws if the ad is not a StandardNetworkAd.
     */
    private fun presentAd(networkAd: OnExhibitionStandard) {
        networkAd.view?.let {
            updateAndPresentAdThenExecute(it) {
                startTimer()
                presenter.readyNetworkAd?.state = SHOWING
                presenter.listener.onAdStartPresentation(networkAd as StandardNetworkAd, "INGAME_SP")

            }

        }
    }

    @UiThread
    private fun continueAdPresentation(networkAd: OnExhibitionStandard) {
        // stopAdPresentation hid the container too, and stopped MaxAdView auto-refresh.
        setContainerVisible(true)
        networkAd.view?.let {
            (it as? MaxAdView)?.startAutoRefresh()
            updateAndPresentAdThenExecute(it) {
                // The remaining time is shown in whole seconds: 12500 ms logs as 12.
                it.logger.debug("Continuing ad presentation: ${adTimer.remainingToFinish / 1000} seconds")
                continueTimer()
            }
        }
    }

    private fun stopAdPresentation(reason: String) {
        // The timer is paused before anything is hidden, so remainingToFinish reflects the moment
        // of stopping.
        runOnUIThread {
            adTimer.pause()
            setContainerVisible(false)
            val networkAd = presenter.readyNetworkAd
            if (networkAd == null)
                presenter.logger.verbose("$reason - No ad has been shown yet")
            else {
                // GONE removes the view from layout; updateAndPresentAdThenExecute sets it back to
                // VISIBLE.
                networkAd.view?.visibility = View.GONE
                if (networkAd.view is MaxAdView) {
                    (networkAd.view as MaxAdView).stopAutoRefresh()
                }
                presenter.logger.debug("$reason - Remaining visualization time: ${adTimer.remainingToFinish / 1000} seconds")
            }
        }
    }

    @UiThread
    private fun updateAdPosition(adView: View) {
        // AppLovin views are placed by absolute x (the left offset) and y inside the container,
        // while other networks use layout params. Requires readyNetworkAd to be set, otherwise the
        // !! throws.
        if (presenter.readyNetworkAd?.definedNetwork!!.jsonName == NetworkModel.APPLOVIN.jsonName) {
            when (presenter.position) {
                BOTTOM_CENTER, BOTTOM_RIGHT, BOTTOM_LEFT -> {
                    // Anchor the banner to the bottom of the activity content view
                    val rootView = presenter.activity!!.findViewById<ViewGroup>(android.R.id.content)

                    if (AdTypeManager.adaptiveBanners) {
                        // A view that has not been laid out yet reports height 0, so the
                        // banner_height dimension is used instead. For example, a content height
                        // of 2000 and a height of 150 give y = 1850.
                        val height = if (adView.height == 0) {
                            presenter.activity?.resources?.getDimensionPixelSize(R.dimen.banner_height)!!
                        } else {
                            adView.height
                        }
                        val position = rootView.height - height
                        adView.y = position.toFloat()

                        // The view is detached and re-added even though updateAdParent already
                        // attached it, so every reposition re-adds it to the container.
                        if (adView.parent != null) (adView.parent as ViewGroup).removeView(adView)
                        presenter.containerView?.addView(adView)
                        presenter.logger.verbose("Position y : ${position}")
                        presenter.logger.verbose("Position size screen ${rootView.height}")
                    } else {
                        val height = presenter.activity?.resources?.getDimensionPixelSize(R.dimen.banner_height)
                        val position = rootView.height - height!!
                        adView.y = position.toFloat()
                        if (adView.parent != null) (adView.parent as ViewGroup).removeView(adView)
                        presenter.containerView?.addView(adView)
                        // The position is logged only once the view has been measured.
                        if (adView.height > 0 && adView.width > 0) {
                            presenter.logger.verbose("Position y : ${position}")
                            presenter.logger.verbose("Position size screen ${rootView.height}")
                        }
                    }


                }
                MIDDLE_CENTER -> {
                    val screenHeight = presenter.activity!!.findViewById<ViewGroup>(android.R.id.content).height
                    // The top edge is placed at half the content height: 1600 px gives y = 800, so
                    // the banner sits below the middle rather than centred on it.
                    adView.y = (screenHeight/2).toFloat()
                    if (adView.parent != null) (adView.parent as ViewGroup).removeView(adView)
                    presenter.containerView?.addView(adView)

                }
                else -> {
                    // Every other position puts the view at the top of the container (y = 0).
                    if (adView.parent != null) (adView.parent as ViewGroup).removeView(adView)
                    adView.y = 0f
                    presenter.containerView?.addView(adView)
                }

            }

            // The left offset the trigger gave, in its unit.
            adView.x = presenter.leftOffset * if (presenter.offsetUnit == SmartStandardPosition.OffsetUnit.DP) adView.resources.displayMetrics.density else 1f

            presenter.readyNetworkAd?.view?.run {
                if (this.width > 0 && this.height > 0) {
                    presenter.logger.verbose("Standard Width:${presenter.readyNetworkAd?.view?.width}, Height ${presenter.readyNetworkAd?.view?.height}")
                    presenter.logger.verbose("Standard Position X: ${presenter.readyNetworkAd?.view?.x} , Y: ${presenter.readyNetworkAd?.view?.y}")

                }
            }
        } else {
            // For other networks, the view is positioned only when it already has layout params.
            // The helper is chosen by container type: RelativeLayout or otherwise.
            adView.layoutParams?.let {
                if (presenter.containerView is RelativeLayout) {
                    SmartStandardPosition.setAdViewPositionForRelativeLayout(
                            adView,
                            presenter.position,
                            presenter.scaleFactor,
                            presenter.leftOffset,
                            presenter.offsetUnit
                    )
                } else {
                    SmartStandardPosition.setAdViewPositionForLinearLayout(
                            adView,
                            presenter.position,
                            presenter.scaleFactor,
                            presenter.leftOffset,
                            presenter.offsetUnit
                    )
                }
            } ?: run {
                presenter.logger.verbose("layout params is null, returning...")
            }
        }
    }

    /**
     * Moves the view from any current parent into the presenter's container; a view can have only
     * one parent.
     */
    private fun updateAdParent(adView: View) {
        adView.parent?.let { (it as? ViewGroup)?.removeView(adView) }
        presenter.containerView?.addView(adView)
    }

    /**
     * Ordering: the view is attached before it is positioned, because the non-AppLovin branch
     * relies on the layout params that the container gives. The visibility change is handed to
     * presenter.runOnUIThread, and then block is invoked with the presenter.
     */
    @SuppressLint("ResourceAsColor")
    private fun updateAndPresentAdThenExecute(adView: View, block: (StandardPresenter) -> Unit) {
        val presenter = presenter
        updateAdParent(adView)
        updateAdPosition(adView)
        presenter.runOnUIThread {
            adView.visibility = View.VISIBLE
        }

        block.invoke(presenter)

    }


    /**
     * The ad is only marked expired here. The listener decides what to do next, and tryToShowAd
     * would then only resume the finished timer.
     */
    override fun onTimerFinished() {
        presenter.logger.debug("Ad visualization length ($refreshIntervalInSec sec) reached",
                presenter.readyNetworkAd)
        presenter.readyNetworkAd?.state = SHOWING_EXPIRED
        presenter.listener.onAdPresentationTimeFinish()
    }

    private fun startTimer() {
        // reset followed by resume starts a full refreshIntervalInSec window.
        adTimer.reset()
        adTimer.resume()
    }

    private fun continueTimer() {
        // resume without reset keeps the time that was left when stopAdPresentation paused the
        // timer.
        adTimer.resume()
    }
}
