package com.lormeren.smartads.entity

/**
 * Always passes an empty customAdPriorities list. Unlike StandardPropertiesModel,
 * networkRequestCounterConfigs comes before attributes in the parameters.
 */
class RewardedPropertiesModel(
    adType: AdTypeModel,
    globalTagList: List<NetworkConfigModel>,
    placementsDefinitionsMap: Map<String, PlacementDefinitionModel>,
    networkRequestCounterConfigs: MutableMap<NetworkModel, RequestCounterModel>,
    attributes: List<AttributeModel<*>>,
    waterfallModel: WaterfallModel?
): AdPropertiesModel(
    adType,
    globalTagList = globalTagList,
    placementsDefinitionsMap = placementsDefinitionsMap,
    customAdPriorities = emptyList(),
    attributes = attributes,
    networkRequestCounterConfigs = networkRequestCounterConfigs,
    waterfallModel = waterfallModel
)
