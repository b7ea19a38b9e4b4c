package com.lormeren.smartads.entity

/**
 * Passes every argument on by name and always supplies an empty customAdPriorities list.
 */
class StandardPropertiesModel(
    adType: AdTypeModel,
    globalTagList: List<NetworkConfigModel>,
    placementsDefinitionsMap: Map<String, PlacementDefinitionModel>,
    attributes: List<AttributeModel<*>>,
    networkRequestCounterConfigs: MutableMap<NetworkModel, RequestCounterModel>,
    waterfallModel: WaterfallModel?
): AdPropertiesModel(
    adType = adType,
    globalTagList = globalTagList,
    placementsDefinitionsMap = placementsDefinitionsMap,
    customAdPriorities = emptyList(),
    attributes = attributes,
    networkRequestCounterConfigs = networkRequestCounterConfigs,
    waterfallModel = waterfallModel
)
