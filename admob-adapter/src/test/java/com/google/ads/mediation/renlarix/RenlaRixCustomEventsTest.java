/*
 * Tests the two custom events, RenlaRixBanner and RenlaRixInterstitial, through the older
 * custom-event listener interfaces, recording calls in a RecordingHost. Each request passes a JSON
 * server parameter and an extras bundle; the tests check which source wins, that a missing app key
 * or placement fails with code 8 at once, and that onDestroy stops later callbacks. The switches
 * of RenlaRixStandIn are cleared after each test.
 */
package com.google.ads.mediation.renlarix;

import static com.google.ads.mediation.renlarix.RecordingHost.bundle;
import static com.google.ads.mediation.renlarix.RecordingHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.renlarix.sdk.RenlaRixBannerAd;
import com.renlarix.sdk.RenlaRixStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenlaRixCustomEventsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingHost host = new RecordingHost();
    /**
     * An anonymous request with no overrides; every test passes this one object unchanged.
     */
    private final MediationAdRequest request = new MediationAdRequest() {
    };
    private final RenlaRixBanner banner = new RenlaRixBanner();
    private final RenlaRixInterstitial interstitial = new RenlaRixInterstitial();

    @After
    public void resetNetwork() {
        RenlaRixStandIn.reset();
    }

    @Test
    public void bannerLoadsRendersIsClickedAndEndsOnDestroy() {
        // The placement comes from the JSON and the app key from the extras.
        banner.requestBannerAd(context, host, "{\"placementId\":\"placement\"}", new AdSize(320, 50), request, bundle("appKey", "a7"));
        idle();
        View view = (View) host.loaded;
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        idle();
        view.performClick();
        idle();
        // After onDestroy the second click is expected to record nothing, so the list holds a
        // single "clicked".
        banner.onDestroy();
        view.performClick();
        idle();

        assertTrue(view instanceof RenlaRixBannerAd);
        // No "impression" appears, as the custom-event banner listener has no impression method.
        assertEquals(List.of("loaded", "opened", "clicked"), host.events);
    }

    @Test
    public void serverJsonOverridesTheExtras() {
        // The JSON's non-empty values are used over the empty strings in the extras.
        banner.requestBannerAd(context, host, "{\"appKey\":\"a7\",\"placementId\":\"placement\"}", new AdSize(300, 250), request,
                bundle("appKey", "", "placementId", ""));
        idle();

        assertEquals(List.of("loaded"), host.events);
    }

    @Test
    public void missingKeyFailsWith8() {
        // Null extras leave the banner with no app key, and an empty placement in the extras
        // leaves the interstitial with none.
        banner.requestBannerAd(context, host, "{\"placementId\":\"placement\"}", new AdSize(320, 50), request, null);
        interstitial.requestInterstitialAd(context, host, "{\"appKey\":\"a8\"}", request, bundle("placementId", ""));

        // Both failures arrive without idle(), so a missing value is reported synchronously.
        assertEquals(List.of("failed 8", "failed 8"), host.events);
    }

    @Test
    public void interstitialLoadsAndShows() {
        interstitial.requestInterstitialAd(context, host, "{\"placementId\":\"placement\"}", request, bundle("appKey", "a8"));
        idle();
        interstitial.showInterstitial();
        idle();

        assertEquals(List.of("loaded", "opened", "closed"), host.events);
    }

    @Test
    public void notReadyInterstitialReportsOpenedThenClosed() {
        // A key that no earlier test used, with no idle() before the show, so the ad is not yet
        // loaded when showInterstitial runs.
        interstitial.requestInterstitialAd(context, host, null, request, bundle("appKey", "a8-not-ready", "placementId", "placement"));
        interstitial.showInterstitial();

        // Even an unloaded interstitial reports opened and then closed, never a show failure.
        assertEquals(List.of("opened", "closed"), host.events);
    }

    @Test
    public void onDestroyEndsTheInterstitialsCallbacks() {
        interstitial.requestInterstitialAd(context, host, null, request, bundle("appKey", "a8-destroy", "placementId", "placement"));
        idle();
        RenlaRixStandIn.noFill = true;
        // The second request has no fill, but its failure is still pending when onDestroy runs.
        interstitial.requestInterstitialAd(context, host, null, request, bundle("appKey", "a8-destroy", "placementId", "placement"));
        interstitial.onDestroy();
        idle();

        // Only the first load's "loaded" is recorded; the pending no-fill failure is dropped after
        // onDestroy.
        assertEquals(List.of("loaded"), host.events);
    }
}
