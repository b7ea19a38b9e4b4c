// Stand-in for the Adjust SDK (an analytics service, not served here): an event to track.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();
    private Double revenue;
    private String currency;
    private String orderId;

    /**
     * The event token is stored unchecked here, while the real SDK checks it.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Stores any key or value, null or empty included, where the real SDK rejects such parameters.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "event " + eventToken + " callback=" + callbackParameters + " partner=" + partnerParameters
                + (revenue == null ? "" : " revenue=" + revenue + " " + currency)
                + (orderId == null ? "" : " orderId=" + orderId);
    }
}
