// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
// A native ad's assets: texts named after the ad unit, a plain icon and a plain coloured media view.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

public class MaxNativeAd {

    public static class MaxNativeAdImage {
        private final Uri uri;

        MaxNativeAdImage(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private final String adUnitId;
    private final MaxNativeAdImage icon;
    private final View mediaView;

    MaxNativeAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
        this.icon = new MaxNativeAdImage(Uri.parse("android.resource://android/" + android.R.drawable.sym_def_app_icon));
        this.mediaView = new View(context);
        this.mediaView.setBackgroundColor(Color.rgb(0xef, 0x6c, 0x00));
    }

    public String getTitle() {
        return "Test ad";
    }

    public String getBody() {
        return "A test native ad for " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public MaxNativeAdImage getIcon() {
        return icon;
    }

    public View getMediaView() {
        return mediaView;
    }
}
