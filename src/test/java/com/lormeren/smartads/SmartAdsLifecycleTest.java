/*
 * Walks SmartAds through initialize and destroy. Its triggers do nothing before the first
 * initialize and after a destroy, and a repeated initialize announces nothing. The ad
 * configuration comes from the server first, then from the copy saved in preferences once the
 * server stops, then from the raw file once preferences are cleared as well. Each source is told
 * apart by the interstitial ad unit that AppLovin then logs as loaded.
 */
package com.lormeren.smartads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;
import com.lormeren.smartads.configrepository.ConfigRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SmartAdsLifecycleTest {

    @Rule
    public TestHost host = new TestHost("US");

    /**
     * Matches the "loaded INTER <unit> creative-N" lines that MaxInterstitialAd logs under
     * "AppLovin". Because this is a prefix match, "remote-interstitial" would also accept a unit
     * whose name only starts with it.
     */
    private static boolean loaded(String adUnit) {
        return TestHost.logs("AppLovin").stream().anyMatch(m -> m.startsWith("loaded INTER " + adUnit));
    }

    /**
     * The host's counts add up over the whole test, so the third start waits for a total of 3.
     */
    private void initialize(int times) {
        AppEngine.instance().executeTrigger("SmartAds_Initialize", null);
        TestHost.await(() -> host.count("SmartAdsEvent_SmartAdsInitialized") == times);
    }

    @Test
    public void initializeLoadsTheConfigurationFromServerCacheOrRawFileAndDestroyEndsIt() throws Exception {
        host.record("AppEngineEvent_InitializationComplete", "SmartAdsEvent_SmartAdsInitialized",
                "SmartAdsEvent_WillPresentAd", "SmartAdsEvent_RewardedVideoAvailability");
        host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);

        // before SmartAds_Initialize its triggers are ignored
        AppEngine.instance().executeTrigger("CheckRewardedVideoAvailability", null);
        assertEquals(0, host.count("SmartAdsEvent_RewardedVideoAvailability"));

        initialize(1);
        assertTrue(TestHost.logs("Amazon").contains("registered euchre-amazon-app"));
        TestHost.await(() -> loaded("remote-interstitial"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .contains("ARSavedJsonStringKey-70020003"));
        AppEngine.instance().executeTrigger("SmartAds_Initialize", null);
        assertEquals(1, host.count("SmartAdsEvent_SmartAdsInitialized"));

        // a placement the SmartAds configuration lacks
        AppEngine.instance().executeTrigger("ShowBonusOffer", null);
        assertEquals(false, host.last("SmartAdsEvent_WillPresentAd").getAttributes().get("isAdReady"));
        assertEquals(false, host.last("SmartAdsEvent_RewardedVideoAvailability").getAttributes().get("isAdReady"));

        // forced on-board, the raw file is read even with the server up
        int[] version = {0};
        new ConfigRepository(true, RuntimeEnvironment.getApplication())
                .retrieveAdDataConfiguration(model -> { version[0] = model.getConfigVersion(); return kotlin.Unit.INSTANCE; });
        // version is an array because the lambda can only write through an effectively final
        // variable. The assertion also needs the callback to have run before
        // retrieveAdDataConfiguration returned.
        assertEquals(1, version[0]);

        // destroyed, the triggers are ignored again; without the server the cache serves
        AppEngine.instance().executeTrigger("SmartAds_Destroy", null);
        // The count is compared with the one just before, since earlier steps have already posted
        // availability events.
        long availability = host.count("SmartAdsEvent_RewardedVideoAvailability");
        AppEngine.instance().executeTrigger("CheckRewardedVideoAvailability", null);
        assertEquals(availability, host.count("SmartAdsEvent_RewardedVideoAvailability"));
        host.stopServer();
        // Emptying Robolectric's captured log drops the earlier loaded line, so the next wait
        // passes only on a fresh load.
        org.robolectric.shadows.ShadowLog.clear();
        initialize(2);
        TestHost.await(() -> loaded("remote-interstitial"));

        // without a cache either, the raw file of the device type
        AppEngine.instance().executeTrigger("SmartAds_Destroy", Collections.emptyMap());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        initialize(3);
        TestHost.await(() -> loaded("phone-interstitial"));
    }
}
