/*
 * Receives either an Amazon DTBAdResponse or an AdError from an ad load.
 */
package com.lormeren.smartads.adtype

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdResponse

interface AmazonLoadAd {
	fun onAmazonLoadAd(adResponse: DTBAdResponse)
	fun onCodeError(adError: AdError)
}
