/*
 * Checks that under the BR host the privacy flow completes initialisation without starting any
 * activity. It then applies its offline defaults, read back from PrivacyManager: SAFE for the
 * analytics provider firebase and OFF for the monetization provider applovin.
 */
package com.lormeren.appengine.privacymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.privacymanager.jsonmodel.Permission;
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentWithoutPageTest {

    @Rule
    public TestHost host = new TestHost("BR");

    @Test
    public void aRegulationThatAsksConsentWithoutAPageFinishesWithTheOfflineBehaviour() throws Exception {
        host.record("AppEngineEvent_InitializationComplete");
        host.start();

        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);
        // No activity was started, so no consent page was shown before initialisation finished.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Permission.SAFE, PrivacyManager.INSTANCE.getPermission(ProviderType.ANALYTICS, "firebase"));
        assertEquals(Permission.OFF, PrivacyManager.INSTANCE.getPermission(ProviderType.MONETIZATION, "applovin"));
    }
}
