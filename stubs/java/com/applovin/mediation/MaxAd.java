// Stand-in for AppLovin MAX (an ad service, not served here): the members the project calls.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public interface MaxAd {
    double getRevenue();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getCreativeId();

    MaxAdFormat getFormat();

    MaxNativeAd getNativeAd();
}
