/*
 * Contract for sources that report parsed ConfigData or a failure through callbacks.
 */
package com.lormeren.smartads.configrepository

import com.lormeren.smartads.configrepository.jsonModel.ConfigData

interface ConfigDataSource {
    fun loadConfiguration(onSuccess: (ConfigData) -> Unit, onFailure: () -> Unit)
}
