// Stand-in for the Adjust SDK (an analytics service, not served here): a Play Store subscription.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustPlayStoreSubscription {

    private final long price;
    private final String currency;
    private final String sku;
    private final String orderId;
    private final String signature;
    private final String purchaseToken;
    private long purchaseTime;
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustPlayStoreSubscription(long price, String currency, String sku, String orderId,
                                       String signature, String purchaseToken) {
        this.price = price;
        this.currency = currency;
        this.sku = sku;
        this.orderId = orderId;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    /**
     * Stores any key or value, null or empty included, where the real SDK rejects such partner
     * parameters.
     */
    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    @Override
    public String toString() {
        return "subscription " + sku + " price=" + price + " " + currency + " orderId=" + orderId
                + " purchaseTime=" + purchaseTime + " token=" + purchaseToken + " signature=" + signature
                + " partner=" + partnerParameters;
    }
}
