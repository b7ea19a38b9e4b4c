/*
 * Exercises the privacy center screen under a DE host after the initial consent has been answered.
 * First the center opens with the current consent and changes it through the bridge, raising the
 * appear, change and disappear events. Next, a screen left before its page loaded must show no
 * dialog, even after the load timeout would have passed. Last, a page that never loads shows an
 * error dialog whose button closes the screen. Each opening goes through the ShowPrivacyCenter
 * event, and the DidDisappear count rises by one per closed screen.
 */
package com.lormeren.appengine.privacymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lormeren.appengine.R;
import com.lormeren.appengine.TestHost;
import com.lormeren.euchre.example.GameActivity;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.privacymanager.activity.InitialConsentActivity;
import com.lormeren.appengine.privacymanager.activity.PrivacyCenterActivity;
import com.lormeren.appengine.privacymanager.jsonmodel.Permission;
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrivacyCenterTest {

    @Rule
    public TestHost host = new TestHost("DE");

    @Test
    public void theCenterShowsTheConsentChangesItAndClosesOnALoadError() throws Exception {
        host.record("AppEngineEvent_InitializationComplete", "PrivacyEvent_PrivacyCenterAvailable",
                "PrivacyEvent_PrivacyCenterDidAppear", "PrivacyEvent_PrivacyCenterDidDisappear", "PrivacyEvent_ConsentChanged");
        ActivityController<GameActivity> game = host.start();
        InitialConsentActivity consent = host.open(InitialConsentActivity.class).get();
        ((InitialConsentActivity.WebAppInterface) TestHost.webView(consent).getJavascriptInterface("Android"))
                .sendRegulationConsent(InitialConsentTest.CONSENT);
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);

        EventDispatcher.getInstance().postEvent("PrivacyEvent_CheckPrivacyCenterAvailability", this);
        // Once a consent has been saved under DE, the center reports itself available.
        assertEquals(1, host.count("PrivacyEvent_PrivacyCenterAvailable"));

        EventDispatcher.getInstance().postEvent("PrivacyEvent_ShowPrivacyCenter", this);
        PrivacyCenterActivity center = host.open(PrivacyCenterActivity.class).get();
        assertTrue(TestHost.webView(center).getLastLoadedUrl().contains("?page=privacy-center&platform=ANDROID"));
        // The current consent is handed to the screen as the consentJson extra, so it holds the
        // applovin entry from CONSENT.
        assertTrue(center.getIntent().getStringExtra("consentJson").contains("\"applovin\""));
        assertEquals(1, host.count("PrivacyEvent_PrivacyCenterDidAppear"));

        PrivacyCenterActivity.WebAppInterface bridge =
                (PrivacyCenterActivity.WebAppInterface) TestHost.webView(center).getJavascriptInterface("Android");
        bridge.onPackagePageLoaded();
        // Replacing false with true turns applovin's consent on. The change raises ConsentChanged,
        // and the page gets a success result for sendRegulationConsent through its loaded URL.
        bridge.sendRegulationConsent(InitialConsentTest.CONSENT.replace("false", "true"));
        assertEquals(1, host.count("PrivacyEvent_ConsentChanged"));
        assertEquals(Permission.ON, PrivacyManager.INSTANCE.getPermission(ProviderType.MONETIZATION, "applovin"));
        assertTrue(TestHost.webView(center).getLastLoadedUrl().contains("\"success\":true,\"event\":\"sendRegulationConsent\""));
        bridge.closeWebview();
        assertTrue(center.isFinishing());
        assertEquals(1, host.count("PrivacyEvent_PrivacyCenterDidDisappear"));

        // a missing image is no page error, and a screen left before its page loaded shows no dialog later
        EventDispatcher.getInstance().postEvent("PrivacyEvent_ShowPrivacyCenter", this);
        ActivityController<PrivacyCenterActivity> left = host.open(PrivacyCenterActivity.class);
        WebView page = left.get().findViewById(R.id.PrivacyWebView);
        TestHost.webView(left.get()).getWebViewClient().onReceivedError(page, TestHost.subresource(), null);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        left.get().onBackPressed();
        // The back press and destroy end this screen before its page ever loaded.
        left.pause().stop().destroy();
        game.pause().resume();
        // Eleven seconds is the wait after which the last part sees the timeout dialog, so any
        // timer this screen left behind has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ShadowDialog.getLatestDialog());
        // Two disappear events: the first center and the one left early.
        assertEquals(2, host.count("PrivacyEvent_PrivacyCenterDidDisappear"));

        // a page that does not load in time: the error dialog, whose button closes the screen
        EventDispatcher.getInstance().postEvent("PrivacyEvent_ShowPrivacyCenter", this);
        PrivacyCenterActivity failing = host.open(PrivacyCenterActivity.class).get();
        // No page-loaded call is made, so after 11 s of main-looper time the load timeout shows
        // its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs the work posted by the click before the finish check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinishing());
        // The third closed screen gives the third disappear event.
        assertEquals(3, host.count("PrivacyEvent_PrivacyCenterDidDisappear"));
    }
}
