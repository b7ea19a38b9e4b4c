package com.lormeren.smartads.entity

/**
 * One attribute of the SmartAds configuration, with its value typed by its validator.
 */
data class AttributeModel<T>(val name: String, val value: T?) {

    /**
     * The attributes the code reads, by their name in the configuration and with their default.
     */
    enum class KnownAttributes(val paramName: String, val defaultValue: Any) {
        RETRY_DELAY_SEC("retryDelaySec", 30),
        RETRY_DELAY_SEC_WITH_AD("retryDelaySecWithAd", 60),
        REQUEST_TIMEOUT_SEC("requestTimeoutSec", 30),
        EVENTS_BEFORE_PRESENTATION("eventsBeforePresentation", 0),
        COOLDOWN_SEC_BETWEEN_PRESENTATIONS("cooldownSecBetweenPresentations", 0),
        STARTUP_DELAY("startupDelay", 0),
        SATISFACTORY_LEVEL("satisfactoryLevel", 0),
        PROBABILITY("probability", 100),
        MUST_SHOW_ADNETWORKS("mustShowAdNetworks", ""),
        BANNER_REFRESH_INTERVAL_SEC("bannerRefreshIntervalSec", 30)
    }
}
