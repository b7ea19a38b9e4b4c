// Stand-in for AppLovin MAX (an ad service, not served here): the full-screen ad screen, a plain
// coloured page with the words "Test ad" and a Close button. It reports the ad displayed (and the
// revenue paid), a rewarded ad's reward once it was watched for REWARD_AFTER_MS, and hidden on close.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.StandInAd;

import java.util.HashMap;
import java.util.Map;

public class StandInFullscreenActivity extends Activity {

    /**
     * This is a fixed watch time for every rewarded ad, where AppLovin MAX passes on the reward
     * when the ad network grants it.
     */
    public static final long REWARD_AFTER_MS = 5000;
    private static final Map<String, Object[]> SHOWING = new HashMap<>();

    private MaxInterstitialAd owner;
    private StandInAd ad;
    private final Handler handler = new Handler(Looper.getMainLooper());

    static void show(MaxInterstitialAd owner, StandInAd ad) {
        SHOWING.put(ad.getCreativeId(), new Object[]{owner, ad});
        owner.activity.startActivity(new Intent(owner.activity, StandInFullscreenActivity.class)
                .putExtra("creative", ad.getCreativeId()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object[] showing = SHOWING.remove(getIntent().getStringExtra("creative"));
        owner = (MaxInterstitialAd) showing[0];
        ad = (StandInAd) showing[1];

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(ad.getFormat() == MaxAdFormat.REWARDED ? Color.rgb(0x1a, 0x23, 0x7e) : Color.rgb(0x00, 0x4d, 0x40));
        TextView text = new TextView(this);
        text.setText("Test ad");
        text.setTextColor(Color.WHITE);
        text.setTextSize(32);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        page.addView(text);
        page.addView(close);
        setContentView(page);

        StandInAd.log("displayed " + ad);
        if (owner.listener != null) owner.listener.onAdDisplayed(ad);
        // The revenue is the fixed per-format amount from StandInAd, unlike the real impression
        // revenue that AppLovin MAX reports.
        if (owner.revenueListener != null) owner.revenueListener.onAdRevenuePaid(ad);
        if (owner.listener instanceof MaxRewardedAdListener) {
            MaxRewardedAdListener listener = (MaxRewardedAdListener) owner.listener;
            listener.onRewardedVideoStarted(ad);
            handler.postDelayed(() -> {
                StandInAd.log("rewarded " + ad);
                listener.onRewardedVideoCompleted(ad);
                listener.onUserRewarded(ad, new MaxReward() { });
            }, REWARD_AFTER_MS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        StandInAd.log("hidden " + ad);
        if (owner.listener != null) owner.listener.onAdHidden(ad);
    }
}
