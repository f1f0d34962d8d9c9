/*
 * Exercises the MWX2 SDK's interstitial and rewardable ads directly, without mediation, against an
 * MWXAdServer started once per class. Each ad is pointed at the server with setHostname and given
 * a Recorder listener, which records each listener call as a string beginning with the method
 * name. Replies arrive off the main thread, so calls is synchronized and tests wait on it with
 * Await.until. The tests then inspect what the server saw (last query, last POST body, request and
 * tracker hit counts). They cover request building, failure handling, device id round trips,
 * payload and prefetch loading, trackers and the user identifier.
 */
package com.cyreno.mwx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyreno.Await;
import com.cyreno.Recorder;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.AdType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mwxserver.MWXAdServer;

/** Interstitial and rewarded ads requested as an app does, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MWXAdRequestTest {
    private static MWXAdServer server;
    /**
     * JUnit creates one test instance per method, so each test gets a new Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startServer() throws Exception {
        server = MWXAdServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private <T> T listener(Class<T> type) {
        return Recorder.of(type, calls);
    }

    private MWXInterstitial interstitial(String unit) {
        MWXInterstitial ad = MWXInterstitial.getInterstitial(activity, unit, Collections.singletonMap("color", "blue"));
        ad.setHostname(server.adUrl());
        ad.setListener(listener(MWXInterstitialListener.class));
        return ad;
    }

    private MWXInterstitial loadedInterstitial(String unit) throws Exception {
        MWXInterstitial ad = interstitial(unit);
        ad.loadAd();
        // Returns as soon as calls holds onInterstitialLoaded, so a test clears calls before a
        // second load, or this would return at once.
        Await.until(() -> calls.contains("onInterstitialLoaded"));
        return ad;
    }

    @Test
    public void interstitialRequestPostsDeviceContextAndNamesUnitAndKeywords() throws Exception {
        // Set before the load so the request carries it; the query check below expects "310260" to
        // arrive as mcc=310 and mnc=260.
        shadowOf(RequestData.getInstance(activity).getContext().getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
        MWXInterstitial ad = loadedInterstitial("inter-post");

        assertTrue(ad.isAdReady());
        assertEquals("creative-inter-post", ad.getAdResponse().getCreativeId());
        // Each query check passes the query as the failure message, so a mismatch shows what was
        // sent.
        assertTrue(server.lastQuery(), server.lastQuery().contains("&id=inter-post&"));
        // The keyword map entry color=blue is sent as color:blue, URL-encoded once.
        assertTrue(server.lastQuery(), server.lastQuery().contains("&q=color%3Ablue"));
        assertTrue(server.lastQuery(), server.lastQuery().contains("&mnc=260&mcc=310&"));
        JSONObject ext = new JSONObject(server.lastBody()).getJSONObject("ext");
        assertEquals(35, ext.getInt("apilevel"));
        assertEquals("native", ext.getString("fmwname"));
        assertTrue(ext.has("clickrate"));
    }

    @Test
    public void rewardedRequestPostsDeviceContextAndNamesUnitAndKeywords() throws Exception {
        MWXRewardable ad = MWXRewardable.getRewardable(activity, "rewarded-post", Collections.singletonMap("level", "3"));
        ad.setHostname(server.adUrl());
        ad.setListener(listener(MWXRewardableListener.class));
        ad.loadAd();
        Await.until(() -> calls.contains("onRewardableLoaded"));

        assertTrue(ad.isAdReady());
        assertTrue(server.lastQuery(), server.lastQuery().contains("&id=rewarded-post&"));
        // The rewardable encodes its keywords once more than the URL builder does.
        assertTrue(server.lastQuery(), server.lastQuery().contains("&q=level%253D3"));
        assertEquals(35, new JSONObject(server.lastBody()).getJSONObject("ext").getInt("apilevel"));
    }

    @Test
    public void noFillAndReplyCutOffEndInFailed() throws Exception {
        // Both units must end in onInterstitialFailed without ever loading.
        for (String unit : new String[]{"nofill-inter", "cut-inter"}) {
            calls.clear();
            MWXInterstitial ad = interstitial(unit);
            ad.loadAd();
            Await.until(() -> calls.contains("onInterstitialFailed"));

            assertFalse(ad.isAdReady());
            assertFalse(calls.contains("onInterstitialLoaded"));
            // Neither failure may log a "requested ad" line naming this unit under the MWX2 tag.
            assertFalse(ShadowLog.getLogsForTag("MWX2").stream().anyMatch(l -> l.msg.startsWith("requested ad") && l.msg.contains("id=" + unit + "&")));
        }
    }

    @Test
    public void secondRequestSendsBackTheDeviceIdTheFirstReplySet() throws Exception {
        RequestData.getInstance(activity);
        RequestData.storeMWXID("localhost", "");
        loadedInterstitial("inter-devid-1");
        assertFalse(server.lastQuery().contains("mwxid="));
        // The test expects the first reply to have set "dev-" plus the server's request count as
        // the device id, which the second query must send back.
        String deviceId = "dev-" + server.requests();

        calls.clear();
        loadedInterstitial("inter-devid-2");
        assertTrue(server.lastQuery(), server.lastQuery().contains("&mwxid=" + deviceId + "&"));
    }

    @Test
    public void loadAdPayloadLoadsWithoutRequest() throws Exception {
        int requests = server.requests();
        MWXInterstitial ad = interstitial("inter-payload");
        // The payload holds one ad with its markup, creative id and impression tracker; loading it
        // must not reach the server, so the request count stays the same.
        ad.loadAdPayload(new JSONObject().put("ads", new JSONArray().put(new JSONObject()
                .put("payload", "<html><body>payload ad</body></html>")
                .put("X-CreativeId", "creative-payload")
                .put("X-Imptracker", "https://" + server.host() + "/track/imp"))).toString());
        Await.until(() -> calls.contains("onInterstitialLoaded"));

        assertTrue(ad.isAdReady());
        assertEquals("creative-payload", ad.getAdResponse().getCreativeId());
        assertEquals(requests, server.requests());
    }

    @Test
    public void prefetchedInterstitialIsHandedOverOnNextLoadAd() throws Exception {
        // Cast to the internal Interstitial to reach setPrefetch and its private prefetchReady
        // flag.
        Interstitial ad = (Interstitial) interstitial("inter-prefetch");
        int requests = server.requests();
        ad.setPrefetch(true);
        Field prefetchReady = Interstitial.class.getDeclaredField("prefetchReady");
        prefetchReady.setAccessible(true);
        // Prefetching calls no listener method, so the test waits on the private flag; exactly one
        // request is expected.
        Await.until(() -> prefetchReady.getBoolean(ad));
        assertEquals(requests + 1, server.requests());
        assertFalse(calls.contains("onInterstitialLoaded"));

        ad.loadAd();

        // loadAd hands over the prefetched ad within the same call: onInterstitialLoaded is
        // already recorded without waiting, and no further request is made.
        assertTrue(calls.contains("onInterstitialLoaded"));
        assertTrue(ad.isAdReady());
        assertEquals("creative-inter-prefetch", ad.getAdResponse().getCreativeId());
        assertEquals(requests + 1, server.requests());
    }

    @Test
    public void interstitialPrefetchSwitchedOffDropsItsReadyAdAndItsLateReply() throws Exception {
        Interstitial ad = (Interstitial) interstitial("inter-prefetch-off");
        ad.setPrefetch(true);
        Field prefetchReady = Interstitial.class.getDeclaredField("prefetchReady");
        prefetchReady.setAccessible(true);
        Await.until(() -> prefetchReady.getBoolean(ad));

        // Switching prefetch off drops the ready prefetched ad; switching it on again starts a
        // fresh prefetch.
        ad.setPrefetch(false);
        ad.setPrefetch(true); // a new prefetch, not loaded yet
        ad.loadAd();
        // loadAd during that pending prefetch does not report a load at once.
        assertFalse(calls.contains("onInterstitialLoaded"));
        ad.setPrefetch(false); // while the new prefetch's request runs
        Await.until(() -> calls.contains("onInterstitialLoaded"));
        // Lets any late prefetch reply arrive after prefetch was switched off; the ad loaded
        // through loadAd must stay ready.
        idleAWhile();
        assertTrue(ad.isAdReady());
    }

    @Test
    public void rewardableSetPrefetchFalseMakesNoRequestAndDropsALateReply() throws Exception {
        Rewardable ad = (Rewardable) MWXRewardable.getRewardable(activity, "rewarded-noprefetch", null);
        ad.setHostname(server.adUrl());
        int requests = server.requests();

        ad.setListener(listener(MWXRewardableListener.class));
        ad.setPrefetch(true);
        ad.setPrefetch(false); // while the prefetch's request runs
        // A repeated setPrefetch(false) must send nothing.
        ad.setPrefetch(false);
        ad.loadAd();
        Await.until(() -> calls.contains("onRewardableLoaded"));
        idleAWhile();

        // One prefetch request plus one loadAd request gives exactly two.
        assertEquals(requests + 2, server.requests());
    }

    /**
     * Runs the main looper ten times with 20 ms sleeps between, about 200 ms, so replies from
     * background threads are posted and then handled.
     */
    private static void idleAWhile() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void trackersReachServerAndCountsReachNextRequest() throws Exception {
        // Baselines, so the checks hold whatever earlier tests have already counted.
        int clicks = MWXContextualParamsUtil.getClickCount(AdType.MWX_INTERSTITIAL);
        int impressions = MWXContextualParamsUtil.getImpDepth(AdType.MWX_INTERSTITIAL);
        int rewardedClicks = MWXContextualParamsUtil.getClickCount(AdType.MWX_REWARDED);
        int imp = server.hits("imp"), click = server.hits("click");
        int dismiss = server.hits("dismiss"), fail = server.hits("fail");
        MWXInterstitial ad = loadedInterstitial("inter-trackers");

        ad.impression();
        ad.click();
        ad.dismissed();
        Await.until(() -> server.hits("imp") == imp + 1 && server.hits("click") == click + 1
                && server.hits("dismiss") == dismiss + 1);
        assertFalse(ad.isAdReady());

        calls.clear();
        ad.loadAd();
        Await.until(() -> calls.contains("onInterstitialLoaded"));
        JSONObject ext = new JSONObject(server.lastBody()).getJSONObject("ext");
        // The next request's ext carries the interstitial counts, each raised by one; for example,
        // clickrate becomes 4 if 3 clicks were counted before.
        assertEquals(clicks + 1, ext.getInt("clickrate"));
        assertEquals(impressions + 1, ext.getInt("impdepth"));
        assertTrue(ext.getLong("lastclick") > 0);
        // Rewarded clicks are counted separately, so this count stays unchanged.
        assertEquals(rewardedClicks, MWXContextualParamsUtil.getClickCount(AdType.MWX_REWARDED));

        // fail sends its tracker even after the ad has loaded again.
        ad.fail();
        Await.until(() -> server.hits("fail") == fail + 1);
    }

    @Test
    public void userIdentifierIsTheAdvertisingIdWhenGivenElseTheShaOfAndroidId() {
        RequestData data = RequestData.getInstance(activity);
        ContentResolver resolver = data.getContext().getContentResolver();
        // With no advertising id, the identifier is "sha:" plus the SHA-1 hex of ANDROID_ID.
        Settings.Secure.putString(resolver, "advertising_id", null);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "1234");
        // SHA-1 of "1234"
        assertEquals("sha:7110eda4d09e062aa5e4a390b0a572ac0d2c0220", data.getUserIdentifier());

        Settings.Secure.putString(resolver, "advertising_id", "ad-id");
        // Once an advertising id is set it is used instead, prefixed "ifa:", and limit_ad_tracking
        // 1 makes isDoNotTrack true.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        assertEquals("ifa:ad-id", data.getUserIdentifier());
        assertTrue(data.isDoNotTrack());
    }
}
