/*
 * Runs the MWX2 adapter through MWAdNetController against MWXAdServer, covering interstitials,
 * rewarded ads, banners, FAN bids carried in MWX2 replies, and config errors. Each test takes a
 * fresh unit id from unit(), then plays the shown ad through the SDK's own objects (close buttons,
 * WebView clients, the last FAN InterstitialAd). It checks the listener events collected in
 * events. Server effects are read by counting tracker hits before and after an action, waiting
 * with Await.until because trackers are sent asynchronously.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyreno.Await;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.facebook.ads.InterstitialAd;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class MWX2MediationTest extends MediationTestBase {

    @Test
    public void interstitialLoadsShowsIsDismissedAndRequestsAgainWithNewTargets() throws Exception {
        String unit = unit("inter");
        MWAdNetController controller = start(config("interstitial", src("MWX2", unit, "primaryhost", server.host(), "price", 0.5)));
        MWAdTier tier = controller.getInterstitialTier();
        MWAdNetAdapter mwx = tier.getAdapters().get(0);
        // The count is taken first because the server is shared by every test, so only this test's
        // dismissal tracker is awaited.
        int dismissals = server.hits("dismiss");

        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        // The expected 1.25 differs from the configured 0.5, so getAdPrice does not report the
        // config's price.
        assertEquals(1.25, mwx.getAdPrice(), 0);
        assertTrue(mwx.getAdResponseInfo().contains("\"creativeId\":\"creative-" + unit + "\""));

        assertTrue(tier.display());
        // The test relies on getInterstitial returning the instance the adapter loaded for this
        // unit, so its close button dismisses the shown ad.
        Interstitial.getInterstitial(activity, unit, null).getMraidViewController().getCloseButton().performClick();
        assertEquals(List.of("dismissed MWX2"), events);
        assertEquals(1, controller.getAdsShown());
        Await.until(() -> server.hits("dismiss") > dismissals);

        controller.consentObtained = true; // the user consented after the first ad
        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        // Interstitial keywords are decoded once and matched as key:value pairs. mwadslot is 2 for
        // this second request, and consent set after start is still sent.
        String keywords = Uri.decode(server.lastQuery());
        assertTrue(keywords, keywords.contains("mwadslot:2") && keywords.contains("consent:1"));
    }

    @Test
    public void fanBidIsLoadedAndShownThroughFan() throws Exception {
        String unit = unit("bid");
        MWAdNetController controller = start(config("interstitial",
                src("MWX2", unit, "primaryhost", server.host(), "zoneid", "fan-placement", "appid", "fan-app", "price", 0.4)));
        MWAdTier tier = controller.getInterstitialTier();
        // Waits for the controller's FAN token so that the first request can carry it as fbtoken.
        Await.until(() -> controller.FBToken != null);

        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        assertTrue(server.lastQuery().contains("fbtoken"));
        assertEquals(1.25, tier.getAdapters().get(0).getAdPrice(), 0);

        // Baselines taken before the show, so only the trackers fired by this FAN show are
        // awaited.
        int imps = server.hits("imp"), clicks = server.hits("click"), dismissals = server.hits("dismiss");
        assertTrue(tier.display());
        // Idling runs the posted FAN show, so InterstitialAd.last() is the ad shown for this bid.
        ShadowLooper.idleMainLooper();
        InterstitialAd.last().click();
        InterstitialAd.last().close();
        // After the FAN close, the MWX2 interstitial for the unit no longer holds an ad response.
        assertNull(Interstitial.getInterstitial(activity, unit, null).getAdResponse());
        assertEquals(List.of("dismissed MWX2"), events);
        Await.until(() -> server.hits("imp") > imps && server.hits("click") > clicks && server.hits("dismiss") > dismissals);
    }

    @Test
    public void failedFanBidTracksItsFailUrlAndLetsTheUnitRequestAgain() throws Exception {
        String unit = unit("bid");
        MWAdNetController controller = start(config("interstitial",
                src("MWX2", unit, "primaryhost", server.host(), "zoneid", "", "appid", "fan-app")));
        MWAdTier tier = controller.getInterstitialTier();
        Await.until(() -> controller.FBToken != null);
        int requests = server.requests(), fails = server.hits("fail");

        assertTrue(tier.request()); // the FAN load of the bid fails: no placement id
        Await.until(() -> server.hits("fail") > fails);
        // The failed FAN load leaves the tier not ready, but the tier still accepts the next
        // request.
        assertFalse(tier.isAdReady());

        assertTrue(tier.request());
        // The count rises by two: the failed bid's request and the retry.
        Await.until(() -> server.requests() == requests + 2);
    }

    @Test
    public void rewardedAdRewardsTheApp() throws Exception {
        String unit = unit("rewarded");
        MWAdNetController controller = start(config("rewarded", src("MWX2", unit, "primaryhost", server.host())));
        MWAdTier tier = controller.getRewardedTier();
        // Consent is set after start but before the request, and it still shows in the keywords as
        // consent=1.
        controller.consentObtained = true;

        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        // Rewarded keywords are encoded twice, so they are decoded twice before being matched as
        // key=value pairs.
        String keywords = Uri.decode(Uri.decode(server.lastQuery()));
        assertTrue(keywords, keywords.contains("mwadslot=1") && keywords.contains("consent=1"));
        assertTrue(tier.display());
        MraidInterstitialViewController ad = Rewardable.getRewardable(activity, unit, null).getMraidViewController();
        // The reward bridge call is fed straight to the WebView client, as if the creative had
        // sent it.
        shadowOf(ad.getWebView()).getWebViewClient().shouldOverrideUrlLoading(ad.getWebView(), "mraid://MWX2Reward");
        ad.getCloseButton().performClick();
        // The dismissal is reported first, then the reward earned before it.
        assertEquals(List.of("dismissed MWX2", "rewarded MWX2"), events);

        assertTrue(tier.request()); // the next ad is closed before it sends its reward
        Await.until(tier::isAdReady);
        assertTrue(tier.display());
        Rewardable.getRewardable(activity, unit, null).getMraidViewController().getCloseButton().performClick();
        // Without the reward call, only a dismissal is reported.
        assertEquals(List.of("dismissed MWX2", "rewarded MWX2", "dismissed MWX2"), events);
    }

    @Test
    public void bannerLandsInTheAppsViewGroupAndReplacesTheLastOne() throws Exception {
        MWAdNetController controller = start(config("banner", src("MWX2", unit("banner"), "primaryhost", server.host())));
        MWAdTier tier = controller.getBannerTier();
        MWAdNetAdapter mwx = tier.getAdapters().get(0);
        FrameLayout parent = new FrameLayout(activity);

        // Two rounds: the second showBanner must replace the first banner in parent rather than
        // add a second view.
        for (int shown = 0; shown < 2; shown++) {
            assertTrue(tier.showBanner(parent));
            // bannerView is read by reflection; it is the MWXBanner the adapter puts in parent.
            MWXBanner banner = (MWXBanner) field(mwx, "bannerView");
            Await.until(() -> banner.getChildCount() > 0);
            WebView web = (WebView) banner.getChildAt(0);
            // The test finishes the page load itself, through the client recorded by Robolectric's
            // WebView shadow.
            shadowOf(web).getWebViewClient().onPageFinished(web, null);
            assertEquals(1, parent.getChildCount());
            assertSame(banner, parent.getChildAt(0));
            assertEquals(shown, controller.getAdsShown()); // the banner before was cleared
        }
        tier.clearBanner();
        assertEquals(0, parent.getChildCount());
        // getAdsShown counts a banner when it is cleared: 0 after the first round, 1 once the
        // second replaced it, and 2 after clearBanner.
        assertEquals(2, controller.getAdsShown());
    }

    @Test
    public void configErrorsLeaveTheAdapterUnusedWhileOthersServe() throws Exception {
        // Source 0 has no primaryhost, and source 1 sets a FAN zoneid without an appid; both are
        // expected to be config errors. Source 2's nofill unit gets no ad, so the tier must fall
        // through to the FAN source.
        MWAdTier tier = start(config("interstitial",
                src("MWX2", unit("inter")),
                src("MWX2", unit("inter"), "primaryhost", server.host(), "zoneid", "fan-placement"),
                src("MWX2", unit("nofill"), "primaryhost", server.host()),
                src("FAN", unit("fan")))).getInterstitialTier();
        List<MWAdNetAdapter> adapters = tier.getAdapters();
        assertTrue(adapters.get(0).unusable && adapters.get(1).unusable);
        // Exactly two "Config error" lines are expected under the controller's tag, one per broken
        // source.
        assertEquals(2, ShadowLog.getLogsForTag(MWAdNetController.TAG).stream().filter(l -> l.msg.startsWith("Config error")).count());

        assertTrue(tier.request());
        Await.until(tier::isAdReady);
        assertFalse(adapters.get(2).isAdReady()); // no fill moved on to FAN
        assertTrue(adapters.get(3).isAdReady());
    }
}
