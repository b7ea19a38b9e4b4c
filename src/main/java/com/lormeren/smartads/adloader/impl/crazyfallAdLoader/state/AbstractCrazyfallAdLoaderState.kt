/*
 * Shared base for the crazyfall loader's states. Each state works directly on the loader's
 * currentState, currentAd, regularLoader and retryTimer. By default a state ignores fetch, ad,
 * pause and resume calls. Reset and destroy tear the loader down and fall back to onState. After
 * each ad, handleOnAdReceived decides whether to stop at bestAdReadyState, fetch again at once, or
 * wait for retryTimer before fetching.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.networkAd.NetworkAd

abstract class AbstractCrazyfallAdLoaderState(val crazyLoader: CrazyfallAdLoader) : CrazyfallState {

    override fun fetchAd() {
        // do nothing
    }

    override fun onAdReceived(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        // do nothing
    }

    override fun onFailedToLoadAllTags() {
        crazyLoader.adLoaderListener?.onFailedToLoadAllTags()
    }

    override fun reset() {
        with(crazyLoader) {
            logger.debug("Resetting $loaderLogIdentifier with all networks")
            internalDestroy()
            recreateRegularLoader(null)
        }
    }

    override fun pause() {
        // do nothing
    }

    override fun resume() {
        // do nothing
    }

    override fun destroy() {
        internalDestroy(true)
    }

    /**
     * Reports the ad first, then picks the next step. Any met satisfaction policy ends the search.
     * A PRE_LOOP_CACHE ad restarts loading at once, and any other ad waits on retryTimer. In both
     * of the last two cases, the regular loader is rebuilt over only the networks ranked above the
     * received ad.
     */
    fun handleOnAdReceived(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        with (crazyLoader) {
            currentAd = networkAd
            adLoaderListener?.onAdLoaded(networkAd, loadMethod)

            val metPolicies = satisfactionPolicies.filter { it.isMet(networkAd) }
            if (metPolicies.isNotEmpty()) {
                logger.debug("Stopping crazyfall. Policies met (${metPolicies.size}): ${metPolicies.map { it.description() }}", networkAd)
                currentState = bestAdReadyState
            } else if (loadMethod == AdLoaderListener.LoadMethod.PRE_LOOP_CACHE) {
                currentState = adReadyState
                regularLoader.destroy()

                logger.debug("Restarting loader immediately")
                recreateRegularLoader(currentAd)
                regularLoader.fetch()
            } else {
                currentState = waitForRetryState
                regularLoader.destroy()
                recreateRegularLoader(currentAd)
                waitForTry()
            }
        }
    }

    private fun waitForTry() {
        runOnUIThread {
            with (crazyLoader) {
                // Resetting before resume starts each wait from the full interval, and the
                // listener is reassigned on every wait.
                retryTimer.reset()
                logger.debug("Waiting ${retryTimer.remainingToFinish / 1000} seconds before trying to load a better ad...")
                // Forwards the end of the retry wait to whichever state is current at that time
                retryTimer.listener = (object : StateConsciousTimer.ConsciousTimerListener {
                    override fun onTimerFinished() {
                        currentState.onRetryTimerFinished()
                    }
                })
                retryTimer.resume()
            }
        }
    }

    /**
     * With an ad, it keeps networkAds indices 0 up to its level, exclusive; for example, level 2
     * keeps indices 0 and 1. With null, it uses the full list and passes true as
     * createRegularLoader's second argument.
     */
    private fun recreateRegularLoader(excludeUntilLessImportant: NetworkAd?) {
        with (crazyLoader) {
            val subList = excludeUntilLessImportant?.let {
                networkAds.subList(0, it.level)
            } ?: networkAds
            createRegularLoader(subList, excludeUntilLessImportant == null)
        }
    }

    /**
     * Only destroy drops adLoaderListener, so after reset the same listener still receives
     * callbacks.
     */
    private fun internalDestroy(destroyAdLoaderListener: Boolean = false) {
        with(crazyLoader) {
            logger.debug("Destroying ${crazyLoader.loaderLogIdentifier}")
            regularLoader.destroy()
            retryTimer.reset()
            currentState = onState
            currentAd = null
            if (destroyAdLoaderListener) {
                adLoaderListener = null
            }
        }
    }
}
