/*
 * Default behaviour shared by the standard presenter's states: most events are ignored, while ad,
 * position and offset updates write straight into the presenter, so every state shares the same
 * ready ad and layout fields. Subclasses override only the events they react to and move between
 * states through changeState, which swaps presenter.currentState between optional before and after
 * hooks. Work that touches views is posted with runOnUIThread.
 */
package com.lormeren.smartads.adtype.standard.presenter.state

import android.view.View
import android.view.ViewGroup
import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adtype.standard.presenter.OnExhibitionStandard
import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.networkAd.StandardNetworkAd

abstract class AbstractStandardState(val presenter: StandardPresenter) : StandardState {

    override fun onAdOpened(networkAd: StandardNetworkAd) {
        // Do nothing
    }

    override fun onAdClosed(networkAd: StandardNetworkAd) {
        // Do nothing
    }

    override fun onAdLeftApplication(networkAd: StandardNetworkAd) {
        // Do nothing
    }

    /**
     * The replaced ad is torn down before the new one is stored, so the presenter holds at most
     * one ready ad; both steps run in the same UI-thread block, which keeps them in this order.
     */
    override fun updateNetworkAd(networkAd: OnExhibitionStandard) {
        runOnUIThread {
            presenter.readyNetworkAd?.apply {
                destroyBanner(this)
            }

            presenter.readyNetworkAd = networkAd
        }
    }

    override fun updatePosition(position: SmartStandardPosition) {
        presenter.position = position
    }

    override fun updateOffset(leftOffset: Int, offsetUnit: SmartStandardPosition.OffsetUnit) {
        presenter.leftOffset = leftOffset
        presenter.offsetUnit = offsetUnit
    }

    override fun onContainerBecameAvailable() {
        // Do nothing
    }

    override fun onContainerBecameUnavailable() {
        // Do nothing
    }

    /**
     * Hides the container and clears the ready ad after destroying it, but leaves currentState
     * unchanged.
     */
    override fun destroy() {
        runOnUIThread {
            presenter.logger.debug("Destroying presenter")

            presenter.readyNetworkAd?.apply {
                destroyBanner(this)
            }
            presenter.containerView?.apply {
                visibility = View.GONE
            }

            presenter.readyNetworkAd = null
        }
    }

    override fun pause() {
        // Do nothing
    }

    override fun resume() {
        // Do nothing
    }

    override fun enable() {
        // Do nothing
    }

    override fun disable() {
        // Do nothing
    }

    fun setContainerVisible(visible: Boolean) {
        runOnUIThread {
            presenter.containerView?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * executeAfter runs only once the new state is current, so a hook that calls into that state
     * sees it as the active one.
     */
    fun changeState(
        to: StandardState,
        executeBefore: (() -> Unit)? = null,
        executeAfter: (() -> Unit)? = null
    ) {
        executeBefore?.invoke()

        presenter.currentState = to

        executeAfter?.invoke()
    }

    /**
     * The view is hidden and removed from its parent, when that parent is a ViewGroup, before
     * selfDestroy is called on the ad.
     */
    private fun destroyBanner(networkAd: OnExhibitionStandard) {
        networkAd.view?.visibility = View.GONE
        networkAd.view?.parent
            ?.let { it as? ViewGroup }
            ?.removeView(networkAd.view)
        networkAd.selfDestroy()
        presenter.logger.verbose("Ad destroyed...")
    }
}
