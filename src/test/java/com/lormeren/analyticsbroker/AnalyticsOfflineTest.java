/*
 * Starts without the server, so the embedded privacy configuration applies. Analytics run in SAFE
 * mode: the privacy diagnostics are logged with an error status, but custom events are not sent. A
 * keep-alive interval of -1, saved by an earlier start, switches keep-alive off.
 */
package com.lormeren.analyticsbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsOfflineTest {

    @Rule
    public TestHost host = new TestHost(null);

    @Test
    public void safeTrackersSendNoCustomEventsAndKeepAliveCanBeOff() throws Exception {
        // the attributes saved by an earlier start turn keep-alive off
        Files.write(TestHost.file("app_attributes.json").toPath(), "{\"KEEP_ALIVE_INTERVAL\":\"-1\"}".getBytes());
        // Both events are awaited so the saved attributes are loaded before they are read.
        host.record("AppEngineEvent_InitializationComplete", "AppEngineEvent_RemoteAttributesAvailable",
                "AnalyticsBrokerEvent_CheckDeferredDeeplinkResponse");
        host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1
                && host.count("AppEngineEvent_RemoteAttributesAvailable") == 1);
        // The saved -1 is read back as the attribute's value.
        assertEquals(Integer.valueOf(-1), AppEngine.instance().getRemoteAttributes().getIntValue("KEEP_ALIVE_INTERVAL"));

        // the embedded configuration's offline behaviour: analytics SAFE
        assertTrue(TestHost.logs("Adjust").stream().anyMatch(m -> m.contains("gzc_status=ERROR")));
        AppEngine.instance().executeTrigger("GameOver", null);
        // In SAFE mode the custom trigger does not reach Firebase.
        assertTrue(TestHost.logs("FirebaseAnalytics").stream().noneMatch(m -> m.startsWith("logEvent GameOver")));

        // Thirty minutes of main-looper time pass without a keep_alive, because the interval is
        // -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(TestHost.logs("FirebaseAnalytics").stream().noneMatch(m -> m.startsWith("logEvent keep_alive")));

        AppEngine.instance().executeTrigger("AnalyticsBroker_CheckDeferredDeeplink", null);
        // With no deeplink known, the response has empty attributes.
        assertEquals("{}", host.last("AnalyticsBrokerEvent_CheckDeferredDeeplinkResponse").getAttributes().toString());
    }
}
