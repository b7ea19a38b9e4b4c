/*
 * Reports a paid AppLovin MAX ad impression to Firebase Analytics as an "ad_impression" event, but
 * only when the caller's flag is true and an ad is present. Every call logs the flag and ad type
 * at verbose level, whether or not the event is sent.
 */
package com.lormeren.smartads.analytics

import com.applovin.mediation.MaxAd
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

object TrackAdRevenue {

    val logger: SmartAdsLogger = DefaultLogger(TrackAdRevenue::class.simpleName)

    fun sendTrackerRevenue(ad: MaxAd?, typeAd: String, isFirebaseAdImpression: Boolean) {
        logger.verbose("Flag value Firebase Ad Impression AeConfig is - $isFirebaseAdImpression - $typeAd")
        if (isFirebaseAdImpression && ad != null) {
            logger.verbose("Initial Ad Revenue Paid - $typeAd")

            Firebase.analytics.logEvent("ad_impression") {
                param("ad_platform", "appLovin")
                param("ad_unit_name", ad.adUnitId)
                param("ad_format", ad.format.displayName)
                param("ad_source", ad.networkName)
                // Revenue is passed through as the ad reports it, while the currency is always
                // sent as USD rather than read from the ad.
                param("value", ad.revenue)
                param("currency", "USD")
            }

            logger.verbose("Finish Ad Revenue Paid - $typeAd ")
        }
    }
}
