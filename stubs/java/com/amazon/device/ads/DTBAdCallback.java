// Stand-in for Amazon Publisher Services (an ad service, not served here): the members the project calls.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
