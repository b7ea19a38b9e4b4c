/*
 * Checks that keep-alive events follow the remote interval that arrives after setup. Flagged as a
 * Unity game, the app loads its remote attributes only after the game posts that it is ready. The
 * first keep_alive then comes between 14 and 16 minutes of main-looper time.
 */
package com.lormeren.analyticsbroker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Rule
    public TestHost host = new TestHost("US");

    /**
     * Counts the Firebase keep_alive lines logged so far.
     */
    private static long keepAlives() {
        return TestHost.logs("FirebaseAnalytics").stream().filter(m -> m.startsWith("logEvent keep_alive")).count();
    }

    @Test
    public void keepAliveIsSentAtTheRemoteIntervalThatArrivesAfterTheSetup() throws Exception {
        // a Unity game: the attributes load once the game says it is ready, after the plugins' setup
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.lormeren.euchre")
                .applicationInfo.metaData.putBoolean("appengine_unity", true);
        host.record("AppEngineEvent_InitializationComplete", "AppEngineEvent_RemoteAttributesAvailable");
        host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);
        // Setup is finished, yet the attributes wait for the ready event.
        assertEquals(0, host.count("AppEngineEvent_RemoteAttributesAvailable"));
        // Posting the ready event, as the game would, lets the attributes load.
        EventDispatcher.getInstance().postEvent("AppEngineInternalEvent_UnityAppReady", this);
        TestHost.await(() -> host.count("AppEngineEvent_RemoteAttributesAvailable") == 1);

        // the server's KEEP_ALIVE_INTERVAL is 15 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(0, keepAlives());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // One event between minutes 14 and 16 fits the server's 15-minute interval.
        assertEquals(1, keepAlives());
    }
}
