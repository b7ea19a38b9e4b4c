/*
 * Tests the test ad SDK's interstitial and banner on Robolectric, advancing their delays with the
 * main looper's clock. A shared Recorder turns each listener callback into a string in callbacks,
 * so a test reads the order of events as a list. setUp resets the SDK singleton and builds a plain
 * Activity to host the ads before every test. The interstitial test covers a forced failure, a
 * delayed load, the shown screen and its rotation, expiry, and a failing load probability. The
 * banner test checks its view, colour and click.
 */
package com.lormeren.gazeustestad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lormeren.gazeustestad.sdk.LormerenTestAdInterstitial;
import com.lormeren.gazeustestad.sdk.LormerenTestAdSDK;
import com.lormeren.gazeustestad.sdk.LormerenTestAdStandard;
import com.lormeren.gazeustestad.sdk.LormerenTestInterstitialActivity;
import com.lormeren.gazeustestad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestAdSdkTest {

    private final List<String> callbacks = new ArrayList<>();
    private Activity game;

    /**
     * Implements both listener interfaces, so one class records interstitial and banner callbacks;
     * the banner overload also keeps the view for inspection.
     */
    private class Recorder implements LormerenTestAdInterstitial.InterstitialLormerenTestAdListener,
            LormerenTestAdStandard.StandardLormerenTestAdListener {
        View banner;
        public void onAdLoaded() { callbacks.add("loaded"); }
        public void onAdLoaded(View banner) { this.banner = banner; callbacks.add("loaded"); }
        public void onAdFailedToLoad(int errorCode) { callbacks.add("failed " + errorCode); }
        public void onAdClicked() { callbacks.add("clicked"); }
        public void onAdOpened() { callbacks.add("opened"); }
        public void onAdClosed() { callbacks.add("closed"); }
        public void onAdFailedToPresent() { callbacks.add("failed to present"); }
    }

    /**
     * Advances the main looper's clock, which runs the SDK's delayed work due within that many
     * seconds.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() {
        // Resetting INSTANCE keeps state from an earlier test out of this one.
        LormerenTestAdSDK.INSTANCE.reset(null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void anInterstitialLoadsAfterItsDelayShowsItsScreenAndExpires() {
        // one forced failure, then a load after 2 s; loaded ads expire after 10 s
        LormerenTestAdInterstitial ad = new LormerenTestAdInterstitial("inter", 2, 10, 100, 100, true, 100, true, 1,
                false, new Recorder(), null);
        ad.load();
        // The forced failure is reported at once, with code 500, before any delay.
        assertEquals("[failed 500]", callbacks.toString());
        ad.load();
        idle(1);
        // After 1 s the 2 s delay has not passed, so only the failure is recorded.
        assertEquals(1, callbacks.size());
        idle(1);
        assertEquals("[failed 500, loaded]", callbacks.toString());

        ad.show(game);
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(LormerenTestInterstitialActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("opened", callbacks.get(2));
        ActivityController<LormerenTestInterstitialActivity> screen =
                Robolectric.buildActivity(LormerenTestInterstitialActivity.class, shown).setup();
        TextView phrase = screen.get().findViewById(R.id.ad_view_container);
        // The ad phrase reaches the screen as the AD_TEXT extra and is shown in the
        // ad_view_container text view.
        assertEquals(shown.getStringExtra("LormerenTestInterstitialActivity.AD_TEXT"), phrase.getText().toString());
        // a rotation recreates the screen, which stays open
        screen.recreate();
        // Recreating the screen fires no further callback: the list still holds failed, loaded and
        // opened.
        assertEquals(3, callbacks.size());
        screen.get().findViewById(R.id.close_image_button).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // The close button finishes the screen and reports closed as the fourth callback.
        assertEquals("closed", callbacks.get(3));

        // loaded again, then expired: it is not shown
        ad.load();
        idle(2);
        // Two seconds load the ad and ten more run out its 10 s lifetime, so show finds it
        // expired.
        idle(10);
        ad.show(game);
        // An expired ad starts no activity and reports failed to present instead.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("failed to present", callbacks.get(callbacks.size() - 1));

        // a load that its probability makes fail
        new LormerenTestAdInterstitial("never", 1, 10, 100, 0, true, 100, true, 0, false, new Recorder(), null).load();
        idle(1);
        // The failure arrives after the 1 s delay, with the same 500 code as the forced one.
        assertEquals("failed 500", callbacks.get(callbacks.size() - 1));
    }

    @Test
    public void aBannerIsAPhraseOnAColourAndReportsItsClicks() {
        Recorder recorder = new Recorder();
        new LormerenTestAdStandard(game, "banner", 1, 10, 100, 100, true, 100, true, 0, false, recorder, null).load();
        idle(1);
        TextView banner = (TextView) recorder.banner;
        assertTrue(banner.getText().length() > 0);
        // An alpha of 255 shows that the banner's background colour is fully opaque.
        assertEquals(255, Color.alpha(((ColorDrawable) banner.getBackground()).getColor()));
        banner.performClick();
        assertEquals("[loaded, clicked]", callbacks.toString());
        // The click reports clicked and starts an ACTION_VIEW intent from the game activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
    }
}
