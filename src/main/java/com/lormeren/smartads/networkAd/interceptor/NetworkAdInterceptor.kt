package com.lormeren.smartads.networkAd.interceptor

import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdRequestError

/**
 * Contract used by InterceptableNetworkAd. Each can* check is asked of the interceptors in list
 * order and stops at the first false. When all allow, every matching hook runs in list order
 * before the wrapped ad acts. Load callbacks reach every interceptor before the ad loader
 * listener.
 */
interface NetworkAdInterceptor {

    // Lifecycle

    /**
     * Determines if a network ad can be requested.
     *
     * @param networkAd network ad about to be requested
     *
     * @return true to allow the request; if any interceptor returns false, the request is denied
     * and the listener is notified with onNetworkFailedLoadAd
     *
     * @see [request]
     */
    fun canRequestAd(networkAd: NetworkAd): Boolean


    /**
     * Method to be executed before the network ad request. Will be called only if [canRequestAd]
     * returns true for the given [networkAd] in every interceptor.
     *
     * @param networkAd network ad about to be requested
     *
     * @see [canRequestAd]
     */
    fun request(networkAd: NetworkAd)

    /**
     * Happens before the ad loader listener gets notified with onNetworkFinishLoadAd.
     *
     * @param networkAd network ad that has finished with loaded state
     *
     * @see [onNetworkFailedLoadAd]
     */
    fun onNetworkFinishLoadAd(networkAd: NetworkAd)

    /**
     * Happens before the ad loader listener gets notified about the network ad failed state.
     *
     * @param networkAd network ad that has finished with failed state
     * @param error the load failure
     *
     * @see [onNetworkFinishLoadAd]
     */
    fun onNetworkFailedLoadAd(networkAd: NetworkAd, error: NetworkAdRequestError)

    // Lifecycle

    /**
     * Determines if a network ad will be presented.
     */
    fun canPresentAd(networkAd: NetworkAd): Boolean

    /**
     * Method to be executed before presenting ad
     */
    fun present(networkAd: NetworkAd)

    /**
     * Determines if a network ad can be paused.
     */
    fun canPause(networkAd: NetworkAd): Boolean

    /**
     * Method to be executed before network ad pausing.
     */
    fun pause(networkAd: NetworkAd)

    /**
     * Determines if a network ad can be resumed.
     */
    fun canResume(networkAd: NetworkAd): Boolean

    /**
     * Method to be executed before network ad resuming.
     */
    fun resume(networkAd: NetworkAd)

    /**
     * Determines if a network ad can be reset.
     */
    fun canReset(networkAd: NetworkAd): Boolean

    /**
     * Method to be executed before network ad reseting.
     */
    fun reset(networkAd: NetworkAd)

    /**
     * Determines if a network ad can be destroyed.
     */
    fun canDestroy(networkAd: NetworkAd): Boolean

    /**
     * Method to be executed before network ad destroying.
     */
    fun destroy(networkAd: NetworkAd)

    /**
     * AbstractNetworkAdInterceptor gives this no default, so each concrete interceptor must
     * implement it. InterceptableNetworkAd calls destroy on interceptors, not this.
     */
    fun selfDestroy()
}
