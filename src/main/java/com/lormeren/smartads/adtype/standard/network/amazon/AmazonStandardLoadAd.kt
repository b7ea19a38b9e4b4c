/*
 * Requests one Amazon banner bid for a publisher slot and passes the result to an AmazonLoadAd
 * callback. The banner width and height come from the AppLovin MAX banner format. init must run
 * first to store the slot id and the callback. loadAdStandardAmazon then builds a DTBAdRequest for
 * that size and slot and starts the load. Its callback updates isLoadAmazon before it forwards
 * either the response or the error.
 */
package com.lormeren.smartads.adtype.standard.network.amazon

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAdFormat
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.adtype.AmazonLoadAd
import com.lormeren.smartads.adtype.ErrorDescriptionFromDTBA

class AmazonStandardLoadAd {

    private var amazonLeaderSlotId: String? = ""
    private var adLoaderAmazon: DTBAdRequest? = null
    private var amazonLoadAd: AmazonLoadAd? = null
    /**
     * Stays false while a request is pending and after a failure. Only onSuccess sets it to true.
     */
    var isLoadAmazon :Boolean? = false
    private val logger = Logger.getLogger("SmartAds", javaClass.simpleName)
    fun init(amazonLeaderSlotId: String? = "", amazonLoadAd: AmazonLoadAd?) {
        this.amazonLeaderSlotId = amazonLeaderSlotId
        this.amazonLoadAd = amazonLoadAd

        logger.debug(
            "Init " +
                    " [AMAZON_LEADER_SLOT_ID: $amazonLeaderSlotId]"
        )
    }

    fun loadAdStandardAmazon(){
        val adSize = MaxAdFormat.BANNER.getSize()
        val slotUUID = amazonLeaderSlotId
        val size = DTBAdSize(adSize.width, adSize.height, slotUUID)
        // Each call replaces the stored request object, so only the latest request is kept.
        adLoaderAmazon = DTBAdRequest().apply { setSizes(size) }

        logger.debug("[STD][AMZN] requestAmazonAd [amazonSlotId:$slotUUID] [adSize:MaxAdFormat.BANNER]")
        adLoaderAmazon?.loadAd(object : DTBAdCallback {
            override fun onFailure(dtbAdErrorInfo: AdError) {
                isLoadAmazon = false
                logger.debug(
                    "[STD][AMZN] onFailure:dtbAdErrorInfo: " +
                            "[error:${ErrorDescriptionFromDTBA.errorDescriptionFromDTBAdError(dtbAdErrorInfo)}]"
                )
                // The flag has already been reset by this point, so the receiver sees the failed
                // state.
                amazonLoadAd?.onCodeError(dtbAdErrorInfo)
            }

            override fun onSuccess(adResponse: DTBAdResponse) {
                isLoadAmazon = true
                logger.debug("[STD][AMZN] onSuccess: [bidId:${adResponse.bidId}]")
                amazonLoadAd?.onAmazonLoadAd(adResponse)
            }
        })
    }


}
