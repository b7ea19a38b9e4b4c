// Stand-in for Amazon Publisher Services (an ad service, not served here): the members the project calls.
package com.amazon.device.ads;

public class DTBAdSize {

    final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.slotUUID = slotUUID;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }
    }
}
