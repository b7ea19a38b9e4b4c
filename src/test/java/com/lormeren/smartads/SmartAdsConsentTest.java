/*
 * Checks that the monetization consent given in the privacy screens reaches AppLovin: a refusal
 * sent through the initial consent screen before SmartAds starts is applied when its SDK
 * initializes, and a later grant sent through the privacy center is applied at once. Each screen
 * is driven through its WebView's JavaScript interface named "Android", and the results are read
 * from log lines under the tag "AppLovin".
 */
package com.lormeren.smartads;

import static org.junit.Assert.assertTrue;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.privacymanager.activity.InitialConsentActivity;
import com.lormeren.appengine.privacymanager.activity.PrivacyCenterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartAdsConsentTest {

    /**
     * CONSENTED is a placeholder that is replaced by false or true; it sets the applovin network's
     * consent in the monetization permission.
     */
    private static final String CONSENT = "{\"permissions\":[{\"type\":\"monetization\",\"iab\":{\"consentString\":\"\"},"
            + "\"networks\":[{\"name\":\"applovin\",\"consented\":CONSENTED}]}],\"consentLevel\":1,\"consentScreen\":\"s\"}";

    @Rule
    public TestHost host = new TestHost("DE");

    @Test
    public void theMonetizationConsentReachesAppLovin() throws Exception {
        host.record("AppEngineEvent_InitializationComplete", "SmartAdsEvent_SmartAdsInitialized");
        host.start();
        InitialConsentActivity consent = host.open(InitialConsentActivity.class).get();
        ((InitialConsentActivity.WebAppInterface) TestHost.webView(consent).getJavascriptInterface("Android"))
                .sendRegulationConsent(CONSENT.replace("CONSENTED", "false"));
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);
        AppEngine.instance().executeTrigger("SmartAds_Initialize", null);
        TestHost.await(() -> TestHost.logs("AppLovin").contains("initializeSdk (max)"));
        assertTrue(TestHost.logs("AppLovin").contains("setHasUserConsent false"));

        EventDispatcher.getInstance().postEvent("PrivacyEvent_ShowPrivacyCenter", this);
        PrivacyCenterActivity center = host.open(PrivacyCenterActivity.class).get();
        ((PrivacyCenterActivity.WebAppInterface) TestHost.webView(center).getJavascriptInterface("Android"))
                .sendRegulationConsent(CONSENT.replace("CONSENTED", "true"));
        // This is checked without a wait, so the grant must be logged before sendRegulationConsent
        // returns.
        assertTrue(TestHost.logs("AppLovin").contains("setHasUserConsent true"));
    }
}
