/*
 * Holds one ad type's configuration (global tags, per-placement definitions, request counters,
 * satisfaction policies, attributes and an optional waterfall) and derives parallel per-placement
 * model lists from it. print logs the configuration and then builds those lists: first a "GLOBAL"
 * entry when global tags exist, then one entry per placement whose tagsList is non-empty. The four
 * placement lists are filled only inside print, so they stay empty until it runs, and they are
 * appended to but never cleared. The other getters rebuild fresh lists from the constructor data
 * on each access.
 */
package com.lormeren.smartads.entity

import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.adloader.policy.SatisfactionPolicy
import com.lormeren.smartads.configrepository.jsonModel.GlobalTag
import java.util.Locale

abstract class AdPropertiesModel (
    val adType: AdTypeModel,
    val globalTagList: List<NetworkConfigModel>,
    val placementsDefinitionsMap: Map<String, PlacementDefinitionModel>,
    val networkRequestCounterConfigs: Map<NetworkModel, RequestCounterModel>,
    var satisfactionPolicies: List<SatisfactionPolicy>,
    var attributes: List<AttributeModel<*>>,
    val waterfallModel: WaterfallModel?
) {
    /**
     * The four lists grow together, one entry per placement name in the same order, so index i
     * refers to the same placement in each.
     */
    private val placementModels = ArrayList<PlacementModel>()
    private val placementLoaderModels = ArrayList<PlacementLoaderModel>()
    val placementNetworkAdModels = ArrayList<PlacementNetworkAdModel>()
    val placementMetricModels = ArrayList<PlacementMetricModel>()

    /**
     * Besides logging, this call fills the placement lists, so it must run before placementNetwork
     * or placementLoader are read.
     */
    fun print(logger: Logger = Logger.getLogger("SmartAds", this.javaClass.name)) {
        logger.debug("%s", adType.logValue.uppercase(Locale.getDefault()))
        printList(logger, attributes, "atributes")
        // A null waterfall is logged as an empty list with count 0.
        printList(logger, waterfallModel?.attributes ?: ArrayList<Any>(), "waterfall")
        printList(logger, globalTagList, "tags")
        printMap(logger, placementsDefinitionsMap, "placements")
        // Running the global step first puts the "GLOBAL" entry at index 0 of every placement list
        // whenever global tags exist.
        initPlacementsGlobal()
        executePlacementNetwork()
    }

    private fun printMap(logger: Logger, map: Map<*, *>, mapName: String){
        logger.debug("\t${mapName.uppercase(Locale.getDefault())} (${map.size}):")
        for (entry in map) {
            logger.debug("\t\t ${entry.key} (${entry.value})")
        }
    }
    private fun printList(logger: Logger, list: List<*>, listName: String) {
        logger.debug("\t${listName.uppercase(Locale.getDefault())} (${list.size}):")
        for (item in list) {
            logger.debug("\t\t $item")
        }
    }

    /**
     * Values come out in globalTagList order, index-aligned with netWorks below.
     */
    val tags: List<String> get() {
        val tags: ArrayList<String> = ArrayList()
        globalTagList.forEach {
            tags.add(it.value)
        }
        return tags
    }

    val netWorks: List<String> get() {
        val networks: ArrayList<String> = ArrayList()
        globalTagList.forEach {
            networks.add(it.network.jsonName)
        }
        return networks
    }

    /**
     * NetworkModel.valueOf throws IllegalArgumentException when a tag's network string is not an
     * exact enum constant name, and that exception propagates to print or rewardedTypes.
     */
    private fun fromGlobalTagToNetworkConfigDataList(globalTagList: List<GlobalTag>) : ArrayList<NetworkConfigModel> {
        val networkConfig = ArrayList<NetworkConfigModel>()

        globalTagList.forEach{
            networkConfig.add(
                NetworkConfigModel(
                    network = NetworkModel.valueOf(it.network),
                    value = it.value,
                    rewardedType = RewardedTypeModel.withTypeNameOrNull(it.bannerType)
                )
            )
        }
        return networkConfig
    }

    private fun executePlacementNetwork() {
        placementsDefinitionsMap.forEach {
            // A placement with a null or empty tagsList gets no entries in any placement list,
            // though it still appears in placements and displayProbabilities.
            if(
                it.value.tagsList?.isNotEmpty() == true
            ){
                // Filled in step, so networks[i] is the network that tags[i] belongs to.
                val networks: ArrayList<String> = ArrayList()
                val tags: ArrayList<String> = ArrayList()

                fromGlobalTagToNetworkConfigDataList(it.value.tagsList!!)
                    .forEach {
                    networks.add(it.network.jsonName)
                    tags.add(it.value)
                    }

                placementModels.add(PlacementModel(
                    placementName = it.key,
                    tagsPlacement = tags,
                    netWorksPlacement = networks
                ))
                placementLoaderModels.add(
                    PlacementLoaderModel(
                        placementName = it.key,
                        placementLoader = null
                    )
                )
                placementNetworkAdModels.add(
                    PlacementNetworkAdModel(
                        placementName = it.key,
                        networkAd = null
                    )
                )
                placementMetricModels.add(
                    PlacementMetricModel(
                        placementName = it.key
                    )
                )
            }
        }
    }

    private fun initPlacementsGlobal(){
        // With no global tags, no "GLOBAL" entry is made and the placement lists begin with the
        // first tagged placement.
        if (tags.isNotEmpty()){
            placementModels.add(PlacementModel(
                placementName = "GLOBAL",
                tagsPlacement = tags,
                netWorksPlacement = netWorks
            ))
            placementLoaderModels.add(
                PlacementLoaderModel(
                    placementName = "GLOBAL",
                    placementLoader = null
                )
            )
            placementNetworkAdModels.add(
                PlacementNetworkAdModel(
                    placementName = "GLOBAL",
                    networkAd = null
                )
            )
            placementMetricModels.add(
                PlacementMetricModel(
                    placementName = "GLOBAL"
                )
            )
        }
    }

    val placementNetwork: ArrayList<PlacementModel> get() {
        return placementModels
    }

    val placementLoader: ArrayList<PlacementLoaderModel> get() {
        return placementLoaderModels
    }

    /**
     * Collects global tag types first, then each tagged placement's, skipping tags without a
     * rewarded type; duplicates are kept, so two tags of the same type give two entries.
     */
    val rewardedTypes: List<String> get() {
        val rewardedTypes = ArrayList<String>()

        globalTagList.forEach{
            if(it.rewardedType != null) rewardedTypes.add(it.rewardedType!!.eventValue)
        }
        placementsDefinitionsMap.forEach{
            if(it.value.tagsList?.isNotEmpty() == true) {
                fromGlobalTagToNetworkConfigDataList(it.value.tagsList!!).forEach {
                    if (it.rewardedType != null) rewardedTypes.add(it.rewardedType!!.eventValue)
                }
            }
        }
        return rewardedTypes
    }

    val placements: List<String> get() {
        return placementsDefinitionsMap.keys.toList()
    }

    /**
     * Follows the same map iteration as placements, so each probability sits at the same index as
     * its placement name.
     */
    val displayProbabilities: List<Int> get() {
        val displayProbabilities : ArrayList<Int> = ArrayList()
        placementsDefinitionsMap.forEach{
            displayProbabilities.add(it.value.displayProbability.toInt())
        }
        return displayProbabilities
    }
}
