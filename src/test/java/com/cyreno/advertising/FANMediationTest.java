/*
 * Runs ad mediation through the FAN adapter end to end, using the controller and test server from
 * MediationTestBase. It covers a privacy opt-out applied at start, an interstitial shown and
 * closed, and a reward held until close. It also covers a banner falling back from a failing MWX2
 * source and the expiry of old or invalidated ads. Each test starts from a config, requests
 * through a tier and waits for readiness with Await. It then drives the ad's last instance
 * directly and checks events and tier state.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.cyreno.Await;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.RewardedVideoAd;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class FANMediationTest extends MediationTestBase {

    @Test
    public void interstitialShowsAndCcpaOptOutSetsLdu() throws Exception {
        setStatic(MWFANAdapter.class, "started", false);
        // The privacy string is written before start and the LDU option is checked right after it,
        // so start is what applies it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YYN").commit();
        MWAdNetController controller = start(config("interstitial", src("FAN", unit("fan"))));
        assertArrayEquals(new String[] {"LDU"}, AdSettings.getDataProcessingOptions());

        MWAdTier tier = controller.getInterstitialTier();
        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        assertTrue(tier.display());
        // Idling runs whatever display posted to the main thread before the ad is driven.
        ShadowLooper.idleMainLooper();
        InterstitialAd.last().click();
        InterstitialAd.last().close();
        assertTrue(tier.getAdapters().get(0).clicked);
        // The click sets the adapter's clicked flag but adds no event. Only the dismissal is
        // recorded.
        assertEquals(List.of("dismissed FAN"), events);
        assertEquals(1, controller.getAdsShown());
    }

    @Test
    public void rewardCompletedBeforeCloseIsHeldUntilClose() throws Exception {
        MWAdTier tier = start(config("rewarded", src("FAN", unit("fan")))).getRewardedTier();
        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        assertTrue(tier.display());
        ShadowLooper.idleMainLooper();

        RewardedVideoAd.last().complete();
        // Completion alone records nothing. On close the dismissal is recorded first and the
        // reward second.
        assertTrue(events.isEmpty());
        RewardedVideoAd.last().close();
        assertEquals(List.of("dismissed FAN", "rewarded FAN"), events);
    }

    @Test
    public void bannerFallsBackToFanWhenTheFirstSourceFails() throws Exception {
        MWAdTier tier = start(config("banner",
                src("MWX2", unit("nofill"), "primaryhost", server.host()),
                src("FAN", unit("fan")))).getBannerTier();
        FrameLayout parent = new FrameLayout(activity);

        assertTrue(tier.showBanner(parent));
        Await.until(() -> parent.getChildCount() == 1);
        // The ad's own view is placed directly in parent as its only child.
        assertSame(AdView.last(), parent.getChildAt(0));
    }

    @Test
    public void oldOrInvalidatedAdIsExpired() throws Exception {
        MWAdTier tier = start(config("interstitial", src("FAN", unit("fan")))).getInterstitialTier();
        MWAdNetAdapter fan = tier.getAdapters().get(0);
        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        fan.requestStartTime -= 51 * 60000L; // FAN ads keep 50 minutes
        // Age alone makes display refuse and clears readiness, with no new request in between.
        assertFalse(tier.display());
        assertFalse(fan.isAdReady());

        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        // Invalidation is a second path to expiry, checked on a freshly loaded ad.
        InterstitialAd.last().invalidate();
        assertFalse(tier.display());
        assertFalse(tier.isAdReady());
    }
}
