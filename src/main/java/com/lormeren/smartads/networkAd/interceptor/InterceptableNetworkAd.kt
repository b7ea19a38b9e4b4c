package com.lormeren.smartads.networkAd.interceptor

import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAdRequestError

/**
 * A [NetworkAd] decorator that asks its interceptors before each action (request, present, pause,
 * resume, reset, destroy) and runs their actions before delegating. It also listens for the
 * asynchronous callbacks (onNetworkFinishLoadAd, onNetworkFailedLoadAd), passes them to the
 * interceptors and then forwards them to its own listener.
 *
 * @property networkAd an non-interceptable network ad that has its callbacks intercepted by this decorator
 * @property interceptors a list of interceptors that will act on this network ad and its callback execution
 *
 * @see [NetworkAdInterceptor]
 */
class InterceptableNetworkAd(
    val networkAd: NetworkAd,
    private val interceptors: List<NetworkAdInterceptor>
) : NetworkAd by networkAd, NetworkAdLoaderListener {

    /**
     * This initializer runs before init, so it keeps the wrapped ad's original listener before
     * init points that ad at this decorator. Callbacks then pass through here before reaching the
     * original listener.
     */
    override var adLoaderListener: NetworkAdLoaderListener? = networkAd.adLoaderListener

    init {
        networkAd.adLoaderListener = this
    }

    override fun loadAd() {
        // all() on an empty list is true, so with no interceptors the load goes straight through.
        // all() also stops at the first denial, so later interceptors are not asked.
        if (interceptors.all { it.canRequestAd(this) }) {
            interceptors.forEach {
                it.request(this)
            }
            networkAd.loadAd()
        } else {
            // A denied request is reported as an OTHER failure through the listener, and the
            // wrapped ad is never asked to load.
            adLoaderListener?.onNetworkFailedLoadAd(
                this, NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.OTHER,
                    "Could not request ad due to an interceptor deny"
                )
            )
        }
    }

    override fun presentAd() {
        if (!interceptors.all { it.canPresentAd(this) }) {
            // Unlike loadAd, a denied present throws and the listener is not notified.
            throw RuntimeException()
        }
        interceptors.forEach {
            it.present(this)
        }
        networkAd.presentAd()
    }

    override fun pause() {
        // A denied pause is skipped without notice. Resume, reset and destroy below behave the
        // same way.
        if (interceptors.all { it.canPause(this) }) {
            interceptors.forEach {
                it.pause(this)
            }
            networkAd.pause()
        }
    }

    override fun resume() {
        if (interceptors.all { it.canResume(this) }) {
            interceptors.forEach {
                it.resume(this)
            }
            networkAd.resume()
        }
    }

    override fun reset() {
        if (interceptors.all { it.canReset(this) }) {
            interceptors.forEach {
                it.reset(this)
            }
            networkAd.reset()
        }
    }

    override fun selfDestroy() {
        if (interceptors.all { it.canDestroy(this) }) {
            interceptors.forEach {
                it.destroy(this)
            }
            networkAd.selfDestroy()
        }
    }

    // Network ad listener

    override fun onNetworkFinishLoadAd(networkAd: NetworkAd) {
        interceptors.forEach {
            // Interceptors receive this decorator, while the listener below receives the ad passed
            // to the callback.
            it.onNetworkFinishLoadAd(this)
        }
        adLoaderListener?.onNetworkFinishLoadAd(networkAd)
    }

    override fun onNetworkFailedLoadAd(networkAd: NetworkAd, error: NetworkAdRequestError) {
        interceptors.forEach {
            it.onNetworkFailedLoadAd(this, error)
        }
        adLoaderListener?.onNetworkFailedLoadAd(networkAd, error)
    }

}
