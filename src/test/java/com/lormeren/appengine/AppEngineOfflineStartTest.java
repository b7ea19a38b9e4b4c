/*
 * Starts with no server and checks that initialization still completes from the files inside the
 * app. It checks the on-board configuration with its one counter, that no downloaded configuration
 * is saved, the permissions of the embedded privacy configuration, and the default remote
 * attributes.
 */
package com.lormeren.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lormeren.appengine.privacymanager.PrivacyManager;
import com.lormeren.appengine.privacymanager.jsonmodel.Permission;
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEngineOfflineStartTest {

    @Rule
    public TestHost host = new TestHost(null);

    @Test
    public void withoutTheServerTheStartUsesTheOnBoardFiles() throws Exception {
        host.record("AppEngineEvent_InitializationComplete", "AppEngineInternalEvent_AppConfigurationAvailable",
                "AppEngineEvent_RemoteAttributesAvailable");
        host.start();

        // Waits for configuration and attributes, each of which is posted on its own.
        TestHost.await(() -> host.count("AppEngineInternalEvent_AppConfigurationAvailable") == 1
                && host.count("AppEngineEvent_RemoteAttributesAvailable") == 1);
        // Initialization completes exactly once even without the server.
        assertEquals(1, host.count("AppEngineEvent_InitializationComplete"));
        // on-board aeconfig, nothing saved
        assertEquals(1, AppEngine.instance().getAppConfiguration().getCounterDefinitions().length());
        // Nothing was downloaded, so downloaded_config.json is not written.
        assertFalse(TestHost.file("downloaded_config.json").exists());
        // the embedded privacy configuration's offline behaviour
        assertEquals(Permission.SAFE, PrivacyManager.INSTANCE.getPermission(ProviderType.ANALYTICS, "firebase"));
        // Offline, analytics for firebase is SAFE while monetization for applovin is OFF.
        assertEquals(Permission.OFF, PrivacyManager.INSTANCE.getPermission(ProviderType.MONETIZATION, "applovin"));
        // the default attributes
        assertEquals(Integer.valueOf(25), AppEngine.instance().getRemoteAttributes().getIntValue("keep_alive_interval"));
    }
}
