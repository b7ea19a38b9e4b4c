// Stand-in for Amazon Publisher Services (an ad service, not served here): the members the project calls.
package com.amazon.device.ads;

public class DTBAdResponse {

    private final String bidId;

    DTBAdResponse(String bidId) {
        this.bidId = bidId;
    }

    public String getBidId() {
        return bidId;
    }
}
