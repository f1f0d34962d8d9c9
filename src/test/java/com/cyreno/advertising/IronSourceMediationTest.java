/*
 * Drives the IronSource adapter through MWAdNetController as an app would, then checks what
 * reached the IronSource SDK: consent, do_not_sell metadata, resume and pause state, loads, shows,
 * rewards and closes. freshSdk runs before every test. It clears the adapter's two static flags by
 * reflection and resets the SDK, because both outlive a single controller; the consent test calls
 * it again mid-test to start a second controller from scratch. Ads are finished by calling
 * IronSource.close and IronSource.reward with the zone id, after idling the main looper so the
 * posted show has run.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.cyreno.Await;
import com.ironsource.mediationsdk.IronSource;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class IronSourceMediationTest extends MediationTestBase {

    @Before
    public void freshSdk() throws Exception {
        // Without this, the adapter's static flags would carry the previous test's initialization
        // and pending-load state into this one.
        setStatic(MWIronSourceAdapter.class, "initialized", false);
        setStatic(MWIronSourceAdapter.class, "IronSourceInProgress", false);
        IronSource.reset();
    }

    @Test
    public void consentLifecycleAndRevocationReachTheSdk() throws Exception {
        MWAdNetController controller = new MWAdNetController(activity, config("interstitial", src("IronSource", "is", "appid", "app", "zoneid", "z")), listener);
        // The consent flags are set before start, because the getConsent check right after start
        // depends on them.
        controller.subjectToGDPR = true;
        controller.consentObtained = true;
        controller.start();
        assertEquals(Boolean.TRUE, IronSource.getConsent());
        // With consent given and no privacy string stored, no do_not_sell metadata is set.
        assertNull(IronSource.getMetaData("do_not_sell"));

        controller.onResume();
        assertTrue(IronSource.isResumed());
        controller.onPause();
        assertFalse(IronSource.isResumed());
        controller.revokeConsent();
        assertEquals(Boolean.FALSE, IronSource.getConsent());

        // Resets the SDK so the second controller starts uninitialized; the privacy string is
        // committed before start so that start can read it.
        freshSdk();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YYN").commit();
        start(config("interstitial", src("IronSource", "is", "appid", "app", "zoneid", "z")));
        assertEquals("true", IronSource.getMetaData("do_not_sell"));
        // This controller has no GDPR flags set, so no consent value reaches the SDK.
        assertNull(IronSource.getConsent());
    }

    @Test
    public void interstitialAndRewardedLoadAndShowOneAtATime() throws Exception {
        MWAdNetController controller = start(config("interstitial", src("IronSource", "isi", "appid", "app", "zoneid", "zi"))
                .put("rewarded", new JSONArray().put(src("IronSource", "isr", "appid", "app", "zoneid", "zr"))));
        MWAdTier interstitial = controller.getInterstitialTier();
        MWAdTier rewarded = controller.getRewardedTier();

        assertTrue(interstitial.request());
        assertFalse(rewarded.request()); // refused while the interstitial load is pending
        // Only one IronSource load runs at a time: the rewarded request is accepted only once the
        // interstitial is ready.
        Await.until(interstitial::isAdReady);
        assertTrue(rewarded.request());
        Await.until(rewarded::isAdReady);

        assertTrue(interstitial.display());
        // Idling runs the posted show before the test closes the ad by its zone id.
        ShadowLooper.idleMainLooper();
        IronSource.close("zi");
        assertTrue(rewarded.display());
        ShadowLooper.idleMainLooper();
        IronSource.reward("zr");
        IronSource.close("zr");
        // The rewarded ad's dismissal is reported before its reward, even though reward was called
        // before close.
        assertEquals(List.of("dismissed IronSource", "dismissed IronSource", "rewarded IronSource"), events);

        // The adapter still holds its ready flag, but the SDK has no ad: the show fails.
        assertTrue(interstitial.display());
        ShadowLooper.idleMainLooper();
        // A failed show marks the only adapter unusable, and the tier then refuses new requests.
        assertTrue(interstitial.getAdapters().get(0).unusable);
        assertFalse(interstitial.request());
    }

    @Test
    public void loadAnsweredWhileAnotherInstanceShowsReachesTheLoadingOne() throws Exception {
        MWAdTier tier = start(config("interstitial", src("IronSource", "isa", "appid", "app", "zoneid", "za"),
                src("IronSource", "isb", "appid", "app", "zoneid", "zb"))).getInterstitialTier();
        // Both adapters go through the one IronSource SDK, so they share its listener.
        MWAdNetAdapter shown = tier.getAdapters().get(0), loading = tier.getAdapters().get(1);
        assertTrue(shown.request());
        Await.until(shown::isAdReady);

        assertTrue(loading.request());
        assertTrue(shown.display()); // takes the SDK's listener before the load is answered
        ShadowLooper.idleMainLooper();
        // The load answer that arrives while the other adapter holds the listener must still mark
        // the loading adapter ready.
        assertTrue(loading.isAdReady());
    }
}
