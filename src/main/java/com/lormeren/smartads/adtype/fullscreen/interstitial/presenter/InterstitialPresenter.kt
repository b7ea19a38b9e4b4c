package com.lormeren.smartads.adtype.fullscreen.interstitial.presenter

import android.app.Activity
import android.preference.PreferenceManager
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener
import java.security.InvalidParameterException
import java.util.Date
import java.util.HashMap

/**
 * An interstitial presenter that will decide whether the ad will show, along with how it will show.
 */
class InterstitialPresenter @Throws(InvalidParameterException::class) constructor(
    internal val currentActivity: Activity?,
    placements: List<String>,
    displayProbabilities: List<Int>,
    private val eventsToEnable: Int,
    private val cooldownInSec: Int,
    private val listener: InterstitialPresenterListener
) : NetworkAdViewerListener {

    private val defaultDisplayProbability = 60
    private val eventCountKey = "smartInterstitialCurrentEventCount"
    private val logger: SmartAdsLogger = DefaultLogger(
        InterstitialPresenter::class.java.simpleName,
        "Interstitial"
    )
    private val placementsDisplayProbabilities: MutableMap<String, Int> = HashMap()
    var presentedAd: NetworkAd? = null
    private val adPresentationStartTimer: StateConsciousTimer = StateConsciousTimer(60_000)
    private var placementShown : String? = null
    private var lastExhibition: Date? = null

    init {
        logger.verbose("Instantiating InterstitialPresenter")
        logger.verbose(placements.toString())
        // Probabilities are matched to placements by index. A shorter probability list throws
        // IndexOutOfBoundsException, extra entries are ignored, and for a duplicate placement the
        // later value wins.
        placements.forEachIndexed { index, placement ->
            placementsDisplayProbabilities[placement] = displayProbabilities[index]
        }
        // Fires only if neither open, close nor error reset the timer after show started it.
        adPresentationStartTimer.listener = (object: StateConsciousTimer.ConsciousTimerListener {
            override fun onTimerFinished() {
                onPresentingAdError(presentedAd, placementShown.toString(),
                    NetworkAdPresentationError(
                        NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_DID_NOT_RESPOND,
                        "onAdOpened not called!"
                    )
                )
            }
        })
    }

    public fun show(placement: String, networkAd: NetworkAd) {
        logger.debug("Showing ad [placement = $placement]", networkAd)
        runOnUIThread {
            try {
                if (networkAd.isLoaded) {
                    // State is set before presentAd so that callbacks raised during presentation
                    // match a placement. Setting placementShown also makes isPresenting true.
                    placementShown = placement
                    presentedAd = networkAd
                    adPresentationStartTimer.resume()
                    networkAd.presentAd()
                } else {
                    onPresentingAdError(
                        networkAd, placement, NetworkAdPresentationError(
                            NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_EXPIRED,
                            "Ad is not ready (probably expired)"
                        )
                    )
                }
            } catch (e: Exception) {
                // A thrown exception is reported like any other presentation failure, so the
                // caller always hears back from show.
                onPresentingAdError(
                    networkAd,
                    placement,
                    NetworkAdPresentationError(
                        NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                        e.message
                    )
                )
            }
        }
    }

    fun onPresentingAdError(networkAd: NetworkAd?, placement: String, error: NetworkAdPresentationError) {
        // Stops the timer so it cannot report a second error. lastExhibition is left unchanged, so
        // a failed show does not start the cooldown.
        adPresentationStartTimer.reset()

        placementShown = null
        presentedAd = null
        listener.onAdPresentationError(networkAd, placement, error)
    }

    fun isPresenting() : Boolean {
        return placementShown != null
    }

    /**
     * Only stops the timer. Presentation state is kept.
     */
    fun destroy() {
        adPresentationStartTimer.reset()
    }

    /**
     * Check if an interstitial ad must show for this user by testing 3 conditions:
     * the random number is not above the display percentage, the events enable amount is exceeded
     * and the cooldown since the last exhibition has passed; otherwise it won't show.
     * @return boolean - Defines if an interstitial ad can show.
     */
    public fun canShow(placement: String): Boolean {
        // Checks short-circuit in this order, so the random draw always happens but preferences
        // are read only when it passes.
        return isShowProbabilityConditionMet(placement) && isEventsToEnableConditionMet() && isCooldownConditionMet()
    }

    /**
     * Generates a random number and checks it against the display probability of the placement.
     * @return boolean value that informs if the probability condition to display the Interstitial Ad is met.
     */
    private fun isShowProbabilityConditionMet(placement: String): Boolean {
        // Gives 0..99. With probability 60, 60 of 100 values pass; 0 never passes, 100 always.
        val random = (Math.random() * 100).toInt()
        val probability = getDisplayProbability(placement)

        val isWithinProbability = random < probability

        if(!isWithinProbability) {
            logger.debug("Interstitial won't show, display probability not reached - random: $random, probability: $probability")
        }

        return isWithinProbability
    }

    /**
     * Also validates if the conditions to display an interstitial ad are met,
     * but in this case we are checking if an amount of plays has been achieved.
     * This comparison is made against stored data from SharedPreferences.
     * @return boolean value that litterly informs if ad is valid to display the Interstitial Ad.
     */
    private fun isEventsToEnableConditionMet(): Boolean {
        val elapsed = retrieveEventsToEnableElapsed()
        // Strictly greater. With eventsToEnable 3, the stored count must reach 4.
        val hasMetEventsToEnable = elapsed > eventsToEnable

        if(!hasMetEventsToEnable) {
            logger.debug("Interstitial won't show, events elapsed is not greater than events to enable - eventsToEnable: $eventsToEnable, elapsed: $elapsed")
        }

        return hasMetEventsToEnable
    }

    private fun isCooldownConditionMet(): Boolean {
        // A null lastExhibition counts from the epoch, so the first show passes the cooldown. It
        // is only set on close.
        val elapsed = Date().time - (lastExhibition?.time?:0)
        // For example, cooldownInSec 30 needs 30_000 ms since the last close.
        val hasMetCooldown = elapsed >= cooldownInSec * 1000

        if(!hasMetCooldown) {
            logger.debug("Interstitial won't show, cooldown time not reached - cooldown: $cooldownInSec, elapsed: ${elapsed / 1000}")
        }

        return hasMetCooldown
    }

    /**
     * Increments the elapsed event count stored in shared preferences.
     */
    public fun incrementEventsToEnable() {
        // Read-then-write. apply updates the in-memory preferences at once, so the next read sees
        // the new count.
        saveEventsToEnable(retrieveEventsToEnableElapsed() + 1)
    }

    /**
     * Save the actual elapsed event count in shared preferences.
     * @param eventsToEnableInterstitial the event count to store.
     */
    private fun saveEventsToEnable(eventsToEnableInterstitial: Int) {
        val settings = PreferenceManager.getDefaultSharedPreferences(currentActivity)
        val editor = settings.edit()

        editor.putInt(eventCountKey, eventsToEnableInterstitial)
        editor.apply()
    }

    /**
     * @return returns the saved value stored for the current elapsed events.
     */
    private fun retrieveEventsToEnableElapsed(): Int {
        val settings = PreferenceManager.getDefaultSharedPreferences(currentActivity)
        return settings.getInt(eventCountKey, 0)
    }

    private fun getDisplayProbability(placement: String): Int {
        // Placements that were not configured fall back to 60.
        return placementsDisplayProbabilities[placement] ?: defaultDisplayProbability
    }

    /**
     * --- NETWORK AD VIEWER LISTENER METHODS
     */

    override fun onNetworkAdClosed(networkAd: NetworkAd) {
        logger.verbose("onAdClosed", networkAd)
        // Callbacks are ignored unless a show is in progress, which drops late or duplicate ones.
        // The listener runs before state is cleared, so isPresenting is still true inside
        // onAdClosed.
        placementShown?.let {
            adPresentationStartTimer.reset()

            listener.onAdClosed(networkAd, it)
            placementShown = null
            presentedAd = null
            lastExhibition = Date()
        }
    }

    override fun onNetworkAdOpened(networkAd: NetworkAd) {
        logger.verbose("interstitialOnScreen", networkAd)
        // Opening only stops the timer. The placement stays set until close or error.
        placementShown?.let {
            adPresentationStartTimer.reset()
            listener.onAdOpened(networkAd, it)
        }
    }

    override fun onNetworkAdClicked(networkAd: NetworkAd) {
        logger.debug("onNetworkAdClicked", networkAd)
        placementShown?.let {
            listener.onAdLeaveApplication(networkAd, it)
        }
    }

    override fun onNetworkAdError(networkAd: NetworkAd, error: NetworkAdPresentationError) {
        logger.debug("onNetworkAdError", networkAd)
        // Routed through onPresentingAdError so the timer and state are cleared as well.
        placementShown?.let {
            onPresentingAdError(networkAd, it, error)
        }
    }
}
