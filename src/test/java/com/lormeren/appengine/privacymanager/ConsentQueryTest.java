/*
 * Checks that, under a US host, the game can query the privacy layer through events once
 * initialisation has completed. A privacy-center availability check answers with the unavailable
 * event. A consent query for named providers answers with one map per provider type. The queries
 * are posted only after the recorded InitializationComplete count reaches one.
 */
package com.lormeren.appengine.privacymanager;

import static org.junit.Assert.assertEquals;

import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentQueryTest {

    @Rule
    public TestHost host = new TestHost("US");

    @Test
    public void theGameCanAskForTheConsentAndThePrivacyCenter() throws Exception {
        // Only the event types named here are recorded, so count and last below can see just these
        // three.
        host.record("AppEngineEvent_InitializationComplete", "PrivacyEvent_PrivacyCenterUnavailable", "PrivacyEvent_CurrentConsent");
        host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);

        EventDispatcher.getInstance().postEvent("PrivacyEvent_CheckPrivacyCenterAvailability", this);
        assertEquals(1, host.count("PrivacyEvent_PrivacyCenterUnavailable"));

        EventDispatcher.getInstance().postEvent("PrivacyEvent_GetCurrentConsent", this,
                "{\"providerTypes\":{\"analytics\":[\"firebase\",\"adjust\"],\"monetization\":[\"applovin\"]}}");
        // The reply keeps each requested type and provider, each set to ON here; comparing
        // toString text also fixes the order in which they appear.
        assertEquals("{analytics={firebase=ON, adjust=ON}, monetization={applovin=ON}}",
                host.last("PrivacyEvent_CurrentConsent").getAttributes().toString());
    }
}
