/*
 * Picks where the ad configuration comes from and turns the loaded ConfigData into an AdModel for
 * a single callback. With forceDeviceAdConfig set, only the bundled raw file is read. Otherwise
 * the remote source is tried first, then the SharedPreferences cache, then the bundled file. Each
 * fallback starts from the previous source's onFailure, so the sources run in that order, and only
 * a bundled-file failure raises an exception.
 */
package com.lormeren.smartads.configrepository

import android.content.Context
import com.lormeren.appengine.info.ApplicationInfo
import com.lormeren.smartads.configrepository.jsonModel.ConfigData
import com.lormeren.smartads.entity.AdModel
import com.lormeren.smartads.entity.AdModelMapper
import com.lormeren.smartads.helper.SmartAdsInformationHelper

class ConfigRepository(
    val forceDeviceAdConfig: Boolean,
    val context: Context
) {
    /**
     * The application identifier, country and app version are gathered even in forced-local mode,
     * though only the remote source receives them.
     */
    fun retrieveAdDataConfiguration(onConfigurationRetrieved: (AdModel) -> Unit) {
        val appIdentifier = ApplicationInfo.getInstance().appIdentifier
        val country = SmartAdsInformationHelper.getCountry()
        val appVersion = SmartAdsInformationHelper.getAppVersion(context)
        when (forceDeviceAdConfig) {
            true -> loadFromLocal(LocalConfigDataSource(context), onConfigurationRetrieved)
            false -> loadFromRemote(
                RemoteConfigDataSource(context, appIdentifier, country, appVersion),
                onConfigurationRetrieved
            )
        }
    }

    // Remote config is cached on success; on failure falls back to the cache, then to the bundled file.
    private fun loadFromRemote(
        remoteConfigDataSource: RemoteConfigDataSource,
        onConfigurationRetrieved: (AdModel) -> Unit
    ) {
        val cacheConfigDataSource = SharedPreferencesConfigDataSource(context)
        remoteConfigDataSource.loadConfiguration(
            { cacheConfigDataSource.saveConfigData(it); mapToAdModelAndRunCallback(it, onConfigurationRetrieved) },
            { loadFromCache(cacheConfigDataSource, onConfigurationRetrieved) }
        )
    }

    private fun loadFromLocal(
        localConfigDataSource: LocalConfigDataSource,
        onConfigurationRetrieved: (AdModel) -> Unit
    ) {
        localConfigDataSource.loadConfiguration(
            { mapToAdModelAndRunCallback(it, onConfigurationRetrieved) },
            {
                // This is thrown from inside LocalConfigDataSource's catch block, so it escapes
                // loadConfiguration to whoever started the chain instead of reaching any callback.
                throw IllegalStateException("Unable to found any local configuration or the JSON has a incorrect format.")
            }
        )
    }

    private fun loadFromCache(
        cacheConfigDataSource: SharedPreferencesConfigDataSource,
        onConfigurationRetrieved: (AdModel) -> Unit
    ) {
        val localConfigDataSource = LocalConfigDataSource(context)
        cacheConfigDataSource.loadConfiguration(
            { mapToAdModelAndRunCallback(it, onConfigurationRetrieved) },
            { loadFromLocal(localConfigDataSource, onConfigurationRetrieved) }
        )
    }

    internal fun mapToAdModelAndRunCallback(configData: ConfigData, callbackFn: (AdModel) -> Unit) {
        // Maps the data, calls print on the model, then passes that same model to callbackFn.
        AdModelMapper.fromConfigDataToAdModel(configData).also { it.print() }.run(callbackFn)
    }
}
