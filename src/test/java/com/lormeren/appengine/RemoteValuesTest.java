/*
 * Checks that remote attributes come from the server and are saved, that asking again posts the
 * availability event a second time, and that the remote config arrives as well.
 */
package com.lormeren.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteValuesTest {

    @Rule
    public TestHost host = new TestHost("US");

    @Test
    public void remoteAttributesAndRemoteConfigComeFromTheServer() throws Exception {
        host.record("AppEngineEvent_RemoteAttributesAvailable");
        host.start();

        TestHost.await(() -> host.count("AppEngineEvent_RemoteAttributesAvailable") == 1);
        // The server's value is 15.
        assertEquals(Integer.valueOf(15), AppEngine.instance().getRemoteAttributes().getIntValue("KEEP_ALIVE_INTERVAL"));
        assertTrue(TestHost.file("app_attributes.json").exists());

        AppEngine.instance().executeTrigger("AppEngineCheckRemoteAttributesAvailable", null);
        // The check trigger answers at once with the event, making two.
        assertEquals(2, host.count("AppEngineEvent_RemoteAttributesAvailable"));

        // The remote config comes separately, so it is awaited on its own.
        TestHost.await(() -> "default_experiment".equals(AppEngine.instance().getStringRemoteConfig("experiment_name")));
    }
}
