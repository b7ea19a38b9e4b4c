/*
 * Checks that a consent answer the server could not receive is kept in
 * privacy_center_consent_pending.json and sent at the next run of the privacy flow. The server is
 * stopped before the answer is sent and restarted before PrivacyFlowController runs again. The
 * second run must clear the pending file and start no activity.
 */
package com.lormeren.appengine.privacymanager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.privacymanager.activity.InitialConsentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingConsentTest {

    @Rule
    public TestHost host = new TestHost("DE");

    @Test
    public void aConsentTheServerDidNotGetIsSentAtTheNextStart() throws Exception {
        host.record("AppEngineEvent_InitializationComplete");
        host.start();
        InitialConsentActivity screen = host.open(InitialConsentActivity.class).get();

        // With the server stopped, the upload of the answer fails while its local effects still go
        // ahead.
        host.stopServer();
        ((InitialConsentActivity.WebAppInterface) TestHost.webView(screen).getJavascriptInterface("Android"))
                .sendRegulationConsent(InitialConsentTest.CONSENT);
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);
        // The sleep leaves time for the failed upload attempt to finish before the pending file is
        // checked.
        Thread.sleep(500);
        assertTrue(TestHost.file("privacy_center_consent_pending.json").exists());

        // the next start sends it first, and the server then knows the answer: no screen
        host.startServer();
        boolean[] finished = {false};
        new PrivacyFlowController().runPrivacyFlow("euchre", AppEngine.instance().getAdvertisingId(),
                () -> finished[0] = true, AppEngine.instance().getCurrentActivity());
        TestHost.await(() -> finished[0]);
        // The pending file is gone, so the second run delivered the kept answer before the flow
        // finished.
        assertTrue(!TestHost.file("privacy_center_consent_pending.json").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
