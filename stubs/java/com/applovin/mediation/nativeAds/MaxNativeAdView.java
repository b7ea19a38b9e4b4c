// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
// The native ad's view: the binder's layout, filled with the ad's texts when it loads.
package com.applovin.mediation.nativeAds;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MaxNativeAdView extends android.widget.FrameLayout {

    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Activity activity) {
        super(activity);
        this.binder = binder;
        LayoutInflater.from(activity).inflate(binder.layoutResId, this, true);
    }

    void render(MaxNativeAd ad) {
        setText(binder.titleTextViewId, ad.getTitle());
        setText(binder.bodyTextViewId, ad.getBody());
        setText(binder.callToActionButtonId, ad.getCallToAction());
    }

    private void setText(int id, String text) {
        View view = id == 0 ? null : findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
