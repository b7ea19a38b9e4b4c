/*
 * Listener with a single callback, onManagerInitialized, for when the manager is initialized.
 */
package com.lormeren.smartads.adtype

interface AdTypeManagerListener {
    fun onManagerInitialized()
}
