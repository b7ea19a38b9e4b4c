/*
 * Holds one ad configuration with property models for the standard, interstitial, rewarded and
 * native formats. It can log that configuration and can regroup every format's tags by network.
 * getGroupedNetworkTags writes the format onto each tag before grouping, so a tag taken from the
 * returned map still records which format it came from.
 */
package com.lormeren.smartads.entity

import com.lormeren.appengine.log.Logger
import java.util.EnumMap

data class AdModel(
    val configVersion: Int = 0,
    private val intranetEnvironmentIsQA: Boolean = false,
    val standardProperties: StandardPropertiesModel,
    val interstitialProperties: InterstitialPropertiesModel,
    val rewardedProperties: RewardedPropertiesModel,
    val nativeAdProperties: NativeAdPropertiesModel,
) {
    /**
     * Declared in the body, so the logger is left out of the data class's equals, hashCode and
     * copy.
     */
    private val logger: Logger = Logger.getLogger("SmartAds", javaClass.simpleName)

    fun print() {
        logger.debug("----------------------------------------------------------------")
        logger.debug("Environment: %s", if (intranetEnvironmentIsQA) "QA" else "PRODUCTION")
        logger.debug("Version: $configVersion")
        standardProperties.print(logger)
        interstitialProperties.print(logger)
        rewardedProperties.print(logger)
        nativeAdProperties.print(logger)
        logger.debug("----------------------------------------------------------------")
    }

    /**
     * Marks every configured tag with its ad type and groups all tags by network.
     */
    fun getGroupedNetworkTags(): EnumMap<NetworkModel, ArrayList<NetworkConfigModel>> {
        // EnumMap iterates keys in NetworkModel declaration order, and a network with no tags gets
        // no entry at all.
        val networks = EnumMap<NetworkModel, ArrayList<NetworkConfigModel>>(NetworkModel::class.java)
        val adModelList: ArrayList<NetworkConfigModel> = arrayListOf()

        val standardTags = standardProperties.globalTagList
        // The tag objects are changed in place, so the format stays set on the models' own lists
        // after this returns.
        standardTags.forEach {
            it.adType = AdTypeModel.STANDARD
        }

        val interstitialTags = interstitialProperties.globalTagList
        interstitialTags.forEach {
            it.adType = AdTypeModel.INTERSTITIAL
        }

        val rewardedTags = rewardedProperties.globalTagList
        rewardedTags.forEach {
            it.adType = AdTypeModel.REWARDED
        }

        val nativeAdTags = nativeAdProperties.globalTagList
        nativeAdTags.forEach {
            it.adType = AdTypeModel.NATIVE_AD
        }

        // This order fixes the order inside each network's list, with standard tags first and
        // native tags last.
        adModelList.run {
            addAll(standardTags)
            addAll(interstitialTags)
            addAll(rewardedTags)
            addAll(nativeAdTags)
        }

        // For example, standard tag A on network X, rewarded tag B on Y and native tag C on X give
        // {X: [A, C], Y: [B]}.
        for (adModel in adModelList) {
            if (networks[adModel.network] == null) {
                val list = arrayListOf<NetworkConfigModel>()
                list.add(adModel)
                networks[adModel.network] = list
            } else {
                networks[adModel.network]?.add(adModel)
            }
        }

        return networks
    }
}
