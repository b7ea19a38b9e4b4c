/*
 * Builds an AdPropertiesModel from these arguments unchanged, always setting satisfactionPolicies
 * to an empty list.
 */
package com.lormeren.smartads.entity

/**
 * Takes networkRequestCounterConfigs before attributes, unlike StandardPropertiesModel, so
 * positional callers must keep this order.
 */
class RewardedPropertiesModel(
    adType: AdTypeModel,
    globalTagList: List<NetworkConfigModel>,
    placementsDefinitionsMap: Map<String, PlacementDefinitionModel>,
    networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>,
    attributes: List<AttributeModel<*>>,
    waterfallModel: WaterfallModel?
): AdPropertiesModel(
    adType,
    globalTagList = globalTagList,
    placementsDefinitionsMap = placementsDefinitionsMap,
    satisfactionPolicies = emptyList(),
    attributes = attributes,
    networkRequestCounterConfigs = networkRequestCounterConfigs,
    waterfallModel = waterfallModel
)
