/*
 * Contract for fetching ads of one adType across its networkAds and reporting to adLoaderListener.
 * It also exposes pause, resume, reset and destroy controls.
 */
package com.lormeren.smartads.adloader

import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.networkAd.NetworkAd

interface AdLoader {
    fun fetch()
    fun pause()
    fun resume()
    fun destroy()
    fun reset()

    val adType: AdTypeModel
    var networkAds: List<NetworkAd>
    var adLoaderListener: AdLoaderListener?
    var loaderLogIdentifier: String
}
