/*
 * Builds Google ad requests that carry a non-personalized-ads flag whenever the privacy manager
 * reports no monetization consent for the matching network. The AdMob path hands back a builder so
 * callers can add more before building, while the Ad Manager path builds at once; both attach the
 * same "npa" extras under the AdMob adapter class.
 */
package com.lormeren.smartads.networkAd.manager.googleAd

import android.os.Bundle
import com.lormeren.appengine.privacymanager.PrivacyManager
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType
import com.lormeren.smartads.common.consent
import com.lormeren.smartads.entity.NetworkModel
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.admanager.AdManagerAdRequest

internal object GoogleAdsNetworkAdUtils {
    /**
     * Create an AdRequest by using a Google Ads NetworkAd
     */
    fun createGoogleAdsAdRequest(): AdRequest {
        return createGoogleAdsAdRequestBuilder().build()
    }

    /**
     * Create an AdRequest.Builder by using a Google Ads NetworkAd
     */
    fun createGoogleAdsAdRequestBuilder(): AdRequest.Builder {
        val builder = AdRequest.Builder()

        // Consent is looked up under the AdMob privacy name here, whereas createPublisherAdRequest
        // checks the Ad Manager name, so the two requests can differ in personalization.
        if (!PrivacyManager.getPermission(ProviderType.MONETIZATION, NetworkModel.ADMOB.privacyName).consent()) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder
    }

    fun createPublisherAdRequest(): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()

        if (!PrivacyManager.getPermission(ProviderType.MONETIZATION, NetworkModel.AD_MANAGER.privacyName).consent()) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }
}
