package com.lormeren.smartads.adtype.standard.presenter.state

import com.lormeren.smartads.SmartStandardPosition
import com.lormeren.smartads.adtype.standard.presenter.OnExhibitionStandard
import com.lormeren.smartads.networkAd.StandardNetworkAd

// This is the brain of the internal state machine, describing what actions should be taken when each event is received
// Every method here is a verb describing a possible action

interface StandardState {

    /**
     * Identifies the state the machine is currently in.
     */
    val name: String

    // External events
    fun updateNetworkAd(networkAd: OnExhibitionStandard)

    fun enable()

    fun disable()

    fun resume()

    fun pause()

    fun destroy()

    fun updatePosition(position: SmartStandardPosition)

    /**
     * Only a left offset is passed, read in the given offset unit.
     */
    fun updateOffset(leftOffset: Int, offsetUnit: SmartStandardPosition.OffsetUnit)

    fun onContainerBecameAvailable()

    fun onContainerBecameUnavailable()

    // Internal events
    fun onAdLeftApplication(networkAd: StandardNetworkAd)

    /**
     * Internal events carry the network ad that raised them, so a state can check which ad the
     * callback refers to.
     */
    fun onAdOpened(networkAd: StandardNetworkAd)

    fun onAdClosed(networkAd: StandardNetworkAd)

}
