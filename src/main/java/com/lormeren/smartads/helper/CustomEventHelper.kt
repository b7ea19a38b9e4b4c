/*
 * Builds the parameter maps attached to ad analytics events: impressions, clicks, timeouts, missed
 * impressions, rewarded impressions and native impressions. Each public builder creates a
 * ParamMapBuilder, which seeds the format, device type, config version and library version. It
 * then chains setters that write into the builder's shared info HashMap and returns that map.
 * Every setter changes the map in place and returns the same builder, so a later write to the same
 * key replaces an earlier one. Values read from an AdLoaderMetricsBuffer become zeros, empty
 * strings or missing keys when the buffer or its fields are null.
 */
package com.lormeren.smartads.helper

import android.graphics.RectF

import com.lormeren.appengine.privacymanager.PrivacyManager
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType
import com.lormeren.smartads.adloader.interceptor.impl.AdLoaderMetricsBuffer
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.common.toInt
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.StandardNetworkAd

import java.util.Date
import java.util.Locale

object CustomEventHelper {

    /**
     * Impression map with cache flag, time to show, loader counters, ad identity, size, privacy
     * and revenue. String templating turns a null revenueUsd into the text "null", not "0".
     */
    fun buildImpressionParamMap(
        adType: AdTypeModel,
        placement: String,
        ad: NetworkAd,
        adLoaderMetrics: AdLoaderMetricsBuffer?,
        revenueUsd: String? = "0"
    ): Map<String, Any?> {

        return ParamMapBuilder(adType.eventValue)
            .placement(placement)
            .adCacheInfo(adLoaderMetrics)
            .timeToShowParam(adLoaderMetrics)
            .adLoaderMetrics(adLoaderMetrics)
            .adInfo(ad)
            .adSize(ad)
            .privacy(ad)
            .adRevenueUsd("$revenueUsd")
            .info
    }

    /**
     * Click map: identity, placement and size only, with no loader metrics, privacy or revenue
     * keys.
     */
    fun buildClickParamMap(adType: AdTypeModel, placement: String, ad: NetworkAd): Map<String, Any?> {
        return ParamMapBuilder(adType.eventValue)
            .placement(placement)
            .adInfo(ad)
            .adSize(ad)
            .info
    }

    /**
     * Timeout map without a placement; timeoutLimit is stored unchanged under timeout_param.
     */
    fun buildTimeoutParamMap(
        ad: NetworkAd,
        adType: AdTypeModel,
        connectionStatus: ConnectionHelper.ConnectionStatus,
        timeoutLimit: Int
    ): Map<String, Any?> {
        return ParamMapBuilder(adType.eventValue)
            .adInfo(ad)
            .connectionStatus(connectionStatus)
            .timeoutParam(timeoutLimit)
            .info
    }

    /**
     * Miss map; ad is optional because a miss can happen before any network ad is chosen.
     */
    fun buildImpressionMissParamMap(
        ad: NetworkAd? = null,
        adType: AdTypeModel,
        placement: String,
        connectionStatus: ConnectionHelper.ConnectionStatus,
        adLoaderMetricsBuffer: AdLoaderMetricsBuffer?,
        reason: String? = null
    ): Map<String, Any?> {

        val paramMapBuilder = ParamMapBuilder(adType.eventValue)
            .placement(placement)
            .connectionStatus(connectionStatus)
            .adLoaderMetrics(adLoaderMetricsBuffer)
            .missInfo(reason, adLoaderMetricsBuffer)

        // Without an ad, the ad_network, ad_unit and ad_waterfall_level keys are absent, not null.
        if (ad != null) {
            paramMapBuilder.adInfo(ad)
        }

        return paramMapBuilder.info
    }

    fun buildRewardedParamNotRevenueUsdMap(
        placement: String,
        ad: NetworkAd,
        clickSource: String?,
        impressionCount: Int
    ): Map<String, Any?> {
        // The format string comes from the ad's rewardedType rather than an AdTypeModel, so
        // unmatched types report "unknown".
        return ParamMapBuilder(
            adTypeFormat = getRewardedAdFormatStr(ad.rewardedType)
        ).placement(placement)
            .adInfo(ad)
            .clickSource(clickSource)
            .impressionCount(impressionCount)
            .info
    }

