/*
 * Converts a parsed ConfigData into an AdModel by running each of the four ad sections (standard,
 * fullscreen, rewarded video and native) through the same mapping steps. For each section, global
 * tags are filtered down to AppLovin network configs. Request-counter limits are read from each
 * tag's query string into a per-network map, while the tag values kept in globalTagList have that
 * counter part cut off. Active placements become definitions keyed by name, attributes are typed
 * by their validator type, and the fullscreen and native sections also get satisfaction policies
 * built from their waterfall attributes. The object holds no state beyond its logger, so calls do
 * not depend on each other or on their order.
 */
package com.lormeren.smartads.entity

import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.adloader.policy.BestAdPolicy
import com.lormeren.smartads.adloader.policy.NetworkProviderPolicy
import com.lormeren.smartads.adloader.policy.SatisfactionPolicy
import com.lormeren.smartads.adloader.policy.SatisfactoryLevelPolicy
import com.lormeren.smartads.configrepository.jsonModel.Attribute
import com.lormeren.smartads.configrepository.jsonModel.ConfigData
import com.lormeren.smartads.configrepository.jsonModel.Fullscreen
import com.lormeren.smartads.configrepository.jsonModel.GlobalTag
import com.lormeren.smartads.configrepository.jsonModel.NativeAds
import com.lormeren.smartads.configrepository.jsonModel.Placement
import com.lormeren.smartads.configrepository.jsonModel.RewardedVideo
import com.lormeren.smartads.configrepository.jsonModel.Standard
import com.lormeren.smartads.configrepository.jsonModel.ValidatorType
import com.lormeren.smartads.entity.AttributeModel.KnownAttributes
import com.lormeren.smartads.helper.URLHelper

internal object AdModelMapper {
    private val logger = Logger.getLogger("SmartAds", AdModelMapper::class.java.simpleName)

    /**
     * The sections are mapped independently; intranetEnvironmentIsQA is true only when the
     * environment string equals "QA" exactly, since the comparison is case-sensitive.
     */
    fun fromConfigDataToAdModel(configData: ConfigData): AdModel {
        val standardModel = fromStandardToAdModelProperties(configData.standard)
        val fullscreenModel = fromFullscreenToAdModelProperties(configData.fullscreen)
        val rewardedVideoModel = fromRewardedVideoToAdModelProperties(configData.rewardedVideo)
        val nativeAdModel = fromNativeAdToAdModelProperties(configData.nativeAds)
        return AdModel(
            configVersion = configData.configurationVersion,
            intranetEnvironmentIsQA = configData.environment == "QA",
            standardProperties = standardModel,
            interstitialProperties = fullscreenModel,
            rewardedProperties = rewardedVideoModel,
            nativeAdProperties = nativeAdModel
        )
    }

    private fun fromStandardToAdModelProperties(standard: Standard): StandardPropertiesModel {
        // A null globalTagList becomes an empty list, so removeExtraConfig and
        // buildNetworkRequestCounterConfigMap both receive a non-null list.
        val standardHeaderGlobal = standard.globalTagList?.let { fromGlobalTagToNetworkConfigDataList(it) }
                ?: ArrayList<NetworkConfigModel>()
        val standardDefinitions = fromPlacementsToDefinitionsMap(standard.placements)

        // The waterfall model is built only when the waterfall has a name; otherwise
        // waterfallModel is null and the waterfall attributes are not converted.
        val standardWaterfall = standard.waterfall.name?.let {
            WaterfallModel(it, toAttributeModelList(standard.waterfall.attributes))
        }

        // globalTagList and networkRequestCounterConfigs both come from the same unstripped list,
        // and the counter map must read the original values because removeExtraConfig cuts
        // everything from "&maxRequests" on out of the copies.
        return StandardPropertiesModel(
            adType = AdTypeModel.STANDARD,
            globalTagList = removeExtraConfig(standardHeaderGlobal),
            placementsDefinitionsMap = standardDefinitions,
            networkRequestCounterConfigs = buildNetworkRequestCounterConfigMap(standardHeaderGlobal),
            attributes = toAttributeModelList(standard.attributes),
            waterfallModel = standardWaterfall
        )
    }

