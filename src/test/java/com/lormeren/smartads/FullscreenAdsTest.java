/*
 * Checks, under a US host, that interstitials and rewarded videos are shown as SmartAds' placement
 * rules allow. An observer asks for rewarded-video availability as soon as SmartAds reports
 * initialisation, before any ad has loaded, so the first answer is false. GameOver shows an
 * interstitial on its second call, after which a cooldown refuses it. WatchVideoForCoins shows a
 * rewarded video that rewards once it has run for REWARD_AFTER_MS. Each ad opens as a full-screen
 * activity and is closed through close, while loads are followed in the AppLovin log.
 */
package com.lormeren.smartads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.applovin.mediation.ads.StandInFullscreenActivity;
import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.euchre.example.GameActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAdsTest {

    @Rule
    public TestHost host = new TestHost("US");

    /**
     * Counts messages under the given log tag that start with the text; it is used for AppLovin
     * loads and Firebase events.
     */
    private static long logged(String tag, String start) {
        return TestHost.logs(tag).stream().filter(m -> m.startsWith(start)).count();
    }

    /**
     * Reads one attribute of the most recent recorded event of the given type.
     */
    private Object last(String event, String attribute) {
        return host.last(event).getAttributes().get(attribute);
    }

    /** The player closes the full-screen ad with its Close button. */
    private static void close(ActivityController<StandInFullscreenActivity> ad) {
        // The ad's page is the content view's first child, and that page's second child is the
        // Close button.
        ViewGroup page = (ViewGroup) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0);
        page.getChildAt(1).performClick();
        ad.pause().stop().destroy();
    }

    @Test
    public void interstitialsAndRewardedVideosAreShownAsThePlacementRulesAllow() throws Exception {
        host.record("AppEngineEvent_InitializationComplete", "SmartAdsEvent_SmartAdsInitialized", "SmartAdsEvent_WillPresentAd",
                "SmartAdsEvent_OnAdPresentation", "SmartAdsEvent_OnAdPresentationFinished", "AdvertisingEvent_Impression",
                "SmartAdsEvent_RewardedVideoAvailability", "AdvertisingEvent_RewardedVideoStart", "AdvertisingEvent_RewardedVideoEnd");
        // the game asks for a rewarded video as soon as SmartAds is ready, while the ads still load
        EventDispatcher.getInstance().addObserver("SmartAdsEvent_SmartAdsInitialized",
                event -> AppEngine.instance().executeTrigger("CheckRewardedVideoAvailability", null));
        ActivityController<GameActivity> game = host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);
        AppEngine.instance().executeTrigger("SmartAds_Initialize", null);
        TestHost.await(() -> logged("AppLovin", "loaded INTER") == 1 && logged("AppLovin", "loaded REWARDED") == 1);
        // Exactly one availability answer was false: the one the observer asked for while the ads
        // still loaded.
        assertEquals(1, host.events.stream().filter(e -> e.getType().equals("SmartAdsEvent_RewardedVideoAvailability")
                && Boolean.FALSE.equals(e.getAttributes().get("isAdReady"))).count());
        AppEngine.instance().executeTrigger("CheckRewardedVideoAvailability", null);
        assertEquals(true, last("SmartAdsEvent_RewardedVideoAvailability", "isAdReady"));

        // interstitial: one event before the first presentation, then a cooldown of 30 s (real time)
        AppEngine.instance().executeTrigger("GameOver", null);
        // On the first call, isAdReady is false and nothing opens; the second call answers true
        // and the interstitial opens.
        assertEquals(false, last("SmartAdsEvent_WillPresentAd", "isAdReady"));
        AppEngine.instance().executeTrigger("GameOver", null);
        assertEquals(true, last("SmartAdsEvent_WillPresentAd", "isAdReady"));
        ActivityController<StandInFullscreenActivity> interstitial = host.open(StandInFullscreenActivity.class);
        assertEquals("interstitial", last("SmartAdsEvent_OnAdPresentation", "adFormat"));
        assertEquals("interstitial", last("AdvertisingEvent_Impression", "ad_format"));
        assertEquals(2, last("AdvertisingEvent_Impression", "smartads_config_version"));
        // The impression is also logged once to FirebaseAnalytics, as ad_impression with format
        // INTER.
        assertEquals(1, logged("FirebaseAnalytics", "logEvent ad_impression {ad_format=INTER"));
        close(interstitial);
        game.resume();
        assertEquals(true, last("SmartAdsEvent_OnAdPresentationFinished", "presentationSuccess"));
        TestHost.await(() -> logged("AppLovin", "loaded INTER") == 2);
        AppEngine.instance().executeTrigger("GameOver", null);
        // Although an interstitial has loaded again, GameOver gets false because the cooldown has
        // not passed.
        assertEquals(false, last("SmartAdsEvent_WillPresentAd", "isAdReady"));

        // rewarded video, right after the interstitial: watched long enough, it rewards
        AppEngine.instance().executeTrigger("WatchVideoForCoins", null);
        // The rewarded video opens at once, so the interstitial cooldown does not hold it back.
        ActivityController<StandInFullscreenActivity> video = host.open(StandInFullscreenActivity.class);
        assertEquals(1, host.count("AdvertisingEvent_RewardedVideoStart"));
        // Counted before watching, so any early finish would show as a change.
        long finished = host.count("SmartAdsEvent_OnAdPresentationFinished");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds in, the video has not finished.
        assertEquals(finished, host.count("SmartAdsEvent_OnAdPresentationFinished"));
        // Together, the two idles bring the video to exactly REWARD_AFTER_MS before it is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandInFullscreenActivity.REWARD_AFTER_MS - 3000));
        close(video);
        // shouldReward is true because the video ran for REWARD_AFTER_MS before close.
        assertEquals(true, last("SmartAdsEvent_OnAdPresentationFinished", "shouldReward"));
        assertEquals("rewarded", last("SmartAdsEvent_OnAdPresentationFinished", "adFormat"));
        assertEquals(1, host.count("AdvertisingEvent_RewardedVideoEnd"));

        // the next one has not loaded yet: the game is told
        AppEngine.instance().executeTrigger("WatchVideoForCoins", null);
        // The rewarded video was used up and the next one has not loaded, so both WillPresentAd
        // and the availability event answer false.
        assertEquals(false, last("SmartAdsEvent_WillPresentAd", "isAdReady"));
        assertEquals(false, last("SmartAdsEvent_RewardedVideoAvailability", "isAdReady"));
    }
}
