/*
 * Drives the privacy center's user-data requests against the stub server under a DE host. The test
 * first answers the initial consent through the JavaScript bridge, then opens the center and calls
 * deleteUserData and downloadUserData. Each time it waits for the result that reaches the page
 * through its last loaded URL. Finally it reads the stub server's log to count the requests that
 * reached it.
 */
package com.lormeren.appengine.privacymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.privacymanager.activity.InitialConsentActivity;
import com.lormeren.appengine.privacymanager.activity.PrivacyCenterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataRequestTest {

    @Rule
    public TestHost host = new TestHost("DE");

    @Test
    public void dataRequestsReachTheServerAndAnEmptyEmailIsRefused() throws Exception {
        host.start();
        InitialConsentActivity consent = host.open(InitialConsentActivity.class).get();
        ((InitialConsentActivity.WebAppInterface) TestHost.webView(consent).getJavascriptInterface("Android"))
                .sendRegulationConsent(InitialConsentTest.CONSENT);
        EventDispatcher.getInstance().postEvent("PrivacyEvent_ShowPrivacyCenter", this);
        PrivacyCenterActivity center = host.open(PrivacyCenterActivity.class).get();
        PrivacyCenterActivity.WebAppInterface bridge =
                (PrivacyCenterActivity.WebAppInterface) TestHost.webView(center).getJavascriptInterface("Android");

        bridge.deleteUserData("{\"name\":\"Ann\",\"email\":\"ann@example.org\"}");
        TestHost.await(() -> TestHost.webView(center).getLastLoadedUrl().contains("\"success\":true,\"event\":\"deleteUserData\""));
        bridge.downloadUserData("{\"name\":\"Ann\",\"email\":\"ann@example.org\",\"text\":\"all of it\"}");
        TestHost.await(() -> TestHost.webView(center).getLastLoadedUrl().contains("\"success\":true,\"event\":\"downloadUserData\""));

        // An empty email gets a failure result for downloadUserData rather than a request.
        bridge.downloadUserData("{\"name\":\"Ann\",\"email\":\"\"}");
        TestHost.await(() -> TestHost.webView(center).getLastLoadedUrl().contains("\"success\":false,\"event\":\"downloadUserData\""));

        String log = new String(Files.readAllBytes(new File("target/stub-server.log").toPath()));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of matches: two of the three calls above posted to this path.
        assertEquals(2, log.split("POST /jogatina-client-service/mobile/regulation/euchre/requestData", -1).length - 1);
        assertTrue(log.contains("\" 200 "));
    }
}
