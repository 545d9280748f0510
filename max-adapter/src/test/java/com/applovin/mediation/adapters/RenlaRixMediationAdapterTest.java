/*
 * Tests RenlaRixMediationAdapter under Robolectric. A MaxHost serves as every listener and its
 * Parameters as every parameters object, and the asserts read the short event strings the host
 * records. Static flags on RenlaRixStandIn steer the network's answers: initialization failure, no
 * fill, user clicks, render errors, untitled or video creatives. Each test builds a fresh adapter
 * and clears the adapter's static initialized flag before it, and resets those flags after it. A
 * test calls the adapter and then idles the main looper, so posted callbacks arrive before the
 * asserts.
 */
package com.applovin.mediation.adapters;

import static com.applovin.mediation.adapters.MaxHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.renlarix.sdk.AdError;
import com.renlarix.sdk.RenlaRixBannerAd;
import com.renlarix.sdk.RenlaRixStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RenlaRixMediationAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Receives every callback; tests read its events, signal, adView and nativeAd.
     */
    private final MaxHost host = new MaxHost();
    /**
     * One mutable parameters object per test, reused by every call, so a value set for one call
     * stays for the next.
     */
    private final MaxHost.Parameters parameters = new MaxHost.Parameters();
    private AppLovinSdk sdk;
    private RenlaRixMediationAdapter adapter;

    @Before
    public void createAdapter() throws Exception {
        sdk = MaxHost.sdk();
        adapter = new RenlaRixMediationAdapter(sdk);
        // The field is static, read with get(null), so without this reset a success in an earlier
        // test would make initialize answer at once.
        java.lang.reflect.Field initialized = RenlaRixMediationAdapter.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
    }

    @After
    public void resetNetwork() {
        // Clears the flags a test set so none carries into the next test.
        RenlaRixStandIn.reset();
    }

    /**
     * Parses the signal the host last received; a failed collection leaves nothing to parse.
     */
    private JSONObject signal() throws Exception {
        adapter.collectSignal(parameters, activity, host);
        idle();
        return new JSONObject(host.signal);
    }

    private View loadAdView(MaxAdFormat format, Bundle customParameters) {
        // Replaces any earlier custom_parameters in the shared parameters; null leaves the server
        // parameters as they are.
        if (customParameters != null) parameters.serverParameters.putBundle("custom_parameters", customParameters);
        adapter.loadAdViewAd(parameters, format, activity, host);
        idle();
        // Returns the most recently loaded view, so consecutive calls each get their own.
        return host.adView;
    }

    private Bundle custom(String key, Object value) {
        Bundle bundle = new Bundle();
        // Anything not Boolean is cast to String, so custom("initially_muted", "yes") stores a
        // string, not a boolean.
        if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
        else bundle.putString(key, (String) value);
        return bundle;
    }

    @Test
    public void initializeRunsOnceThenAnswersAtOnce() {
        adapter.initialize(parameters, activity, host);
        idle();
        // No idle before the assert: the second answer comes synchronously because the static flag
        // is already set.
        adapter.initialize(parameters, activity, host);

        assertEquals(List.of("INITIALIZED_SUCCESS null", "INITIALIZED_SUCCESS null"), host.events);
    }

    @Test
    public void initializeRunsAgainAfterAFailure() {
        RenlaRixStandIn.initFails = true;
        adapter.initialize(parameters, activity, host);
        idle();
        RenlaRixStandIn.initFails = false;
        // After a failure the flag stays clear, so this call runs initialization again and its
        // success is posted, arriving only at the next idle.
        adapter.initialize(parameters, activity, host);

        assertEquals(List.of("INITIALIZED_FAILURE failed to initialize RenlaRix sdk"), host.events);
        idle();
        assertEquals("INITIALIZED_SUCCESS null", host.events.get(1));
    }

    @Test
    public void signalCarriesThePrivacySettingsAndTestFlag() throws Exception {
        sdk.getSettings().setExtraParameter("consent_dialog_state", "applies");
        parameters.doNotSell = true;
        parameters.consentString = "iab-consent";
        parameters.ageRestrictedUser = false;
        parameters.testing = true;

        // The applies state gives gdpr true and a true doNotSell gives 1YY-; comparing the whole
        // string also fixes the key order.
        assertEquals("{\"gdpr\":true,\"us_privacy\":\"1YY-\",\"iab_consent\":\"iab-consent\",\"coppa\":false,\"test\":true}", signal().toString());
    }

    @Test
    public void privacySettingsThatAreOffOrUnknown() throws Exception {
        sdk.getSettings().setExtraParameter("consent_dialog_state", "does_not_apply");
        parameters.doNotSell = false;
        // With the consent string and age flag left at their defaults, neither iab_consent nor
        // coppa is written.
        assertEquals("{\"gdpr\":false,\"us_privacy\":\"1YN-\",\"test\":false}", signal().toString());

        parameters.doNotSell = null;
        // A null doNotSell, meaning unknown, puts dashes in every place after the leading digit.
        assertEquals("1---", signal().getString("us_privacy"));
    }

    @Test
    public void throwInCollectSignalReportsAFailure() {
        // Null parameters make collectSignal fail inside; the failure reaches the listener
        // synchronously instead of being thrown to the caller.
        adapter.collectSignal(null, activity, host);

        assertEquals(List.of("signal failed"), host.events);
    }

    @Test
    public void interstitialLoadsByPlacementAndFromABidAndShows() {
        adapter.loadInterstitialAd(parameters, activity, host);
        idle();
        // The second load goes through the bid response; the show then uses the same parameters.
        parameters.bidResponse = "bid-response";
        adapter.loadInterstitialAd(parameters, activity, host);
        idle();
        // Makes the shown ad report a click between displayed and hidden.
        RenlaRixStandIn.userClicks = true;
        adapter.showInterstitialAd(parameters, activity, host);
        idle();

        assertEquals(List.of("loaded", "loaded", "displayed", "clicked", "hidden"), host.events);
    }

    @Test
    public void showWithoutALoadedAdIsNotReady() {
        // No idle: both failures are reported synchronously.
        adapter.showInterstitialAd(parameters, activity, host);
        adapter.showRewardedAd(parameters, activity, host);

        assertEquals(List.of("display failed AD_NOT_READY", "display failed AD_NOT_READY"), host.events);
    }

    @Test
    public void rewardedAdLoadsShowsAndRewards() {
        adapter.loadRewardedAd(parameters, activity, host);
        idle();
        adapter.showRewardedAd(parameters, activity, host);
        idle();

        // The reward carries an empty label and a zero amount.
        assertEquals(List.of("loaded", "displayed", "rewarded '' 0", "hidden"), host.events);
    }

    @Test
    public void noFillAndExpiryFailTheLoad() {
        RenlaRixStandIn.noFill = true;
        adapter.loadRewardedAd(parameters, activity, host);
        idle();
        RenlaRixStandIn.noFill = false;
        adapter.loadInterstitialAd(parameters, activity, host);
        // A plain idle would not advance the clock; idling for an hour lets the delayed expiry of
        // the loaded interstitial fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        assertEquals(List.of("load failed NO_FILL", "loaded", "load failed AD_EXPIRED"), host.events);
    }

    @Test
    public void adViewIsLoadedShownClickedAndResized() {
        View view = loadAdView(MaxAdFormat.BANNER, custom("background_color", "#FF0000"));
        // Attaching the view is what brings displayed, once the looper is idled.
        activity.setContentView(view);
        idle();
        view.performClick();
        // Drives the banner to expand and then collapse, reported as expanded and collapsed.
        RenlaRixStandIn.resize((RenlaRixBannerAd) view, true);
        RenlaRixStandIn.resize((RenlaRixBannerAd) view, false);
        idle();

        assertEquals(List.of("loaded", "displayed", "clicked", "expanded", "collapsed"), host.events);
        // BANNER gives a minimum height of 50, and #FF0000 becomes the opaque 0xFFFF0000.
        assertEquals(50, view.getMinimumHeight());
        assertEquals(0xFFFF0000, ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void formatGivesTheSize() {
        assertEquals(90, loadAdView(MaxAdFormat.LEADER, null).getMinimumHeight());
        assertEquals(250, loadAdView(MaxAdFormat.MREC, null).getMinimumHeight());
    }

    @Test
    public void backgroundColourParsing() {
        // A 0x prefix keeps the given alpha, 0x80; an uppercase 0X prefix or non-hex digits leave
        // no background at all.
        assertEquals(0x80123456, ((ColorDrawable) loadAdView(MaxAdFormat.BANNER, custom("background_color", "0x80123456")).getBackground()).getColor());
        assertNull(loadAdView(MaxAdFormat.BANNER, custom("background_color", "0X123456")).getBackground());
        assertNull(loadAdView(MaxAdFormat.BANNER, custom("background_color", "#GGHHII")).getBackground());
    }

    @Test
    public void initiallyMutedAbsentAndSet() {
        // No initially_muted key leaves the setting unset, null; a string value, even "yes", gives
        // false.
        assertNull(RenlaRixStandIn.mutedSetting((RenlaRixBannerAd) loadAdView(MaxAdFormat.BANNER, new Bundle())));
        assertTrue(RenlaRixStandIn.mutedSetting((RenlaRixBannerAd) loadAdView(MaxAdFormat.BANNER, custom("initially_muted", true))));
        assertFalse(RenlaRixStandIn.mutedSetting((RenlaRixBannerAd) loadAdView(MaxAdFormat.BANNER, custom("initially_muted", "yes"))));
    }

    @Test
    public void bannerErrorFailsTheDisplay() {
        // The render error does not fail the load; it shows up once the banner is attached, as
        // display failed with INTERNAL_ERROR.
        RenlaRixStandIn.renderError = AdError.AD_LOAD_ERROR;
        activity.setContentView(loadAdView(MaxAdFormat.BANNER, null));
        idle();

        assertEquals(List.of("loaded", "display failed INTERNAL_ERROR"), host.events);
    }

    @Test
    public void nativeAdMapsItsAssetsAndRegistersItsViews() {
        adapter.loadNativeAd(parameters, activity, host);
        idle();
        MaxNativeAd ad = host.nativeAd;
        FrameLayout layout = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(View.generateViewId());
        layout.addView(title);
        // Only the title is bound; clicking it and clicking the media view each report clicked.
        ad.prepareViewForInteraction(new MaxNativeAdView(new MaxNativeAdViewBinder.Builder(layout).setTitleTextViewId(title.getId()).build(), activity));
        title.performClick();
        ad.getMediaView().performClick();
        idle();

        assertEquals("RenlaRix test ad", ad.getTitle());
        assertEquals("A plain creative served by the RenlaRix stand-in", ad.getBody());
        assertEquals("Open", ad.getCallToAction());
        assertEquals("RenlaRix", ad.getAdvertiser());
        assertTrue(ad.getIcon().getDrawable() instanceof ColorDrawable);
        // The aspect ratio is width over height of a 1200 by 628 creative, about 1.911.
        assertEquals(1200f / 628f, ad.getMediaContentAspectRatio(), 1e-6);
        assertEquals(List.of("loaded", "displayed", "clicked", "clicked"), host.events);
    }

    @Test
    public void templateWithoutTitleFails() {
        RenlaRixStandIn.untitledCreative = true;
        // With a template the title is required, so the untitled creative fails the load.
        parameters.serverParameters.putString("template", "medium_template_1");
        adapter.loadNativeAd(parameters, activity, host);
        idle();

        assertEquals(List.of("load failed MISSING_REQUIRED_NATIVE_AD_ASSETS"), host.events);
    }

    @Test
    public void videoMediaViewIsNotClickable() {
        RenlaRixStandIn.videoCreative = true;
        adapter.loadNativeAd(parameters, activity, host);
        idle();
        // With an empty clickable list only the media view could report a click, and for a video
        // creative it does not.
        host.nativeAd.prepareForInteraction(List.of(), new FrameLayout(activity));
        host.nativeAd.getMediaView().performClick();
        idle();

        assertEquals(List.of("loaded", "displayed"), host.events);
    }

    @Test
    public void versionsAndDestroy() {
        View banner = loadAdView(MaxAdFormat.BANNER, null);
        adapter.loadNativeAd(parameters, activity, host);
        idle();
        TextView title = new TextView(activity);
        host.nativeAd.prepareForInteraction(List.of(title), new FrameLayout(activity));
        idle();
        // After onDestroy, neither the banner click nor the native title click reports anything.
        adapter.onDestroy();
        banner.performClick();
        title.performClick();
        idle();

        assertEquals("1.9.1.0", adapter.getAdapterVersion());
        assertEquals(RenlaRixStandIn.VERSION, adapter.getSdkVersion());
        // The banner loaded but was never attached, so only the native ad reports displayed.
        assertEquals(List.of("loaded", "loaded", "displayed"), host.events);
    }
}
