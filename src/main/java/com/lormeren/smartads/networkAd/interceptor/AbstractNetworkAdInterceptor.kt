/*
 * Supplies neutral interceptor defaults: every can* check allows the action and every action or
 * load callback does nothing, so subclasses override only the hooks they need.
 */
package com.lormeren.smartads.networkAd.interceptor

import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdRequestError

abstract class AbstractNetworkAdInterceptor : NetworkAdInterceptor {

    /**
     * A subclass returning false makes InterceptableNetworkAd report onNetworkFailedLoadAd instead
     * of loading.
     */
    override fun canRequestAd(networkAd: NetworkAd): Boolean {
        return true
    }

    override fun request(networkAd: NetworkAd) {

    }

    override fun onNetworkFinishLoadAd(networkAd: NetworkAd) {

    }

    override fun onNetworkFailedLoadAd(
        networkAd: NetworkAd,
        error: NetworkAdRequestError
    ) {

    }

    /**
     * A subclass returning false makes InterceptableNetworkAd.presentAd throw a RuntimeException.
     */
    override fun canPresentAd(networkAd: NetworkAd): Boolean {
        return true
    }

    override fun present(networkAd: NetworkAd) {

    }

    /**
     * For pause, resume, reset and destroy, a false result makes InterceptableNetworkAd skip the
     * action silently.
     */
    override fun canPause(networkAd: NetworkAd): Boolean {
        return true
    }

    override fun pause(networkAd: NetworkAd) {

    }

    override fun canResume(networkAd: NetworkAd): Boolean {
        return true
    }

    override fun resume(networkAd: NetworkAd) {

    }

    override fun canReset(networkAd: NetworkAd): Boolean {
        return true
    }

    override fun reset(networkAd: NetworkAd) {

    }

    override fun canDestroy(networkAd: NetworkAd): Boolean {
        return true
    }

    override fun destroy(networkAd: NetworkAd) {

    }
}
