/*
 * Checks how SmartAds draws banners and native ads in the game's containers under a US host. The
 * test waits for initialisation, fires SmartAds_Initialize and waits until the AppLovin log shows
 * a native load. From then on it drives everything through AppEngine triggers, whose data goes
 * under a smartads key. The banner part checks placement, hiding, and a refresh that pauses in the
 * background. The native part checks availability, placement from the format JSON, colours and
 * text sizes from the theme JSON, and the next load after hiding.
 */
package com.lormeren.smartads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;
import com.lormeren.euchre.example.GameActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BannerAndNativeAdsTest {

    @Rule
    public TestHost host = new TestHost("US");

    /**
     * Counts AppLovin log messages that begin with the given text, such as loaded BANNER, to tell
     * how many loads happened.
     */
    private static long logged(String start) {
        return TestHost.logs("AppLovin").stream().filter(m -> m.startsWith(start)).count();
    }

    /**
     * Builds trigger data from alternating keys and values nested under smartads; for example,
     * smartads("leftOffset", 10) gives {smartads={leftOffset=10}}. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> smartads(Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) values.put((String) keyValues[i], keyValues[i + 1]);
        Map<String, Object> data = new HashMap<>();
        data.put("smartads", values);
        return data;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bannersAndNativeAdsAreDrawnInTheGamesContainers() throws Exception {
        host.record("AppEngineEvent_InitializationComplete", "SmartAdsEvent_SmartAdsInitialized", "AdvertisingEvent_Impression",
                "SmartAdsEvent_NativeAdAvailability", "SmartAdsEvent_OnAdPresentation", "SmartAdsEvent_OnAdPresentationFinished");
        ActivityController<GameActivity> game = host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);
        AppEngine.instance().executeTrigger("SmartAds_Initialize", null);
        TestHost.await(() -> logged("loaded NATIVE") == 1);
        ViewGroup bannerContainer = game.get().findViewById(com.lormeren.euchre.R.id.ad_container);
        ViewGroup nativeContainer = game.get().findViewById(com.lormeren.euchre.R.id.ad_nativead_container);

        // banner: shown at the bottom with the trigger's offset, hidden, shown again
        AppEngine.instance().executeTrigger("ShowBanner", smartads("leftOffset", 10, "offsetUnit", "dp"));
        TestHost.await(() -> host.count("AdvertisingEvent_Impression") == 1);
        // The banner is taken as the container's last child.
        View banner = bannerContainer.getChildAt(bannerContainer.getChildCount() - 1);
        assertTrue(banner instanceof MaxAdView && banner.isShown());
        float density = banner.getResources().getDisplayMetrics().density;
        // The offset unit is dp, so 10 dp becomes 10 times the density in pixels.
        assertEquals(10 * density, banner.getX(), 0.01);
        int bannerHeight = banner.getResources().getDimensionPixelSize(com.lormeren.smartads.R.dimen.banner_height);
        // Bottom placement puts the banner's top edge one banner height above the bottom of the
        // content view.
        assertEquals(game.get().findViewById(android.R.id.content).getHeight() - bannerHeight, banner.getY(), 0.01);
        AppEngine.instance().executeTrigger("HideBanner", null);
        assertTrue(!banner.isShown());
        AppEngine.instance().executeTrigger("ShowBanner", null);
        assertTrue(banner.isShown());

        // refreshed at the configured interval, but not while the game is in the background
        long banners = logged("loaded BANNER");
        game.pause().stop();
        assertTrue(!bannerContainer.isShown());
        // Sixty seconds would cover a refresh, as the 31 s below shows, yet no load happens while
        // the game is stopped.
        idle(60);
        assertEquals(banners, logged("loaded BANNER"));
        game.start().resume();
        idle(1);
        assertTrue(bannerContainer.isShown());
        // Thirty-one seconds after resuming is enough for at least one refresh.
        idle(31);
        assertTrue(logged("loaded BANNER") > banners);

        // native ad: available, then drawn with the format's place and the theme's colours
        AppEngine.instance().executeTrigger("CheckNativeAdAvailability", null);
        assertEquals(true, host.last("SmartAdsEvent_NativeAdAvailability").getAttributes().get("isAdReady"));
        assertEquals("CheckNativeAdAvailability", host.last("SmartAdsEvent_NativeAdAvailability").getAttributes().get("triggerName"));
        // The portrait position and size are given as strings; the y of 400 is what the
        // container's Y must become.
        String format = new JSONObject().put("portrait", new JSONObject()
                .put("position", new JSONObject().put("x", "0").put("y", "400"))
                .put("size", new JSONObject().put("width", "600").put("height", "400"))).toString();
        String theme = new JSONObject()
                .put("backgroundView", new JSONObject().put("backgroundColor", "#FFFFFF"))
                .put("adTitleText", new JSONObject().put("fontColor", "#202020").put("fontSize", "8").put("minimumScaleFactor", "0.9")).toString();
        // The format and theme travel as JSON text inside the trigger data.
        AppEngine.instance().executeTrigger("ShowNativeMenu", smartads("native_ad_format", format, "native_ad_theme", theme));
        idle(1);
        assertEquals("native", host.last("SmartAdsEvent_OnAdPresentation").getAttributes().get("adFormat"));
        assertEquals("native", host.last("AdvertisingEvent_Impression").getAttributes().get("ad_format"));
        assertTrue(nativeContainer.isShown());
        // The container takes y 400 from the format, compared in pixels with no density factor
        // applied.
        assertEquals(400, nativeContainer.getY(), 0.01);
        MaxNativeAdView nativeAd = (MaxNativeAdView) ((ViewGroup) nativeContainer.getChildAt(0)).getChildAt(0);
        TextView title = nativeAd.findViewById(com.lormeren.smartads.R.id.title_text_view);
        assertEquals("Test ad", title.getText().toString());
        assertEquals(Color.parseColor("#202020"), title.getCurrentTextColor());
        // the text may shrink to the scale factor's share of its size
        assertEquals(7, TextViewCompat.getAutoSizeMinTextSize(title) / density, 0.01);
        assertEquals(8, TextViewCompat.getAutoSizeMaxTextSize(title) / density, 0.01);
        // The theme's backgroundView colour #FFFFFF fills the ad's container.
        assertEquals(Color.WHITE, ((ColorDrawable) nativeAd.findViewById(
                com.lormeren.smartads.R.id.container_native_ad_app_lovin).getBackground()).getColor());

        // hidden, the next one loads
        AppEngine.instance().executeTrigger("HideNativeMenu", null);
        assertEquals(true, host.last("SmartAdsEvent_OnAdPresentationFinished").getAttributes().get("presentationSuccess"));
        // Hiding the native ad starts the next load, the second in the AppLovin log.
        TestHost.await(() -> logged("loaded NATIVE") == 2);
    }
}