    /**
     * Same keys as the no-revenue variant plus ad_revenue_usd; a null revenueUsd is written as the
     * text "null".
     */
    fun buildRewardedParamMap(
        placement: String,
        ad: NetworkAd,
        clickSource: String?,
        impressionCount: Int,
        revenueUsd: String? = "0"
        ): Map<String, Any?> {
            return ParamMapBuilder(
                adTypeFormat = getRewardedAdFormatStr(ad.rewardedType)
            ).placement(placement)
                .adInfo(ad)
                .clickSource(clickSource)
                .adRevenueUsd("$revenueUsd")
                .impressionCount(impressionCount)
                .info
    }

    /**
     * impressionId is stored under ad_impression_count; no revenue or connection status keys are
     * written.
     */
    fun buildRewardedImpressionParamMap(
        adPlacement: String,
        ad: NetworkAd,
        showClickSource: String?,
        impressionId: Int,
        adLoaderMetricsBuffer: AdLoaderMetricsBuffer
    ): Map<String, Any?> {

        return ParamMapBuilder(getRewardedAdFormatStr(ad.rewardedType))
            .placement(adPlacement)
            .adLoaderMetrics(adLoaderMetricsBuffer)
            .adInfo(ad)
            .timeToShowParam(adLoaderMetricsBuffer)
            .adCacheInfo(adLoaderMetricsBuffer)
            .clickSource(showClickSource)
            .privacy(ad)
            .impressionCount(impressionId)
            .info
    }

    /**
     * Native impression with connection status but no impression count or revenue; the caller
     * supplies the format string directly.
     */
    fun buildNativeImpressionParamMap(
        adTypeFormat: String,
        placement: String,
        ad: NetworkAd,
        clickSource: String?,
        connectionStatus: ConnectionHelper.ConnectionStatus,
        adLoaderMetrics: AdLoaderMetricsBuffer
    ): Map<String, Any?> {

        return ParamMapBuilder(adTypeFormat)
            .placement(placement)
            .adLoaderMetrics(adLoaderMetrics)
            .adInfo(ad)
            .timeToShowParam(adLoaderMetrics)
            .adCacheInfo(adLoaderMetrics)
            .clickSource(clickSource)
            .connectionStatus(connectionStatus)
            .privacy(ad)
            .info

    }

    /**
     * Native impression with impression count and revenue but no connection status.
     */
    fun buildNativeAdImpressionParamMap(
        adTypeFormat: String,
        placement: String,
        ad: NetworkAd,
        clickSource: String?,
        impressionCount: Int,
        adLoaderMetrics: AdLoaderMetricsBuffer,
        revenueUsd: String? = "0"
    ): Map<String, Any?> {

        return ParamMapBuilder(adTypeFormat)
            .placement(placement)
            .adLoaderMetrics(adLoaderMetrics)
            .adInfo(ad)
            .timeToShowParam(adLoaderMetrics)
            .adCacheInfo(adLoaderMetrics)
            .clickSource(clickSource)
            .privacy(ad)
            .impressionCount(impressionCount)
            .adRevenueUsd("$revenueUsd")
            .info
    }

    /**
     * Float width and height are truncated by toInt, e.g. 320.7 x 50.0 gives "{320,50}"; any
     * exception yields "{-1,-1}".
     */
    private fun getFormattedSize(size: RectF): String {
        return try {
            "{" + size.width().toInt() + "," + size.height().toInt() + "}"
        } catch (e: Exception) {
            "{-1,-1}"
        }
    }

    /**
     * A null or unlisted rewarded type maps to "unknown".
     */
    private fun getRewardedAdFormatStr(rewardedType: RewardedTypeModel?) : String {
        return when (rewardedType) {
            RewardedTypeModel.REWARDED_VIDEO -> "rewarded_video"
            RewardedTypeModel.REWARDED_INTERSTITIAL -> "rewarded_interstitial"
            RewardedTypeModel.INTERSTITIAL_ADAPTED_FOR_REWARDED -> "interstitial_adapted_for_rewarded"
            else -> "unknown"
        }
    }

