/*
 * Interstitial form of the simulated ad. It restarts the expiration countdown whenever a load
 * succeeds. On show(), it either reports failure for an expired ad or asks the SDK to launch the
 * test interstitial activity, subject to presentationSuccessProbability and the presentation flag.
 */
package com.lormeren.gazeustestad.sdk

import android.app.Activity
import com.lormeren.gazeustestad.common.SmartUtils
import com.lormeren.gazeustestad.common.log.SmartAdsLogger

class LormerenTestAdInterstitial(tag: String,
                               loadDelay: Long,
                               expirationTime: Long,
                               dismissCallbackProbability: Int,
                               loadSuccessProbability: Int,
                               loadCallbackShouldBeFired: Boolean,
                               presentationSuccessProbability: Int,
                               presentationCallbackShouldBeFired: Boolean,
                               skipLoad: Int = 0,
                               forceCache: Boolean = false,
                               listener: InterstitialLormerenTestAdListener,
                               logger: SmartAdsLogger? = null)
    : LormerenTestAd(tag,
        loadDelay,
        expirationTime,
        dismissCallbackProbability,
        loadSuccessProbability,
        loadCallbackShouldBeFired,
        presentationSuccessProbability,
        presentationCallbackShouldBeFired,
        skipLoad,
        forceCache, listener, logger) {

    override fun onAdLoaded() {
        isLoaded = true
        isExpired = false

        // Reset and then resume restarts the countdown from the full expiration time on every
        // successful load; when it finishes, the base class marks the ad expired.
        expirationTimer.reset()
        expirationTimer.resume()

        (listener as? InterstitialLormerenTestAdListener)?.onAdLoaded()
    }

    fun show(activity: Activity) {
        // isLoaded is not consulted here; only expiry stops a show attempt.
        if (!isExpired) {
            showAdNotExpired(activity)
        } else {
            executeIfPresentationCallbackShouldBeFired {
                logger.debug("Loaded ad is expired.")
                listener?.onAdFailedToPresent()
            }
        }
    }

    private fun showAdNotExpired(activity: Activity) {
        SmartUtils.checkProbability(presentationSuccessProbability, {
            executeIfPresentationCallbackShouldBeFired {
                LormerenTestAdSDK.showInterstitial(tag, hashCode(), activity)
            }
        }, {
            executeIfPresentationCallbackShouldBeFired {
                listener?.onAdFailedToPresent()
            }
        })
        // Runs after either probability branch, so every show attempt on an unexpired ad resets
        // the expiration timer; only the next onAdLoaded resumes it.
        expirationTimer.reset()
    }

    interface InterstitialLormerenTestAdListener : LormerenTestAdListener {
        fun onAdLoaded()
    }
}
