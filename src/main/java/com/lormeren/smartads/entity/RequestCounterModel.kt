/*
 * Mutable request cap and cooldown in seconds, both zero by default.
 */
package com.lormeren.smartads.entity

data class RequestCounterModel (
    var maxRequests: Int = 0,
    var cooldownInSec: Int = 0
)
