/*
 * Signals that a network does not support an ad type, naming the network and the ad type's
 * logValue.
 */
package com.lormeren.smartads.common.exception

import com.lormeren.smartads.entity.AdTypeModel

class UnsupportedAdNetworkException(network: String, adType: AdTypeModel) : Exception("The network $network has no support for ${adType.logValue}.")
