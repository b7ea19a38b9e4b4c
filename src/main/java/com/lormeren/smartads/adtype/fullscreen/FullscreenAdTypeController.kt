/*
 * Base class for fullscreen ad type controllers that keeps the listener given at construction.
 */
package com.lormeren.smartads.adtype.fullscreen

import com.lormeren.smartads.adtype.AdTypeController
import com.lormeren.smartads.adtype.AdTypeControllerListener

abstract class FullscreenAdTypeController(
     override val controllerListener: AdTypeControllerListener,
) : AdTypeController{
    /**
     * Placements and trigger name stay null until a caller assigns them.
     */
    override var placements: List<String>? = null
    override var triggerName: String? = null
}
