/*
 * Follows the initial-consent path under a DE host: the consent page opens before initialisation
 * completes, the page's answer arrives through the JavaScript bridge, and closing the page lets
 * initialisation finish. The test then checks that the answer is saved to
 * privacy_center_consent.json, applied to PrivacyManager, and sent, which the pending file's
 * removal shows. A second run of PrivacyFlowController must end without opening a screen, because
 * the server now returns the consent it received.
 */
package com.lormeren.appengine.privacymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.R;
import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.privacymanager.activity.InitialConsentActivity;
import com.lormeren.appengine.privacymanager.jsonmodel.Permission;
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitialConsentTest {

    /**
     * A consent answer as the page sends it: analytics with firebase consented, monetization with
     * applovin refused. Other tests reuse it and derive variants by replacing its text.
     */
    static final String CONSENT = "{\"permissions\":["
            + "{\"type\":\"analytics\",\"iab\":{\"consentString\":\"\"},\"networks\":[{\"name\":\"firebase\",\"consented\":true}]},"
            + "{\"type\":\"monetization\",\"iab\":{\"consentString\":\"CP1\"},\"networks\":[{\"name\":\"applovin\",\"consented\":false}]}],"
            + "\"consentLevel\":1,\"consentScreen\":\"initial-consent\"}";

    @Rule
    public TestHost host = new TestHost("DE");

    @Test
    public void theAnswerIsSavedSentAndAppliedAndTheNextStartAsksNoMore() throws Exception {
        host.record("AppEngineEvent_InitializationComplete");
        host.start();

        InitialConsentActivity screen = host.open(InitialConsentActivity.class).get();
        assertTrue(TestHost.webView(screen).getLastLoadedUrl()
                .endsWith("/consent-package/index.html?page=initial-consent&platform=ANDROID"));
        // Initialisation waits on the consent page, so no completion event has been seen yet.
        assertEquals(0, host.count("AppEngineEvent_InitializationComplete"));

        InitialConsentActivity.WebAppInterface bridge =
                (InitialConsentActivity.WebAppInterface) TestHost.webView(screen).getJavascriptInterface("Android");
        // a missing image is no page error
        TestHost.webView(screen).getWebViewClient().onReceivedError(screen.findViewById(R.id.PrivacyWebView), TestHost.subresource(), null);
        assertFalse(screen.isFinishing());
        bridge.onPackagePageLoaded();
        bridge.sendRegulationConsent(CONSENT);
        bridge.closeWebview();

        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);
        assertTrue(screen.isFinishing());
        assertTrue(TestHost.file("privacy_center_consent.json").exists());
        assertEquals(Permission.ON, PrivacyManager.INSTANCE.getPermission(ProviderType.ANALYTICS, "firebase"));
        assertEquals(Permission.OFF, PrivacyManager.INSTANCE.getPermission(ProviderType.MONETIZATION, "applovin"));
        // The pending copy disappears after the upload, so this waits for the server to have
        // received the answer.
        TestHost.await(() -> !TestHost.file("privacy_center_consent_pending.json").exists());

        // the next start: the server returns the consent it was sent, and no screen opens
        boolean[] finished = {false};
        // finished is a one-element array so the lambda can set it; the callback runs when the
        // flow ends.
        new PrivacyFlowController().runPrivacyFlow("euchre", AppEngine.instance().getAdvertisingId(),
                () -> finished[0] = true, AppEngine.instance().getCurrentActivity());
        TestHost.await(() -> finished[0]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The applovin refusal survives the second run, since the server returns it unchanged.
        assertEquals(Permission.OFF, PrivacyManager.INSTANCE.getPermission(ProviderType.MONETIZATION, "applovin"));
    }
}
