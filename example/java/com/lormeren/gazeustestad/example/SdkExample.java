/*
 * Runs the test-ad SDK by itself on Robolectric's main looper. It resets the SDK and builds a
 * plain resumed Activity as the host. It loads an interstitial and moves the looper's clock on,
 * then shows the ad and builds the interstitial activity from the Intent it started. It presses
 * that activity's close button and tears it down. It then loads a banner, reads the view handed to
 * the listener, prints its text and colour, clicks it and prints the data of the activity the
 * click started. One Printer serves as the listener for both ads.
 */
package com.lormeren.gazeustestad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lormeren.gazeustestad.sdk.LormerenTestAdInterstitial;
import com.lormeren.gazeustestad.sdk.LormerenTestAdSDK;
import com.lormeren.gazeustestad.sdk.LormerenTestAdStandard;
import com.lormeren.gazeustestad.sdk.LormerenTestInterstitialActivity;
import com.lormeren.gazeustestad.sdk.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The test-ad SDK on its own, on Robolectric: loads a test interstitial and a test banner, shows
 * them, closes and clicks them as a person would, and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Runs the single test through JUnitCore and prints each failure's trace; the process exits
     * with 0 even when the test failed.
     */
    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(SdkExample.class).getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(0);
    }

    /**
     * The no-argument onAdLoaded prints as the interstitial's and the View overload as the
     * banner's; that overload also keeps the view so run can read it after the looper has
     * advanced.
     */
    private static class Printer implements LormerenTestAdInterstitial.InterstitialLormerenTestAdListener,
            LormerenTestAdStandard.StandardLormerenTestAdListener {
        View banner;
        public void onAdLoaded() { System.out.println("interstitial loaded"); }
        public void onAdLoaded(View banner) { this.banner = banner; System.out.println("banner loaded"); }
        public void onAdFailedToLoad(int errorCode) { System.out.println("failed to load: " + errorCode); }
        public void onAdClicked() { System.out.println("clicked"); }
        public void onAdOpened() { System.out.println("opened"); }
        public void onAdClosed() { System.out.println("closed"); }
        public void onAdFailedToPresent() { System.out.println("failed to present"); }
    }

    /**
     * The paused main looper only runs posted work when told to; idleFor advances its clock by the
     * given seconds and runs everything due in that window on the calling thread.
     */
    private static void waitSeconds(int seconds) {
        System.out.println("(" + seconds + " s pass)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void run() {
        LormerenTestAdSDK.INSTANCE.reset(null);
        // setup() takes the activity through create, start and resume, so it can start the ad's
        // activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Printer printer = new Printer();

        System.out.println("loading a test interstitial (1 s delay, one forced failure first)");
        LormerenTestAdInterstitial interstitial = new LormerenTestAdInterstitial("interstitial", 1, 1800, 100, 100,
                true, 100, true, 1, false, printer, null);
        interstitial.load();
        interstitial.load();
        // Callbacks the SDK posts with a delay run only here, while the looper's clock is
        // advanced.
        waitSeconds(1);
        interstitial.show(game);
        // Robolectric records started activities instead of launching them; building the
        // interstitial activity from the recorded Intent gives it the same extras that show put
        // there.
        Intent shown = shadowOf(game).getNextStartedActivity();
        ActivityController<LormerenTestInterstitialActivity> screen =
                Robolectric.buildActivity(LormerenTestInterstitialActivity.class, shown).setup();
        System.out.println("screen " + screen.get().getClass().getSimpleName() + ": \""
                + ((TextView) screen.get().findViewById(R.id.ad_view_container)).getText() + "\"");
        System.out.println("pressing its close button");
        screen.get().findViewById(R.id.close_image_button).performClick();
        // The controller drives the rest of the lifecycle, because nothing tears down the finished
        // activity on its own here.
        screen.pause().stop().destroy();

        System.out.println("loading a test banner");
        new LormerenTestAdStandard(game, "banner", 1, 1800, 100, 100, true, 100, true, 0, false, printer, null).load();
        waitSeconds(1);
        // Null, and so an exception on the next line, if the banner never reached
        // onAdLoaded(View).
        TextView banner = (TextView) printer.banner;
        System.out.printf("banner: \"%s\" on #%06X%n", banner.getText(),
                ((ColorDrawable) banner.getBackground()).getColor() & 0xFFFFFF);
        System.out.println("clicking the banner");
        banner.performClick();
        System.out.println("opened " + shadowOf(game).getNextStartedActivity().getData());
    }
}