    private fun fromFullscreenToAdModelProperties(fullscreen: Fullscreen): InterstitialPropertiesModel {
        val fullscreenHeaderGlobal = fullscreen.globalTagList?.let { fromGlobalTagToNetworkConfigDataList(it) }
                ?: ArrayList<NetworkConfigModel>()
        val fullscreenDefinitions = fromPlacementsToDefinitionsMap(fullscreen.placements)

        val fullscreenWaterfall = fullscreen.waterfall.name?.let {
            WaterfallModel(it, toAttributeModelList(fullscreen.waterfall.attributes))
        }

        // Both lookups fall back to the KnownAttributes default when the attribute is absent, has
        // another validator type or fails to parse.
        val mandatoryAdNetwork = getStringAttribute(fullscreen.waterfall.attributes, AttributeModel.KnownAttributes.MUST_SHOW_ADNETWORKS)
        val satisfactoryLevel = getIntAttribute(fullscreen.waterfall.attributes, AttributeModel.KnownAttributes.SATISFACTORY_LEVEL)

        return InterstitialPropertiesModel(
            adType = AdTypeModel.INTERSTITIAL,
            globalTagList = removeExtraConfig(fullscreenHeaderGlobal),
            placementsDefinitionsMap = fullscreenDefinitions,
            networkRequestCounterConfigs = buildNetworkRequestCounterConfigMap(fullscreenHeaderGlobal),
            satisfactionPolicies = buildFullscreenPolicies(satisfactoryLevel, mandatoryAdNetwork),
            attributes = toAttributeModelList(fullscreen.attributes),
            waterfallModel = fullscreenWaterfall
        )
    }

    private fun fromRewardedVideoToAdModelProperties(rewarded: RewardedVideo): RewardedPropertiesModel {
        val rewardedHeaderGlobal = rewarded.globalTagList?.let { fromGlobalTagToNetworkConfigDataList(it) }
                ?: ArrayList<NetworkConfigModel>()
        val rewardedDefinitions = fromPlacementsToDefinitionsMap(rewarded.placements)

        val rewardedWaterfall = rewarded.waterfall.name?.let {
            WaterfallModel(it, toAttributeModelList(rewarded.waterfall.attributes))
        }

        return RewardedPropertiesModel(
            adType = AdTypeModel.REWARDED,
            globalTagList = removeExtraConfig(rewardedHeaderGlobal),
            placementsDefinitionsMap = rewardedDefinitions,
            networkRequestCounterConfigs = buildNetworkRequestCounterConfigMap(rewardedHeaderGlobal),
            attributes = toAttributeModelList(rewarded.attributes),
            waterfallModel = rewardedWaterfall
        )
    }

    private fun fromNativeAdToAdModelProperties(nativeAd: NativeAds): NativeAdPropertiesModel {
        val nativeAdHeaderGlobal = nativeAd.globalTagList?.let { fromGlobalTagToNetworkConfigDataList(it) }
                ?: ArrayList<NetworkConfigModel>()
        val nativeAdDefinitions = fromPlacementsToDefinitionsMap(nativeAd.placements)

        val nativeAdWaterfall = nativeAd.waterfall.name?.let {
            WaterfallModel(it, toAttributeModelList(nativeAd.waterfall.attributes))
        }

        // Native ads reuse buildFullscreenPolicies, so they get the same satisfaction rules as
        // fullscreen ads.
        val mandatoryAdNetwork = getStringAttribute(nativeAd.waterfall.attributes, AttributeModel.KnownAttributes.MUST_SHOW_ADNETWORKS)
        val satisfactoryLevel = getIntAttribute(nativeAd.waterfall.attributes, AttributeModel.KnownAttributes.SATISFACTORY_LEVEL)

        return NativeAdPropertiesModel(
            adType = AdTypeModel.NATIVE_AD,
            globalTagList = removeExtraConfig(nativeAdHeaderGlobal),
            placementsDefinitionsMap = nativeAdDefinitions,
            networkRequestCounterConfigs = buildNetworkRequestCounterConfigMap(nativeAdHeaderGlobal),
            satisfactionPolicies = buildFullscreenPolicies(satisfactoryLevel, mandatoryAdNetwork),
            attributes = toAttributeModelList(nativeAd.attributes),
            waterfallModel = nativeAdWaterfall
        )
    }

    /**
     * Inactive placements are dropped. If two active placements share a name, the later one
     * overwrites the earlier in the map.
     */
    private fun fromPlacementsToDefinitionsMap(placements: List<Placement>): HashMap<String, PlacementDefinitionModel> {
        val placementDefinitions = HashMap<String, PlacementDefinitionModel>()
        placements.forEach { placement ->
            if (placement.active) {
                placementDefinitions[placement.name] = fromPlacementToPlacementDefinition(placement)
            }
        }

        return placementDefinitions
    }

    private fun fromPlacementToPlacementDefinition(placement: Placement): PlacementDefinitionModel {
        // Falls back to the PROBABILITY default when the placement has no numeric probability
        // attribute.
        val probability = getIntAttribute(placement.attributes, AttributeModel.KnownAttributes.PROBABILITY)

        // active is always true here, because fromPlacementsToDefinitionsMap only passes active
        // placements.
        return PlacementDefinitionModel(placement.active, placement.name, probability, placement.tagsList)
    }

