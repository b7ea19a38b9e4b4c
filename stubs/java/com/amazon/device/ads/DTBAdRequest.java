// Stand-in for Amazon Publisher Services (an ad service, not served here): the members the project calls.
// A bid request: it answers with a bid for each slot once the SDK is registered, else a request error.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class DTBAdRequest {

    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isRegistered() || sizes.length == 0) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR));
            } else {
                callback.onSuccess(new DTBAdResponse(sizes[0].slotUUID + "-" + UUID.randomUUID()));
            }
        });
    }
}
