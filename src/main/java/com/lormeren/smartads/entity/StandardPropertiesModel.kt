package com.lormeren.smartads.entity

/**
 * Passes every argument on by name and always supplies an empty satisfactionPolicies list.
 */
class StandardPropertiesModel(
    adType: AdTypeModel,
    globalTagList: List<NetworkConfigModel>,
    placementsDefinitionsMap: Map<String, PlacementDefinitionModel>,
    attributes: List<AttributeModel<*>>,
    networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>,
    waterfallModel: WaterfallModel?
): AdPropertiesModel(
    adType = adType,
    globalTagList = globalTagList,
    placementsDefinitionsMap = placementsDefinitionsMap,
    satisfactionPolicies = emptyList(),
    attributes = attributes,
    networkRequestCounterConfigs = networkRequestCounterConfigs,
    waterfallModel = waterfallModel
)