    /**
     * Default arguments are evaluated on each construction: device type from the current activity,
     * and config version 0 when the manager instance or its attributes are null.
     */
    class ParamMapBuilder(
        adTypeFormat: String,
        deviceType: String = ScreenMetrics.deviceType(AdTypeManager.instance?.activity),
        configVersion: Int = AdTypeManager.instance?.globalAttributesModel?.configVersion ?: 0
    ) {

        /**
         * The result map itself, returned by reference; callers get the live map, not a copy.
         */
        val info = hashMapOf<String, Any?>()

        init {
            info["ad_format"] = adTypeFormat
            info["device_type"] = deviceType
            info["smartads_config_version"] = configVersion
            info["smartads_version"] = getVersion()
        }

        /**
         * The requested network and tag replace the defined ones whenever they differ, e.g.
         * defined X with requested Y reports Y and the requested tag.
         */
        fun adInfo(ad: NetworkAd): ParamMapBuilder {
            info["ad_network"] = ad.definedNetwork
            info["ad_unit"] = ad.definedTag
            if (ad.definedNetwork != ad.requestedNetwork) {
                info["ad_network"] = ad.requestedNetwork
                info["ad_unit"] = ad.requestedTag
            }
            waterfallLevelParam("ad_waterfall_level", ad.level)
            return this
        }

        fun adSize(ad: NetworkAd) : ParamMapBuilder {
            // Size is only added for the standard format; that format requires the ad to be a
            // StandardNetworkAd, or the cast throws ClassCastException.
            if (info["ad_format"] == AdTypeModel.STANDARD.eventValue) {
                info["ad_size"] = getFormattedSize((ad as StandardNetworkAd).size)
            }
            return this
        }

        fun privacy(ad: NetworkAd): ParamMapBuilder {
            // Lower-cased regulation type, or "not_required" when there is no config or no
            // regulation type.
            info["privacy_regulation"] = PrivacyManager.currentConfig?.regulationType?.toLowerCase(Locale.getDefault()) ?: "not_required"
            // Permission is looked up for the monetization provider by the privacy name of the
            // defined network, even when adInfo reported the requested network.
            info["privacy_sdk_mode"] = PrivacyManager.getPermission(
                ProviderType.MONETIZATION,
                NetworkModel.withName(ad.definedNetwork.jsonName).privacyName
            ).toString().toLowerCase(Locale.getDefault())
            return this
        }

        fun missInfo(
            reasonToMiss: String? = null,
            adLoaderMetrics: AdLoaderMetricsBuffer?
        ): ParamMapBuilder {
            // An explicit reason is used as given; otherwise it is derived from the loop count.
            info["reason_to_miss"] = buildReasonToMiss(reasonToMiss, adLoaderMetrics?.loopCount)

            // Seconds since the loader started, or an empty string when there is no buffer or
            // start time, so the value may be a Long or a String.
            adLoaderMetrics?.loaderStartTime?.let {
                info["time_to_miss"] = timeDiff(it)
            } ?: run {
                info["time_to_miss"] = ""
            }

            // The iscached key is only added when an explicit reason was passed.
            if (reasonToMiss != null) {
                adCacheInfo(adLoaderMetrics)
            }

            // A null buffer or level writes nothing; a level of -1 is also skipped.
            waterfallLoadingLevel(adLoaderMetrics?.requestAdLevel)
            return this
        }

        fun placement(placement: String): ParamMapBuilder {
            info["ad_placement"] = placement
            return this
        }

        fun clickSource(clickSource: String?): ParamMapBuilder {
            info["ad_click_source"] = clickSource
            return this
        }

        fun impressionCount(impressionCount: Int): ParamMapBuilder {
            info["ad_impression_count"] = impressionCount
            return this
        }

        fun connectionStatus(connectionStatus: ConnectionHelper.ConnectionStatus): ParamMapBuilder {
            info["connection_status"] = connectionStatus.logValue
            return this
        }

        fun adLoaderMetrics(adLoaderMetrics: AdLoaderMetricsBuffer?): ParamMapBuilder {
            // A null buffer writes 0 for every counter key here and in firstMatchParams.
            info["loop_count"] = adLoaderMetrics?.loopCount ?: 0
            info["waterfall_size"] = adLoaderMetrics?.loaderSize ?: 0

            // -1 means no match was recorded, so the key is omitted; with a null buffer it is
            // written as 0.
            if (adLoaderMetrics == null || adLoaderMetrics.requestCountLastMatch != -1) {
                info["request_count_last_match"] = adLoaderMetrics?.requestCountLastMatch ?: 0
            }

            info["request_count"] = adLoaderMetrics?.requestCount ?: 0

            // Finishes by adding the first-match keys under the same -1 rule.
            return firstMatchParams(adLoaderMetrics)
        }

        private fun firstMatchParams(adLoaderMetrics: AdLoaderMetricsBuffer?): ParamMapBuilder {

            if (adLoaderMetrics == null || adLoaderMetrics.loopCountFirstMatch != -1) {
                info["loop_count_first_match"] = adLoaderMetrics?.loopCountFirstMatch ?: 0
            }

            if (adLoaderMetrics == null || adLoaderMetrics.requestCountFirstMatch != -1) {
                info["request_count_first_match"] = adLoaderMetrics?.requestCountFirstMatch ?: 0
            }

            // The unit and network of the first match are only written when the buffer holds them.
            adLoaderMetrics?.adUnitFirstMatch?.let {
                info["ad_unit_first_match"] = it
            }

            adLoaderMetrics?.adNetworkFirstMatch?.let {
                info["ad_network_first_match"] = it
            }

            return this
        }

        /**
         * Returns null for a null level; callers ignore the returned builder.
         */
        private fun waterfallLoadingLevel(waterfallLevel: Int? = 0): ParamMapBuilder? {
            return waterfallLevel?.let {
                waterfallLevelParam("ad_waterfall_loading_level", it)
            }
        }

        // Levels are reported 1-based; -1 means the level is unset and is skipped
        private fun waterfallLevelParam(
            paramName: String,
            waterfallLevel: Int
        ): ParamMapBuilder {
            if (waterfallLevel != -1) {
                info[paramName] = waterfallLevel + 1
            }

            return this
        }

        fun timeoutParam(timeoutParam: Int): ParamMapBuilder {
            info["timeout_param"] = timeoutParam
            return this
        }

        fun adCacheInfo(adLoaderMetrics: AdLoaderMetricsBuffer?): ParamMapBuilder {
            // 0 when the buffer or its cached flag is null; otherwise the flag converted by toInt.
            info["iscached"] = adLoaderMetrics?.adIsCached?.toInt() ?: 0
            return this
        }

        fun timeToShowParam(adLoaderMetrics: AdLoaderMetricsBuffer?): ParamMapBuilder {
            // Whole seconds since the loader start, or an empty string when unknown.
            adLoaderMetrics?.loaderStartTime?.let {
                info["time_to_show"] = timeDiff(it)
            } ?: run {
                info["time_to_show"] = ""
            }
            return this
        }

        private fun timeDiff(initialTime: Date): Long {
            // Integer division truncates, e.g. 2999 ms gives 2 seconds.
            return (Date().time - initialTime.time) / 1000
        }

        private fun buildReasonToMiss(reasonToMiss: String? = null, loopCount: Int? = 0): String {
            // With no reason, a null or non-zero loop count gives the full-waterfall reason, e.g.
            // loopCount 2; only loopCount 0 gives the partial one.
            return reasonToMiss ?: if (loopCount == null || loopCount != 0) {
                "no_fill_full_waterfall"
            } else {
                "no_fill_partial_waterfall"
            }
        }

        // The revenue is passed as text; callers use "0" when no revenueUsd value was given
        fun adRevenueUsd(value: String): ParamMapBuilder {
            // Stored as text, not a number.
            info["ad_revenue_usd"] = value
            return this
        }

    }

    /**
     * Called from the builder's init for every map, so its result is the smartads_version of every
     * event.
     */
    fun getVersion(): String {
        // Drops everything after the first '-' and splits the rest on '.'.
        val str = "7.2.3-RC08".split("-")[0].split(".")

        // Each of major, minor and patch is padded to three digits, e.g. 7.2.3 -> 7002003
        val formatted =
            if (str.size == 3) str[0].padStart(3, '0') + str[1].padStart(3, '0') + str[2].padStart(
                3,
                '0'
            ) else
                return "7.2.3-RC08"

        // toInt removes the leading zeros left by padding the major part, e.g. "007002003" becomes
        // 7002003; a non-numeric part would throw NumberFormatException.
        return "${formatted.toInt()}"
    }
}
