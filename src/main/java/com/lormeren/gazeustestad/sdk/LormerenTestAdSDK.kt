/*
 * Keeps a process-wide registry of ad listeners keyed by tag and simulates an ad network for them.
 * load() first consults a per-tag skip counter; if callbacks are enabled, it decides success or
 * failure at once and delivers the result after a timer. Show, click and close calls open the test
 * activity or a browser and notify the matching ad. Every callback finds its target through
 * getListener by tag and hash code, so an ad that was unsubscribed or cleared by reset() receives
 * nothing. subscribe, unsubscribe, reset, load and the skip-count helpers are synchronized on the
 * object.
 */
package com.lormeren.gazeustestad.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.lormeren.gazeustestad.common.SmartUtils
import com.lormeren.gazeustestad.common.StateConsciousTimer
import com.lormeren.gazeustestad.common.log.DefaultLogger
import com.lormeren.gazeustestad.common.log.SmartAdsLogger

object LormerenTestAdSDK {

    private var logger: SmartAdsLogger = DefaultLogger(LormerenTestAdSDK::class.java.simpleName, "LormerenTestAdSDK")
    internal val listenersMap = HashMap<String, ArrayList<LormerenTestAdSDKListener>>()
    /**
     * Counts load attempts per tag, shared by all ads with that tag; reset() is the only place it
     * is cleared.
     */
    private val tagSkipMap = HashMap<String, Int>()

    @Synchronized
    fun reset(newLogger: SmartAdsLogger? = null) {
        newLogger?.let {
            this.logger = it
        }

        listenersMap.clear()
        tagSkipMap.clear()
    }

    @Synchronized
    fun subscribe(tag: String, adListener: LormerenTestAdSDKListener) {
        // An existing list gains the listener only if it is absent, so subscribing twice adds
        // nothing; a missing tag gets a new one-element list.
        listenersMap[tag]?.apply {
            if (!this.contains(adListener)) {
                this.add(adListener)
            }
        } ?: listenersMap.put(tag, arrayListOf(adListener))
    }

    @Synchronized
    fun unsubscribe(tag: String, adListener: LormerenTestAdSDKListener) {
        listenersMap[tag]?.apply {
            this.remove(adListener)

            // Dropping an emptied list keeps listenersMap free of tags with no ads.
            if (this.isEmpty()) {
                listenersMap.remove(tag)
            }
        }
    }

    @Synchronized
    fun load(tag: String,
             adHash: Int,
             skip: Int = 0,
             loadDelay: Long,
             loadSuccessProbability: Int,
             callbackEnable: Boolean) {
        executeIfSkipCountSatisfies(tag, adHash, skip) {
            // With callbacks disabled the attempt is still counted, but no result ever reaches the
            // ad.
            if (callbackEnable) {
                loadWithCallbackEnabled(tag, adHash, loadDelay, loadSuccessProbability)
            }
        }
    }

    private fun loadWithCallbackEnabled(tag: String, adHash: Int, loadDelay: Long, loadSuccessProbability: Int) {
        // The outcome is chosen immediately; only its delivery waits for a timer of loadDelay
        // scaled by 1000.
        StateConsciousTimer(loadDelay * 1000)
                .apply {
                    SmartUtils.checkProbability(loadSuccessProbability, {
                        logger.verbose("The load will succeed [requiredProbability = $loadSuccessProbability]" +
                                "[calculatedProbability = $it]")
                        this.listener = loadSuccessTimerListener(tag, adHash)
                        this.resume()
                    }, {
                        logger.verbose("The load will fail [requiredProbability = $loadSuccessProbability]" +
                                "[calculatedProbability = $it]")
                        this.listener = failToLoadTimerListener(tag, adHash)
                        this.resume()
                    })
                }
    }