    /**
     * Only AppLovin tags are turned into network configs; all others are skipped.
     */
    private fun fromGlobalTagToNetworkConfigDataList(globalTagList: List<GlobalTag>): ArrayList<NetworkConfigModel> {
        val networks = ArrayList<NetworkConfigModel>()
        globalTagList.forEach {
            // The check ignores case, so "applovin" and "AppLovin" both pass when they match
            // jsonName apart from case.
            if (!it.network.equals(NetworkModel.APPLOVIN.jsonName, true)) {
                return@forEach
            }
            // valueOf throws IllegalArgumentException if the uppercased network text names no enum
            // constant, and nothing in this method catches it.
            val newNetworkConfigModel = NetworkConfigModel(
                    network = NetworkModel.valueOf(it.network.uppercase()),
                    value = it.value,
                    rewardedType = RewardedTypeModel.withTypeNameOrNull(it.bannerType)
            )
            networks.add(newNetworkConfigModel)
        }

        return networks
    }

    private fun buildNetworkRequestCounterConfigMap(globalTagList: List<NetworkConfigModel>?): Map<NetworkModel, RequestCounterModel> {
        val requestCounterMap = HashMap<NetworkModel, RequestCounterModel>()
        // A null list yields an empty map. Tags without a complete counter config are skipped, and
        // a later tag for the same network replaces an earlier entry.
        globalTagList?.forEach {
            val networkRequestCounterConfig = extractNetworkRequestCounterConfig(it.value)
            if (networkRequestCounterConfig != null) {
                requestCounterMap[it.network] = networkRequestCounterConfig
            }
        }

        return requestCounterMap
    }

    /**
     * Retrieve maxRequests and cooldown values from encoded query string
     */
    private fun extractNetworkRequestCounterConfig(globalTag: String): RequestCounterModel? {
        var requestCounterConfig: RequestCounterModel? = null

        try {
            // For example, if the decoded map holds maxRequests "3" and cooldown "60", the result
            // has maxRequests 3 and cooldownInSec 60.
            val queryParams = URLHelper.decodeQueryString(globalTag)
            val maxRequests = queryParams["maxRequests"]
            val cooldown = queryParams["cooldown"]
            // Both keys are required; when either is missing, the method returns null and the
            // network gets no counter entry.
            if (maxRequests != null && cooldown != null) {
                requestCounterConfig = RequestCounterModel()
                // A non-numeric value makes toInt throw NumberFormatException. That exception,
                // like any decoding error, is caught and logged below instead of being thrown to
                // the caller.
                requestCounterConfig.maxRequests = maxRequests.toInt()
                requestCounterConfig.cooldownInSec = cooldown.toInt()
            }
        } catch (exception: Exception) {
            logger.error(exception.toString())
        }

        return requestCounterConfig
    }

    /**
     * Builds the satisfaction policies for the ad flow: the best ad policy when the satisfactory
     * level is 0, otherwise a satisfactory level policy. A network provider policy is added when
     * mandatory exhibition networks are set.
     */
    private fun buildFullscreenPolicies(satisfactoryLevel: Int, mandatoryAdNetwork: String): List<SatisfactionPolicy> {
        val policies = ArrayList<SatisfactionPolicy>()
        // A level of 0 gives BestAdPolicy; any other value, for example 3, gives
        // SatisfactoryLevelPolicy(3).
        val satisfactionPolicy = when (satisfactoryLevel) {
            0 -> BestAdPolicy()
            else -> SatisfactoryLevelPolicy(satisfactoryLevel)
        }
        policies.add(satisfactionPolicy)

        // The network provider policy is added second, so when present it always follows the
        // satisfaction policy in the list.
        val networkProviderPolicy = retrieveInterstitialMandatoryDisplayByNetwork(mandatoryAdNetwork)
        if (networkProviderPolicy != null) {
            policies.add(networkProviderPolicy)
        }

        return policies
    }

    private fun retrieveInterstitialMandatoryDisplayByNetwork(mandatoryExhibitionNetworksString: String): SatisfactionPolicy? {
        // String.split never returns an empty list, so the empty-string test below is the check
        // that yields null for "". Entries are not trimmed: "a, b" passes "a" and " b" on to
        // NetworkModel.withName.
        val mandatoryExhibitionNetworksSplit = mandatoryExhibitionNetworksString.split(",")

        if (mandatoryExhibitionNetworksString.isEmpty() || mandatoryExhibitionNetworksSplit.isEmpty()) {
            return null
        }

        val mandatoryExhibitionNetworks = ArrayList<NetworkModel>()
        mandatoryExhibitionNetworksSplit.forEach { network ->
            mandatoryExhibitionNetworks.add(NetworkModel.withName(network))
        }

        return NetworkProviderPolicy(mandatoryExhibitionNetworks)
    }

