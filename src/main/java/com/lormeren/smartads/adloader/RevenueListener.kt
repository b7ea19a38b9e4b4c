/*
 * Callback that receives ad revenue in US dollars, which may be null.
 */
package com.lormeren.smartads.adloader

interface RevenueListener {
    fun requestRevenueUsd(adRevenueUsd: Double?)
}
