/*
 * Builds a SmartAd from a config map by reading its nested "smartads" map, parsing the native-ad
 * format and theme JSON strings with Gson, and reading an optional adjustNotViewContainer flag.
 */
package com.lormeren.smartads.adtype.nativead.presenter;

import com.lormeren.smartads.entity.nativead.NativeAdFormat;
import com.lormeren.smartads.entity.nativead.NativeAdTheme;
import com.lormeren.smartads.entity.nativead.SmartAd;
import com.lormeren.smartads.entity.nativead.SmartAdModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

public class ConvertStringInJson {

    public static SmartAd getSmartAdFromMap(Map<String, Object> map) throws JsonSyntaxException {
        final Gson gson = new GsonBuilder().create();

        Map<String, String> smartAds = (Map) map.get("smartads");

        String format = smartAds.get("native_ad_format");
        String theme = smartAds.get("native_ad_theme");

        // Malformed JSON in either string throws JsonSyntaxException to the caller.
        NativeAdFormat nativeAdFormat = gson.fromJson(format, NativeAdFormat.class);
        NativeAdTheme nativeAdTheme = gson.fromJson(theme, NativeAdTheme.class);

        // The flag stays false when missing or empty; otherwise Boolean.valueOf yields true only
        // for "true" in any letter case, so "yes" or "1" give false.
        Boolean adjustNotViewContainer = false;
        if (smartAds.get("adjustNotViewContainer") != null && !smartAds.get("adjustNotViewContainer").isEmpty()) {
            adjustNotViewContainer = Boolean.valueOf(smartAds.get("adjustNotViewContainer"));
        }

        SmartAdModel model = new SmartAdModel(nativeAdFormat, nativeAdTheme, adjustNotViewContainer);
        return new SmartAd(model);
    }
}
