/*
 * Pairs an optional placement name with a reassignable, nullable ad loader.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.adloader.AdLoader

data class PlacementLoaderModel(val placementName: String?, var placementLoader: AdLoader?)