    /**
     * Builds a typed AttributeModel for each attribute whose validator type is boolean, numeric or
     * text, keeping the input order.
     */
    private fun toAttributeModelList(attributes: List<Attribute>): ArrayList<AttributeModel<out Any>> {
        val attributeModels = ArrayList<AttributeModel<out Any>>()
        attributes.forEach {
            // Attributes with any other validator type are skipped through return@forEach and are
            // not added to the list.
            attributeModels.add(when (it.validatorType) {
                ValidatorType.BOOLEAN_VALUE -> {
                    // An empty value or "1" means true; every other value, including "0" and
                    // "true", means false.
                    val booleanValue = it.value.isEmpty() || it.value == "1"
                    AttributeModel(it.name, booleanValue)
                }
                // A non-numeric value still produces an attribute, but with a null value.
                ValidatorType.NUMERIC -> AttributeModel<Int>(it.name, it.value.toIntOrNull())
                ValidatorType.TEXT -> AttributeModel(it.name, it.value)
                else -> return@forEach
            })
        }

        return attributeModels
    }

    /**
     * Returns the parsed value only for an attribute of NUMERIC type; a missing attribute, another
     * type or a toInt failure all lead to the known default.
     */
    private fun getIntAttribute(attributes: List<Attribute>, attribute: KnownAttributes): Int {
        return try {
            val paramValue = getOptionalStringAttribute(attributes, attribute, ValidatorType.NUMERIC)
                    ?.toInt()
            paramValue ?: attribute.defaultValue as Int
        } catch (e: Exception) {
            logger.warn("Returning default value for attribute \"${attribute.paramName}\". Error message -> ${e.message}")
            attribute.defaultValue as Int
        }
    }

    /**
     * Returns the value only for an attribute of TEXT type, and otherwise the known default
     * string.
     */
    private fun getStringAttribute(attributes: List<Attribute>, attribute: KnownAttributes): String {
        return try {
            getOptionalStringAttribute(attributes, attribute, ValidatorType.TEXT)
                    ?: attribute.defaultValue as String
        } catch (e: Exception) {
            logger.warn("Returning default value for attribute \"${attribute.paramName}\". Error message -> ${e.message}")
            attribute.defaultValue as String
        }
    }

    /**
     * Returns the value of the first attribute with the given name, or null when there is none
     * or its validator type differs.
     */
    private fun getOptionalStringAttribute(attributes: List<Attribute>, attribute: KnownAttributes, validatorType: ValidatorType): String? {
        try {
            // first throws NoSuchElementException when no attribute has the name. It is caught and
            // logged as a warning, so a missing attribute logs a warning on every lookup and then
            // returns null.
            val foundAttribute = attributes.first { it.name == attribute.paramName }
            // A matching name with a different validator type falls through to return null without
            // logging.
            if (validatorType == foundAttribute.validatorType) {
                return foundAttribute.value
            }
        } catch (e: Exception) {
            logger.warn(e.message)
        }

        return null
    }

    /**
     * Builds new NetworkConfigModel objects that keep network and rewardedType but carry stripped
     * values. A null list gives an empty list.
     */
    private fun removeExtraConfig(networkConfigList: List<NetworkConfigModel>?): List<NetworkConfigModel> {
        val parsedConfigList = ArrayList<NetworkConfigModel>()
        networkConfigList?.forEach {
            val networkConfigModel = NetworkConfigModel(
                    network = it.network,
                    value = removeNetworkRequestCounterConfig(it.value),
                    rewardedType = it.rewardedType
            )

            parsedConfigList.add(networkConfigModel)
        }

        return parsedConfigList
    }

    /**
     * Remove the request counter config (everything from "&maxRequests" on) from encoded query string
     */
    private fun removeNetworkRequestCounterConfig(globalTag: String): String {
        var parsedGlobalTag = globalTag

        // For example, "id=5&maxRequests=3&cooldown=60" becomes "id=5". Only text before
        // "&maxRequests" is kept, so "id=5&cooldown=60&maxRequests=3" becomes "id=5&cooldown=60",
        // and a tag without "&maxRequests" is returned unchanged.
        if (parsedGlobalTag.contains("&maxRequests")) {
            parsedGlobalTag = parsedGlobalTag
                    .split(Regex("&maxRequests"))
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0]
        }

        return parsedGlobalTag
    }
}
