/*
 * Contract for judging a loaded network ad, plus a readable description.
 */
package com.lormeren.smartads.adloader.policy

import com.lormeren.smartads.networkAd.NetworkAd

interface SatisfactionPolicy {
    fun description(): String?

    fun isMet(networkAd: NetworkAd): Boolean
}
