/*
 * Starts with the server telling the US regulation and checks the start events, and that both
 * permissions asked are ON with no consent screen. It also checks that the downloaded
 * configuration is saved and read back by a later AppConfiguration while the server is down.
 */
package com.lormeren.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormeren.appengine.configuration.AppConfiguration;
import com.lormeren.appengine.privacymanager.PrivacyManager;
import com.lormeren.appengine.privacymanager.jsonmodel.Permission;
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEngineStartTest {

    @Rule
    public TestHost host = new TestHost("US");

    @Test
    public void startFollowsTheServerAndKeepsItsConfigurationForTheNextStart() throws Exception {
        host.record("AppEngineEvent_InitializationComplete", "StateEvent_StateChanged",
                "AppLifecycleEvent_ApplicationLaunched", "AppEngineInternalEvent_AppConfigurationAvailable");
        host.start();

        // The configuration's arrival is the last step awaited; the other counts are checked once
        // it has come.
        TestHost.await(() -> host.count("AppEngineInternalEvent_AppConfigurationAvailable") == 1);
        assertEquals(1, host.count("AppEngineEvent_InitializationComplete"));
        assertEquals(1, host.count("AppLifecycleEvent_ApplicationLaunched"));
        // The last state change recorded is the registration of the plugins.
        assertEquals("appengine_registered_plugins",
                host.last("StateEvent_StateChanged").getAttributes().get("identifier"));
        // the server's regulation needs no consent: everything is allowed
        assertEquals(Permission.ON, PrivacyManager.INSTANCE.getPermission(ProviderType.MONETIZATION, "applovin"));
        assertEquals(Permission.ON, PrivacyManager.INSTANCE.getPermission(ProviderType.ANALYTICS, "firebase"));
        // The downloaded configuration is kept in the app's files directory.
        assertTrue(TestHost.file("downloaded_config.json").exists());

        // the next start reads the saved configuration, the server being down
        host.stopServer();
        AppConfiguration next = new AppConfiguration();
        // A second counter, levelsWon, shows that the saved download is read rather than the
        // on-board configuration, which holds a single counter.
        assertEquals("levelsWon", next.getCounterDefinitions().getJSONObject(1).getString("name"));
    }
}
