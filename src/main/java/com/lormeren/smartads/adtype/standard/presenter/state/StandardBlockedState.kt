/*
 * Waits for the container to become usable: when it becomes available, the presenter switches to
 * running, shows the container and retries the held ad. Pause and disable move to the paused and
 * disabled states, and other events keep the inherited defaults.
 */
package com.lormeren.smartads.adtype.standard.presenter.state

import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter

class StandardBlockedState(presenter: StandardPresenter) : AbstractStandardState(presenter) {

    override val name: String = "Blocked State"

    override fun disable() {
        presenter.logger.verbose("Disabling")
        changeState(presenter.disabledState)
    }

    /**
     * The held ad may be null here and is passed on as it is.
     */
    override fun onContainerBecameAvailable() {
        presenter.logger.verbose("Unblocking presentation")
        changeState(
            to = presenter.runningState,
            executeAfter = {
                setContainerVisible(true)
                (presenter.runningState as StandardRunningState).tryToShowAd(presenter.readyNetworkAd)
            }
        )
    }

    override fun pause() {
        presenter.logger.verbose("Pausing presentation")
        changeState(presenter.pausedState)
    }
}
