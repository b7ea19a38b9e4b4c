/*
 * Declares an empty class with no members or behaviour.
 */
package com.lormeren.smartads.mediation.admob;

public class AdMobUnityAdsInterstitialCustomEvent {
}
