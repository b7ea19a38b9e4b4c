/*
 * Interstitial-specific properties type that adds nothing of its own: it passes every constructor
 * argument unchanged to AdPropertiesModel, so all placement building and derived getters come from
 * that base class.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.adloader.policy.SatisfactionPolicy

class InterstitialPropertiesModel(
        adType: AdTypeModel,
        globalTagList: List<NetworkConfigModel>,
        placementsDefinitionsMap: Map<String, PlacementDefinitionModel>,
        networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>,
        satisfactionPolicies: List<SatisfactionPolicy>,
        attributes: List<AttributeModel<*>>,
        waterfallModel: WaterfallModel?
) : AdPropertiesModel(adType, globalTagList, placementsDefinitionsMap, networkRequestCounterConfigs, satisfactionPolicies, attributes, waterfallModel)
