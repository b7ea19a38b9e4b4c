/*
 * A test banner ad that hands every simulation setting to LormerenTestAd. When the base class
 * reports a successful load, onAdLoaded marks the ad loaded and restarts its expiration timer. If
 * the listener is a StandardLormerenTestAdListener, it then receives a freshly built text view.
 * Tapping that view asks LormerenTestAdSDK to open the ad link, using this ad's tag and hashCode
 * as the ad id.
 */
package com.lormeren.gazeustestad.sdk

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lormeren.gazeustestad.common.log.SmartAdsLogger

class LormerenTestAdStandard(val context: Activity,
                           tag: String,
                           loadDelay: Long,
                           expirationTime: Long,
                           dismissCallbackProbability: Int,
                           loadSuccessProbability: Int,
                           loadCallbackShouldBeFired: Boolean,
                           presentationSuccessProbability: Int,
                           presentationCallbackShouldBeFired: Boolean,
                           skipLoad: Int = 0,
                           forceCache: Boolean = false,
                           listener: StandardLormerenTestAdListener,
                           logger: SmartAdsLogger? = null)
    : LormerenTestAd(tag, loadDelay, expirationTime, dismissCallbackProbability, loadSuccessProbability,
        loadCallbackShouldBeFired, presentationSuccessProbability, presentationCallbackShouldBeFired,
        skipLoad, forceCache, listener, logger) {

    /**
     * Listeners of this subtype receive the banner view; plain LormerenTestAdListener instances get
     * no view on load.
     */
    interface StandardLormerenTestAdListener : LormerenTestAdListener {
        fun onAdLoaded(banner: View)
    }

    /**
     * Each load builds a new view with new random text and colour, so repeated loads never reuse a
     * view.
     */
    override fun onAdLoaded() {
        isLoaded = true
        // The timer is reset before it is resumed, so expiry is measured from this load.
        expirationTimer.reset()
        expirationTimer.resume()
        (listener as? StandardLormerenTestAdListener)?.onAdLoaded(createTextAdView())
    }

    /**
     * Minimum size is 650 by 140 pixels, with centred text; RandomThings supplies both the phrase
     * and the background colour.
     */
    private fun createTextAdView(): TextView {
        return TextView(context).apply {
            minimumWidth = 650
            minimumHeight = 140
            gravity = Gravity.CENTER
            text = RandomThings.getText()
            setBackgroundColor(RandomThings.getColor())
            setOnClickListener {
                // Inside apply, bare tag, hashCode and context would resolve to the TextView's own
                // members, so the outer ad is named explicitly.
                LormerenTestAdSDK.openAdLink(this@LormerenTestAdStandard.tag, this@LormerenTestAdStandard.hashCode(),
                    this@LormerenTestAdStandard.context)
            }
        }
    }

}
