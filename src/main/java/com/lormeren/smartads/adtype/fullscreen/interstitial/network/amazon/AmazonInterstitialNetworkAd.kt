/*
 * Builds an Amazon interstitial bid request for the stored slot id and passes the outcome to the
 * stored AmazonLoadAd. Call init before loadAdInterstitialAmazon, because the load reads the slot
 * id and callback it sets. Each load sends one request: on success the callback receives the
 * DTBAdResponse, and on failure it receives the AdError after a readable description is logged.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial.network.amazon

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.adtype.AmazonLoadAd
import com.lormeren.smartads.adtype.ErrorDescriptionFromDTBA

/**
 * Requests Amazon interstitial bids and forwards the results to an [AmazonLoadAd].
 */
class AmazonInterstitialNetworkAd() {

    private val logger = Logger.getLogger("SmartAds", javaClass.simpleName)
    private var adLoaderAmazon: DTBAdRequest? = null
    private var amazonLeaderSlotId: String? = ""

    private var amazonLoadAd: AmazonLoadAd? = null

    /**
     * Stores the slot id and callback that every later load uses, and calling it again replaces
     * both.
     */
    fun init(amazonLeaderSlotId: String? = "", amazonLoadAd: AmazonLoadAd?) {
        this.amazonLeaderSlotId = amazonLeaderSlotId
        this.amazonLoadAd = amazonLoadAd
        logger.debug("Init [AMAZON_LEADER_SLOT_ID: $amazonLeaderSlotId]")
    }

    /*******
     * Interstitial
     */

    fun loadAdInterstitialAmazon() {
        val slotUUID = DTBAdSize.DTBInterstitialAdSize(amazonLeaderSlotId)
        // A new request is built on each call, so no earlier request object is reused.
        val adLoaderAmazon = DTBAdRequest()
        adLoaderAmazon.setSizes(slotUUID)

        logger.debug("[INT] [AMZN] requestAmazonAd [amazonSlotId:$amazonLeaderSlotId]")
        adLoaderAmazon.loadAd(object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                logger.debug("[INT] [AMZN] onSuccess: [bidId:${dtbAdResponse.bidId}]");
                // Safe call: nothing is forwarded if init gave no callback.
                amazonLoadAd?.onAmazonLoadAd(dtbAdResponse)
            }

            override fun onFailure(adError: AdError) {
                logger.debug("[INT] [AMZN] onFailure:dtbAdErrorInfo: [error:${ErrorDescriptionFromDTBA.errorDescriptionFromDTBAdError(adError)}]");
                amazonLoadAd?.onCodeError(adError)
            }
        });
    }
}
