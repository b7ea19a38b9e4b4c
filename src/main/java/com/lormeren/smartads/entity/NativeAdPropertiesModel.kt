/*
 * Native ad properties type that adds no fields or behavior of its own: every constructor
 * argument, including the nullable waterfall model, is passed unchanged and in the same order to
 * AdPropertiesModel.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.adloader.policy.SatisfactionPolicy

class NativeAdPropertiesModel(
    adType: AdTypeModel,
    globalTagList: List<NetworkConfigModel>,
    placementsDefinitionsMap: Map<String, PlacementDefinitionModel>,
    networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>,
    satisfactionPolicies: List<SatisfactionPolicy>,
    attributes: List<AttributeModel<*>>,
    waterfallModel: WaterfallModel?
) : AdPropertiesModel(
    adType,
    globalTagList,
    placementsDefinitionsMap,
    networkRequestCounterConfigs,
    satisfactionPolicies,
    attributes,
    waterfallModel
)
