/*
 * Checks, three seconds after being asked, whether an ad's full-screen content really appeared,
 * judging only by the class name of the activity held by AdTypeManager at that moment. Each call
 * to isAdShowedFullScreenContent schedules one delayed check. The outcome goes to two places: to
 * the optional viewer listener, as either an opened event or an AD_ERROR presentation error, and
 * to OpenFullScreenContent as a true or false flag. The decision itself rests on keyword matching
 * in validationAdVisible.
 */
package com.lormeren.smartads.common

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdViewerListener

class VerificationOpenAdFullScreenContent(
    val networkModel: NetworkModel,
    val adViewerListener: NetworkAdViewerListener?,
    val networkAd: NetworkAd,
    private val openFullScreenContent: OpenFullScreenContent
) {
    fun isAdShowedFullScreenContent() {
        // After 3 seconds, treat the ad as shown if the current activity belongs to an ad SDK
        runDelayed({
            // The activity is read only when the delay ends, so the check sees whichever activity
            // is in front then; if the manager instance or its activity is null, the !! throws
            // inside the delayed block.
            val nameCurrentView = AdTypeManager.instance?.activity!!.javaClass.name
            val adVisible = validationAdVisible(nameCurrentView)
            if (adVisible) {
                adViewerListener?.onNetworkAdOpened(networkAd)
                openFullScreenContent.onOpenFullScreenContent(isOpenAd = adVisible)
            } else {
                adViewerListener?.onNetworkAdError(
                    networkAd,
                    NetworkAdPresentationError(
                        NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR,
                        "not show view presentation 3s "
                    )
                )
                // In both branches the listener is told before OpenFullScreenContent, so the
                // listener's outcome is delivered before the flag.
                openFullScreenContent.onOpenFullScreenContent(isOpenAd = false)
            }
        }, 3000L)

    }

    /**
     * Substring match on the fully qualified class name, so "com.lormeren.smartads.X" counts because
     * it contains "ads". Only the "facebook" check is case-sensitive.
     */
    private fun validationAdVisible(nameView: String): Boolean {
        // The checks run top to bottom, and the first hit returns true. For example,
        // "com.unity3d.ads.adunit.AdUnitActivity" matches "unity" at once, while
        // "com.example.MainActivity" matches nothing, falls to else and yields false.
        when {
            nameView.lowercase().contains("unity") -> return true
            nameView.lowercase().contains("gms") -> return true
            nameView.lowercase().contains("ads") -> return true
            nameView.lowercase().contains("com.google") -> return true
            nameView.lowercase().contains("mopub") -> return true
            nameView.lowercase().contains("fan") -> return true
            nameView.contains("facebook") -> return true
            nameView.lowercase().contains("applovin") -> return true
            nameView.lowercase().contains("unity") -> return true
            nameView.lowercase().contains("ironsource") -> return true
            nameView.lowercase().contains("chartboost") -> return true
            nameView.lowercase().contains("fyber") -> return true
            nameView.lowercase().contains("verizon") -> return true
            nameView.lowercase().contains("vungle") -> return true
            nameView.lowercase().contains("verizon") -> return true
            nameView.lowercase().contains("adcolony") -> return true
            nameView.lowercase().contains("tapjoy") -> return true
            nameView.lowercase().contains("hybid") -> return true
            else -> return false
        }
    }
}
