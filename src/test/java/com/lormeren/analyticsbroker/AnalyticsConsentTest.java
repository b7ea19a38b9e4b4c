/*
 * Checks that analytics trackers follow the consent given on the privacy screens. With the server
 * telling the DE regulation, the initial consent screen opens, and its answer allows Firebase but
 * not Adjust. A later answer from the privacy center turns Adjust on for the next trigger.
 */
package com.lormeren.analyticsbroker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.privacymanager.activity.InitialConsentActivity;
import com.lormeren.appengine.privacymanager.activity.PrivacyCenterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentTest {

    /**
     * Consent payload sent through the page's "Android" bridge: the ADJUST placeholder is swapped
     * for true or false, while firebase stays consented.
     */
    private static final String CONSENT = "{\"permissions\":[{\"type\":\"analytics\",\"iab\":{\"consentString\":\"\"},"
            + "\"networks\":[{\"name\":\"firebase\",\"consented\":true},{\"name\":\"adjust\",\"consented\":ADJUST}]}],"
            + "\"consentLevel\":1,\"consentScreen\":\"initial-consent\"}";

    @Rule
    public TestHost host = new TestHost("DE");

    @Test
    public void trackersFollowTheAnalyticsConsentAndItsChanges() throws Exception {
        // Recording starts before start() so the completion event cannot be posted unseen.
        host.record("AppEngineEvent_InitializationComplete");
        host.start();
        InitialConsentActivity consent = host.open(InitialConsentActivity.class).get();
        ((InitialConsentActivity.WebAppInterface) TestHost.webView(consent).getJavascriptInterface("Android"))
                .sendRegulationConsent(CONSENT.replace("ADJUST", "false"));
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);

        AppEngine.instance().executeTrigger("GameOver", null);
        assertTrue(TestHost.logs("FirebaseAnalytics").stream().anyMatch(m -> m.startsWith("logEvent GameOver")));
        // With Adjust refused, its tracker is not created, so no onCreate line is logged.
        assertFalse(TestHost.logs("Adjust").stream().anyMatch(m -> m.startsWith("onCreate")));

        // the player allows Adjust in the privacy center
        EventDispatcher.getInstance().postEvent("PrivacyEvent_ShowPrivacyCenter", this);
        // The posted event makes the SDK start PrivacyCenterActivity, which open() waits for and
        // checks.
        PrivacyCenterActivity center = host.open(PrivacyCenterActivity.class).get();
        ((PrivacyCenterActivity.WebAppInterface) TestHost.webView(center).getJavascriptInterface("Android"))
                .sendRegulationConsent(CONSENT.replace("ADJUST", "true"));
        AppEngine.instance().executeTrigger("GameOver", null);
        // After the new answer the same trigger reaches Adjust under the name tk_game_over.
        assertTrue(TestHost.logs("Adjust").stream().anyMatch(m -> m.startsWith("trackEvent event tk_game_over")));
    }
}
