/*
 * Root immutable record tying country, application, environment and version to the four typed
 * section records.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class ConfigData(
    val country: Country,
    val applicationName: String,
    val configurationVersion: Int,
    val environment: String,
    val standard: Standard,
    val nativeAds: NativeAds,
    val fullscreen: Fullscreen,
    val rewardedVideo: RewardedVideo
)
