/*
 * Pairs a network with a URL-encoded value, an optional rewarded type and an ad type, and decodes
 * the value whenever it is read.
 */
package com.lormeren.smartads.entity

import java.net.URLDecoder

class NetworkConfigModel(
    var network: NetworkModel,
    value: String,
    var rewardedType: RewardedTypeModel? = null,
    var adType: AdTypeModel = AdTypeModel.UNKNOWN
) {

    /**
     * Stored exactly as given; each read decodes it as UTF-8, so "a+b%21" reads back as "a b!",
     * and a malformed escape makes the getter throw.
     */
    var value: String = value
        get() = URLDecoder.decode(field, "UTF-8")

    override fun toString(): String {
        return "${network} -> ${value} ${rewardedTypeToString(rewardedType)}"
    }

    private fun rewardedTypeToString(rewardedType: RewardedTypeModel?) = rewardedType?.let { "(${it.name})" } ?: ""
}
