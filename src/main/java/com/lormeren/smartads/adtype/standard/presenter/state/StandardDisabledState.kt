package com.lormeren.smartads.adtype.standard.presenter.state

import com.lormeren.smartads.adtype.standard.presenter.StandardPresenter

class StandardDisabledState(presenter: StandardPresenter) : AbstractStandardState(presenter) {

    override val name: String = "Disabled State"

    /**
     * Returns to running and retries the held ad, which may be null. Container visibility is left
     * as it is.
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
