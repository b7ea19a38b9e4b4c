/*
 * Holds presentation while paused: resume returns to running and retries the held ad, and disable
 * moves to the disabled state. All other events, including container changes, keep the inherited
 * defaults.
 */
package com.lormeren.smartads.adtype.standard.presenter.state

import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter

class StandardPausedState(presenter: StandardPresenter) : AbstractStandardState(presenter) {

    override val name: String = "Paused State"

    override fun resume() {
        presenter.logger.verbose("Resuming")
        changeState(
            to = presenter.runningState,
            executeAfter = {
                (presenter.runningState as StandardRunningState).tryToShowAd(presenter.readyNetworkAd)
            }
        )
    }

    override fun disable() {
        presenter.logger.verbose("Disabling")
        changeState(presenter.disabledState)
    }
}
