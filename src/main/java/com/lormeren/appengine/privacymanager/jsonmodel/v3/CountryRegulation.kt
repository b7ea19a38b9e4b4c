package com.lormeren.appengine.privacymanager.jsonmodel.v3

import com.lormeren.appengine.privacymanager.jsonmodel.Package
import com.lormeren.appengine.privacymanager.jsonmodel.PermissionGroup
import com.lormeren.appengine.privacymanager.jsonmodel.UserConsent
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Represents the country regulation configuration.
 * This data class contains various parameters used for privacy management.
 *
 * @property consentRequired Indicates if consent is required for data processing.
 * @property askForConsent Indicates if the application should ask users for consent.
 * @property regulationType Specifies the type of regulation.
 * @property country The country associated with the regulation.
 * @property privacyCenterEnabled Indicates if the privacy center is enabled.
 * @property packageLoadingTimeout Timeout for loading the privacy package.
 * @property configId The configuration ID for the app.
 * @property offlineBehavior Describes the behavior when offline.
 * @property countryRegulationPackage The associated package for the country regulation.
 * @property consentResponse The user's consent response.
 * @property overrideConsent Permission group that overrides the consent.
 */
data class CountryRegulation(
    /**
     * Indicates if consent is required for data processing.
     */
    @Expose
    @SerializedName("consentRequired")
    val consentRequired: Boolean? = false,

    /**
     * Indicates if the application should ask users for consent.
     */
    @Expose
    @SerializedName("askForConsent")
    val askForConsent: Boolean? = false,

    /**
     * Specifies the type of regulation.
     */
    @Expose
    @SerializedName("regulationType")
    val regulationType: String? = "",

    /**
     * The country associated with the regulation.
     */
    @Expose
    @SerializedName("country")
    val country: String? = "",

    /**
     * Indicates if the privacy center is enabled.
     */
    @Expose
    @SerializedName("privacyCenterEnabled")
    val privacyCenterEnabled: Boolean? = false,

    /**
     * Timeout for loading the privacy package.
     */
    @Expose
    @SerializedName("packageLoadingTimeout")
    val packageLoadingTimeout: Int? = 0,

    /**
     * The configuration ID for the app.
     */
    @Expose
    @SerializedName("configId")
    val configId: Int? = 0,

    /**
     * Describes the behavior when offline.
     */
    @Expose
    @SerializedName("offlineBehavior")
    val offlineBehavior: PermissionGroup? = null,

    /**
     * The associated package for the country regulation.
     */
    @Expose
    @SerializedName("package")
    val countryRegulationPackage: Package? = null,

    /**
     * The user's consent response.
     */
    @Expose
    @SerializedName("consentResponse")
    val consentResponse: UserConsent? = null,

    /**
     * Permission group that overrides the consent.
     */
    @Expose
    @SerializedName("overrideConsent")
    val overrideConsent: PermissionGroup? = null,
)
