package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.networkAd.NetworkAd

/**
 * Base of the internal states of [RegularAdLoader]
 */
abstract class AbstractAdLoaderState(
        protected val regularLoader: RegularAdLoader
): RegularAdLoaderState {

    override fun fetchAd() {}

    override fun pause() {}

    override fun resume() {}

    override fun onRetryTimerFinished() {}

    override fun onAdFailedToLoad(networkAd: NetworkAd, errorMessage: String) {}

    override fun onAdReceived(networkAd: NetworkAd) {}

    override fun onAdReceivedFromCache(networkAd: NetworkAd, fromLoop: Boolean) {}

    override fun reset() {
        regularLoader.logger.verbose("Resetting ${regularLoader.loaderLogIdentifier}")
        internalDestroy(false)
    }

    override fun destroy() = internalDestroy(true)

    /**
     * Generic method that loads an ad on the UI thread
     * @param networkAd the ad that should be loaded
     * @param searchForCachedAd if true, an already loaded ad of any network is used when
     * available instead of loading networkAd
     */
    protected fun loadAd(searchForCachedAd: Boolean = false, networkAd: NetworkAd) = runOnUIThread {
        // The first loaded ad in list order wins, so lower levels take precedence.
        if (searchForCachedAd) {
            regularLoader.logger.debug("Searching for cached ad...")
            regularLoader.networkAds
                    .firstOrNull { it.isLoaded }
                    ?.let {
                        // The cached ad becomes the expected one, so the handlers accept it
                        // through isExpectedNetworkAd.
                        regularLoader.loadingNetworkAd = it
                        regularLoader.logger.verbose("Ad level ${it.level} is cached")
                        regularLoader.currentState.onAdReceivedFromCache(it, false)
                        // Leaves the UI-thread block and skips the normal load of networkAd.
                        return@runOnUIThread
                    }
            regularLoader.logger.verbose("No cached ad was found")
        }
        regularLoader.loadingNetworkAd = networkAd
        regularLoader.loadingNetworkAd
                ?.let {
                    try {
                        regularLoader.logger.debug("Loading ad", it)
                        if (!it.isInitialized) {
                            // An uninitialized network counts as a failure, so the flow moves on
                            // to the next level.
                            regularLoader.currentState.onAdFailedToLoad(it, "Cannot load: ${it.definedNetwork} not initialized")
                        } else if (it.isLoaded) {
                            regularLoader.logger.debug("Great! Ad already loaded")
                            // fromLoop is true here and false for the cache search above, so
                            // states can tell the two apart.
                            regularLoader.currentState.onAdReceivedFromCache(it, true)
                        } else {
                            it.loadAd()
                        }
                    } catch (e: Exception) {
                        regularLoader.currentState.onAdFailedToLoad(it, e.toString())
                    }
                }
    }

    /**
     * Generic method that handles if ad was loaded
     * @param networkAd the ad that was received
     * @param nextState the state that RegularAdLoader should assume
     * @param nextAction the action that must be performed when the new state is assumed
     */
    protected fun handleOnAdReceived(networkAd: NetworkAd, nextState: RegularAdLoaderState, nextAction: () -> Unit = {}) {
        // Only a response from the ad currently loading, matched by tag and level, is accepted.
        // Late or stray responses are logged and dropped.
        if (isExpectedNetworkAd(networkAd)) {
            regularLoader.readyNetworkAd = networkAd
            regularLoader.loadingNetworkAd = null
            regularLoader.logger.debug("A new ad was loaded", networkAd)
            // The state changes before nextAction, so the action runs against the new state.
            regularLoader.currentState = nextState
            nextAction()
        } else {
            regularLoader.logger.verbose("Oops! I'm not expecting ad from ${networkAd.definedTag}. " +
                    "I'm expecting ${regularLoader.loadingNetworkAd?.definedTag}")
        }
    }

    /**
     * Generic method that handles if ad was has failed to load
     * In this method all verification for loading flow is performed:
     *  - should it load next network?
     *  - should wait before try again?
     * @param networkAd the ad that has failed
     * @param errorMessage the error cause
     * @param onShouldWaitNextState the next state if loader should wait for regular retry cycle
     * @param onShouldNotWaitNextState the next state if loader should retry immediately
     * @param onShouldNotWaitNextAction the action if loader should retry immediately
     */
    protected fun handleOnAdFailed(
            networkAd: NetworkAd,
            errorMessage: String,
            onShouldWaitNextState: RegularAdLoaderState,
            onShouldNotWaitNextState: RegularAdLoaderState,
            onShouldNotWaitNextAction: () -> Unit = {}
    ) {
        if (isExpectedNetworkAd(networkAd)) {
            regularLoader.logger.debug("Ad failed to load - [error = $errorMessage]", networkAd)
            // Waiting happens only after the last level fails. For example, with 3 networks, a
            // failure at level 0 loads level 1, and a failure at level 2 starts the retry timer.
            if (shouldWait()) {
                regularLoader.loadingNetworkAd = null
                regularLoader.currentState = onShouldWaitNextState
                // Listeners hear about failure only once every network has failed.
                regularLoader.adLoaderListener?.onFailedToLoadAllTags()
                waitForRetry()
            } else {
                // The next network is picked by index level + 1, so each ad's level must equal its
                // position in networkAds.
                regularLoader.loadingNetworkAd = networkAd.level
                        .inc()
                        .let { nextNetworkLevel -> regularLoader.networkAds[nextNetworkLevel] }
                regularLoader.currentState = onShouldNotWaitNextState
                onShouldNotWaitNextAction()
            }
        } else {
            regularLoader.logger.verbose("Oops! I'm not expecting ad response from ${networkAd.definedTag}. " +
                    "I'm expecting ${regularLoader.loadingNetworkAd?.definedTag}")
        }
    }

    /**
     * With no loading ad this is false.
     */
    private fun shouldWait() = regularLoader.loadingNetworkAd
            ?.run { level >= regularLoader.networkAds.size - 1 } ?: false

    private fun isExpectedNetworkAd(networkAd: NetworkAd) =
            networkAd.definedTag == regularLoader.loadingNetworkAd?.definedTag &&
                    networkAd.level == regularLoader.loadingNetworkAd?.level

    private fun waitForRetry() = runOnUIThread {
        // Reset before resume, so each wait runs the full interval.
        regularLoader.retryTimer.reset()
        regularLoader.logger.debug("Waiting ${regularLoader.retryTimer.remainingToFinish / 1000} seconds before " +
                "load ${regularLoader.loaderLogIdentifier} again...")
        regularLoader.retryTimer.listener = object : StateConsciousTimer.ConsciousTimerListener {
            override fun onTimerFinished() {
                // The timer event goes to whichever state is current when it fires.
                regularLoader.currentState.onRetryTimerFinished()
            }
        }
        regularLoader.retryTimer.resume()
    }

    /**
     * reset() keeps the listener and destroy() drops it. Both clear ads, stop the timer and return
     * to onState.
     */
    private fun internalDestroy(destroyAdLoaderListener: Boolean = false) {
        regularLoader.logger.verbose("Destroying ${regularLoader.loaderLogIdentifier}")
        regularLoader.loadingNetworkAd = null
        regularLoader.readyNetworkAd = null
        regularLoader.retryTimer.reset()
        regularLoader.currentState = regularLoader.onState
        if (destroyAdLoaderListener) regularLoader.adLoaderListener = null
    }
}
