/*
 * Shows one rewarded network ad for a placement and turns the ad's viewer callbacks into
 * RewardedPresenterListener calls that carry the placement and a stored impression count. show
 * records the placement, then on the UI thread checks that the ad is loaded, resumes the start
 * timer and asks the ad to present. If onNetworkAdOpened does not arrive before the timer
 * finishes, a did-not-respond error is reported. placementShown is the shared state: show sets it,
 * and a reward, a close or onPresentingAdError clears it. The opened, closed and clicked callbacks
 * skip the listener while it is null.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.presenter

import android.app.Activity
import android.preference.PreferenceManager
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError

class RewardedPresenter(
    private val currentActivity: Activity?,
    private val listener: RewardedPresenterListener
) : RewardNetworkAdViewerListener {

    // region Variables
    private val impressionCountPreferencesKey = "rewarded_ad_impression_count"
    /**
     * Read from preferences in init and raised only by increaseImpressionCount; it stays 0 when
     * there is no activity, because both preference methods do nothing then.
     */
    private var impressionCount = 0
    /**
     * A non-null value marks a presentation in progress, and this placement is the one passed to
     * the listener calls.
     */
    private var placementShown: String? = null
    /**
     * Set only once show finds the ad loaded, so it can still be null while placementShown is
     * already set; the timer callback passes both on.
     */
    var presentedAd: NetworkAd? = null
    /**
     * Resumed in show just before presentAd and reset on open, reward, close, error or destroy; if
     * it finishes, the timeout path set up in init runs.
     */
    internal val adPresentationStartTimer = StateConsciousTimer(3000)

    internal val logger: SmartAdsLogger =
        DefaultLogger(this.javaClass.simpleName, AdTypeModel.REWARDED.logValue)
    // endregion

    // region Constructors
    init {
        logger.verbose("Instantiating RewardedPresenter")
        // Reports a presentation error when the ad does not open before the timer runs out
        adPresentationStartTimer.listener = object : StateConsciousTimer.ConsciousTimerListener {
            override fun onTimerFinished() {
                logger.verbose("Rewarded- Caiu no error de tempo")
                // onPresentingAdError clears the presented ad and the placement before notifying,
                // so later callbacks for this ad find no placement.
                onPresentingAdError(
                    presentedAd!!,
                    placementShown!!,
                    NetworkAdPresentationError(
                        NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_DID_NOT_RESPOND,
                        "onAdOpened not called!"
                    )
                )
            }
        }

        setupImpressionCount()
    }
    // endregion

    // region Public methods
    fun isPresenting(): Boolean {
        // True from the moment show is called, before the ad is checked on the UI thread, until
        // the presentation ends or fails.
        return placementShown != null
    }

    fun show(networkAd: NetworkAd, placement: String) {
        logger.debug("Requesting to show ad", networkAd)

        placementShown = placement
        runOnUIThread {
            try {
                // An ad that is not loaded, or a thrown exception, goes through onNetworkAdError,
                // which reports the error under the placement just recorded.
                if (networkAd.isLoaded) {
                    presentedAd = networkAd

                    // The timer resumes before presentAd, so an ad that opens during presentAd
                    // itself still finds the timer running and resets it in onNetworkAdOpened.
                    adPresentationStartTimer.resume()
                    logger.verbose("Rewarded- Iniciou")
                    networkAd.presentAd()
                } else {
                    onNetworkAdError(
                        networkAd, NetworkAdPresentationError(
                            NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_EXPIRED,
                            "Ad is not ready (probably expired)"
                        )
                    )
                }
            } catch (e: Exception) {
                onNetworkAdError(
                    networkAd, NetworkAdPresentationError(
                    NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                    e.message
                )
                )
            }
        }
    }
    /**
     * Clears the state before notifying, so isPresenting already returns false while the listener
     * handles the error.
     */
    fun onPresentingAdError(
        networkAd: NetworkAd,
        placement: String,
        error: NetworkAdPresentationError
    ) {
        presentedAd = null
        placementShown = null
        erasePresentationStatus()
        listener.onAdPresentationError(networkAd, placement, error)
    }

    /**
     * Only stops the timer; the placement and the presented ad are left as they are.
     */
    fun destroy() {
        adPresentationStartTimer.reset()
    }
    // endregion

    // region NetworkAdViewerListener methods
    override fun onNetworkAdOpened(networkAd: NetworkAd) {
        logger.debug("Ad started to present", networkAd)
        logger.verbose("Rewarded- onNetworkAdOpened")

        // Counted before the placement check, so an open with no placement still raises the stored
        // count. Example: a stored count of 4 becomes 5, and the listener receives 5.
        increaseImpressionCount()

        placementShown?.let {
            logger.verbose("Rewarded- Reset")
            adPresentationStartTimer.reset()
            listener.onAdOpened(networkAd, it, impressionCount)
        }
    }

    /**
     * Reports the end of the presentation with shouldReward true; rewardName and rewardAmount are
     * not passed on to the listener.
     */
    override fun onNetworkAdRewarded(networkAd: NetworkAd, rewardName: String?, rewardAmount: Int) {
        logger.debug("User was rewarded", networkAd)
        listener.onAdPresentationFinished(
            networkAd,
            placementShown.toString(),
            impressionCount,
            true
        )
        // The presentation is over: the timer is reset and the placement cleared.
        erasePresentationStatus()
        placementShown = null
    }

    override fun setReadyNetworkAd(networkAd: NetworkAd) {
        listener.onCacheNetWorkAppLovin(networkAd)
    }

    /**
     * Reports shouldReward false only while a placement is set; a close that follows a reward
     * finds the placement already cleared and sends no second finish.
     */
    override fun onNetworkAdClosed(networkAd: NetworkAd) {
        logger.debug("User closed the ad before reward", networkAd)
        placementShown?.let {
            listener.onAdPresentationFinished(networkAd, it.toString(), impressionCount, false)
        }
        erasePresentationStatus()
        placementShown = null
    }

    /**
     * A click does not end the presentation; the timer and the placement are left untouched.
     */
    override fun onNetworkAdClicked(networkAd: NetworkAd) {
        logger.debug("User clicked on ad", networkAd)
        placementShown?.let {
            listener.onAdLeaveApplication(networkAd, it.toString(), impressionCount)
        }
    }

    /**
     * Both branches notify the listener, but only the branch with a placement resets the timer;
     * neither branch clears placementShown.
     */
    override fun onNetworkAdError(networkAd: NetworkAd, error: NetworkAdPresentationError) {
        logger.debug("Ad returned some error", networkAd)
        if (placementShown == null) {
            logger.error("Placement Shown is null. Some error occur and it's not possible to notify the listener.")
            listener.onAdPresentationError(networkAd, placementShown.toString(), error)
            logger.error(error.toString())
        }
        else {
            erasePresentationStatus()
            listener.onAdPresentationError(networkAd, placementShown.toString(), error)
        }
    }
    // endregion

    // region Internal methods
    private fun erasePresentationStatus() {
        logger.verbose("Rewarded- erasePresentationStatus")
        adPresentationStartTimer.reset()
    }

    /**
     * Synchronized on this instance together with increaseImpressionCount, so the read and the
     * increment of the count cannot interleave.
     */
    @Synchronized
    private fun setupImpressionCount() {
        currentActivity?.let {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(it)
            impressionCount = sharedPreferences.getInt(impressionCountPreferencesKey, 0)
        }
    }

    @Synchronized
    private fun increaseImpressionCount() {
        currentActivity?.let {
            impressionCount++
            val sharedPreferencesEditor =
                PreferenceManager.getDefaultSharedPreferences(it).edit()
            sharedPreferencesEditor.putInt(impressionCountPreferencesKey, impressionCount)
            // apply writes to disk asynchronously; the in-memory count is already updated for the
            // listener call that follows.
            sharedPreferencesEditor.apply()
        }
    }
    // endregion
}
