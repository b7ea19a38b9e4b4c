package com.lormeren.smartads.adtype.standard.presenter.state

import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter

class StandardDisabledState(presenter: StandardPresenter) : AbstractStandardState(presenter) {

    override val name: String = "Disabled State"

    /**
     * Returns to running and retries the held ad, which may be null; an ad already shown is
     * continued, with its container visible again.
     */
    override fun enable() {
        presenter.logger.verbose("Enabling")
        changeState(
            to = presenter.runningState,
            executeAfter = {
                (presenter.runningState as StandardRunningState).tryToShowAd(presenter.readyNetworkAd)
            }
        )
    }
}