    private fun loadSuccessTimerListener(tag: String, adHash: Int): StateConsciousTimer.ConsciousTimerListener =
            object : StateConsciousTimer.ConsciousTimerListener {
                override fun onTimerFinished() {
                    getListener(tag, adHash)?.onAdLoaded()
                }
            }

    private fun failToLoadTimerListener(tag: String, adHash: Int): StateConsciousTimer.ConsciousTimerListener =
            object : StateConsciousTimer.ConsciousTimerListener {
                override fun onTimerFinished() {
                    getListener(tag, adHash)?.onAdFailedToLoad(500)
                }
            }

    @Synchronized
    private fun incrementSkipCount(tag: String) {
        logger.verbose("Incrementing skipCount for $tag")
        if (tagSkipMap.containsKey(tag)) {
            tagSkipMap[tag] = tagSkipMap[tag]!! + 1
        } else {
            tagSkipMap[tag] = 1
        }
    }

    @Synchronized
    private fun executeIfSkipCountSatisfies(tag: String, adHash: Int, skipTimes: Int, block: () -> Unit) {
        // Example with skipTimes 2: the first load sees 0 and fails; the second sees 1, triggers
        // onLastSkip and fails; the third sees 2, runs the block, and the count becomes 3. With
        // skipTimes 0 the block always runs.
        val skipCount = tagSkipMap[tag] ?: 0
        if (skipTimes != 0 && skipCount < skipTimes) { // the skipCount must be satisfied
            onAdFailedToLoadBySkipCount(tag, adHash, skipTimes, skipCount)
        } else {
            logger.verbose("The skipCount ($skipTimes) was satisfied (${tagSkipMap[tag]}). [tag = $tag]")
            block()
            incrementSkipCount(tag)
        }
    }

    private fun onAdFailedToLoadBySkipCount(tag: String, adHash: Int, skipTimes: Int, currentSkips: Int) {
        logger.verbose("The skipCount ($currentSkips) is smaller than required ($skipTimes). [tag = $tag]")
        if (currentSkips == skipTimes - 1) { // last time
            getListener(tag, adHash)?.onLastSkip()
        }
        // The count rises on failures too, which is what lets later attempts reach skipTimes.
        incrementSkipCount(tag)
        getListener(tag, adHash)?.onAdFailedToLoad(500)
    }

    fun showInterstitial(tag: String, adHash: Int, activity: Activity) {
        logger.verbose("Showing interstitial [tag = $tag]")

        Intent(activity, LormerenTestInterstitialActivity::class.java).also { intent ->
            intent.putExtras(Bundle().apply {
                putString(LormerenTestInterstitialActivity.TAG_ID, tag)
                putString(LormerenTestInterstitialActivity.AD_TEXT, RandomThings.getText())
                putInt(LormerenTestInterstitialActivity.AD_ID, adHash)
            })
            activity.startActivity(intent)
        }
        // onAdOpened is reported right after startActivity returns, with no wait for the activity
        // itself.
        getListener(tag, adHash)?.onAdOpened()

    }

    fun openAdLink(tag: String, adHash: Int, activity: Activity) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-ads.example"))
        activity.startActivity(browserIntent)

        getListener(tag, adHash)?.onAdClicked()
    }

    fun notifyAdClosed(tag: String, adHash: Int) {
        // The ad applies its own dismiss probability before telling its listener.
        getListener(tag, adHash)?.onAdClosed()
    }

    // Ads are identified by the hash code they were subscribed with
    internal fun getListener(tag: String, adHash: Int): LormerenTestAdSDKListener? {
        listenersMap[tag]?.apply {
            // find returns the first match, so if two ads under one tag share a hash code, only
            // the earlier subscriber is notified.
            return this.find { it.hashCode() == adHash }
        }
        return null
    }

    interface LormerenTestAdSDKListener {
        fun onAdLoaded()
        fun onAdFailedToLoad(errorCode: Int)
        fun onAdClicked()
        fun onAdOpened()
        fun onAdClosed()
        fun onLastSkip()
    }
}
