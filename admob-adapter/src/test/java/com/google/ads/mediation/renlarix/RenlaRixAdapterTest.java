/*
 * Tests the Google Mobile Ads adapter and RenlaRixHelper against RenlaRixStandIn, whose static
 * switches (initFails, noFill, loadError, renderError, videoCreative, sdkVersion) a test sets
 * before acting and resetNetwork clears after it. A test drives one adapter through initialize, a
 * load and often a show, calls idle() so posted callbacks run, and compares the RecordingHost's
 * event strings with the exact expected sequence. Helpers build bundles with an app key and a
 * placement, load rewarded or native ads, and tell whether initSdk answers at once.
 */
package com.google.ads.mediation.renlarix;

import static com.google.ads.mediation.renlarix.RecordingHost.bundle;
import static com.google.ads.mediation.renlarix.RecordingHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.renlarix.sdk.AdError;
import com.renlarix.sdk.RenlaRixBannerAd;
import com.renlarix.sdk.RenlaRixStandIn;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RenlaRixAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One adapter per test; showAd and getView act on the ad that its latest load produced.
     */
    private final RenlaRixAdapter adapter = new RenlaRixAdapter();
    private final RecordingHost host = new RecordingHost();

    @After
    public void resetNetwork() {
        // The switches are static fields, so without this reset a switch set in one test would
        // stay on for every later test in the process.
        RenlaRixStandIn.reset();
    }

    private Bundle ad(String appKey) {
        // Every load gets the same placement; the tests tell cases apart by app key instead.
        return bundle("appKey", appKey, "placementId", "placement");
    }

    private void initialize(String... appKeys) {
        MediationConfiguration[] configurations = new MediationConfiguration[appKeys.length];
        // Each key gets its own configuration with the key in the bundle, never in the JSON
        // parameter.
        for (int i = 0; i < appKeys.length; i++) configurations[i] = new MediationConfiguration(bundle("appKey", appKeys[i]));
        adapter.initialize(context, host, List.of(configurations));
        idle();
    }

    private static Function1<Boolean, Unit> into(List<Boolean> answers) {
        // Appends each answer in arrival order, so a list such as [false, true, true] shows how
        // many answers came and in what sequence.
        return success -> {
            answers.add(success);
            return Unit.INSTANCE;
        };
    }

    private boolean answeredAtOnce(String appKey) {
        List<Boolean> answers = new ArrayList<>();
        RenlaRixHelper.initSdk(context, appKey, into(answers));
        // No idle() runs after initSdk, so an answer posted to the main looper is not yet in the
        // list; [true] means initSdk answered at once with success.
        return answers.equals(List.of(true));
    }

    private void loadRewarded(Bundle parameters) {
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, parameters), host.load());
        idle();
    }

    private UnifiedNativeAdMapper loadNative(String appKey) {
        adapter.loadNativeAd(new MediationNativeAdConfiguration(context, ad(appKey), new NativeAdOptions()), host.load());
        idle();
        return (UnifiedNativeAdMapper) host.loaded;
    }

    @Test
    public void initializeStartsEveryKeyOfEveryConfigurationOnce() {
        MediationConfiguration inJson = new MediationConfiguration(bundle("parameter", "{\"appKey\":\"a1-json\"}"));
        MediationConfiguration blank = new MediationConfiguration(bundle("appKey", "  "));
        // The padded " a1-bundle " and the plain "a1-bundle" both appear: one "initialized" event
        // and an at-once answer for the trimmed key show that keys are trimmed, and that the blank
        // key is skipped without failing the call.
        adapter.initialize(context, host, List.of(new MediationConfiguration(bundle("appKey", " a1-bundle ")),
                inJson, blank, new MediationConfiguration(bundle("appKey", "a1-bundle"))));
        idle();

        assertEquals(List.of("initialized"), host.events);
        assertTrue(answeredAtOnce("a1-bundle"));
        assertTrue(answeredAtOnce("a1-json"));
    }

    @Test
    public void initializeWithoutKeyOrWithEveryInitFailingFails() {
        // Only blank keys: the expected "init failed Missing AppKey" shows that no init is tried.
        initialize(" ", "");
        // With init failing, a key with a real value yields "init failed RenlaRix SDK
        // initialization error" instead.
        RenlaRixStandIn.initFails = true;
        initialize("a1-fails");

        assertEquals(List.of("init failed Missing AppKey", "init failed RenlaRix SDK initialization error"), host.events);
    }

    @Test
    public void initSucceedsWhenOneKeyDoes() {
        List<Boolean> answers = new ArrayList<>();
        // The blank key is skipped and the one good key succeeding is enough for a single true.
        RenlaRixHelper.Companion.initSdkWithMultipleAppKeys(context, new LinkedHashSet<>(List.of(" ", "a1-one")), into(answers));
        idle();

        assertEquals(List.of(true), answers);
    }

    @Test
    public void failedKeyIsTriedAgainAndQueuedCallersAreAnsweredOnce() {
        // The first init for "a1-retry" fails and answers false.
        RenlaRixStandIn.initFails = true;
        List<Boolean> answers = new ArrayList<>();
        RenlaRixHelper.initSdk(context, "a1-retry", into(answers));
        idle();
        RenlaRixStandIn.initFails = false;
        // Both calls come before idle(), so they wait for one init together; [false, true, true]
        // shows that the failed key was tried again and that each waiting caller got exactly one
        // answer.
        RenlaRixHelper.initSdk(context, "a1-retry", into(answers));
        RenlaRixHelper.initSdk(context, "a1-retry", into(answers));
        idle();

        assertEquals(List.of(false, true, true), answers);
    }

    @Test
    public void rewardedAdLoadsAndShows() {
        loadRewarded(ad("a2"));
        // The adapter itself is the loaded rewarded ad, so showAd is called on it; the reward
        // event shows an amount of 1.
        adapter.showAd(context);
        idle();

        assertEquals(List.of("loaded", "opened", "video start", "impression", "reward 1", "video complete", "closed"), host.events);
    }

    @Test
    public void showBeforeTheLoadEndsFailsWithNotLoaded() {
        loadRewarded(ad("a2"));
        // The second load starts but is never idled, so its result is not yet known when showAd
        // runs.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, ad("a2")), host.load());
        // The expected "show failed 4" with no second "loaded" shows that a show during a pending
        // load fails rather than showing the earlier ad.
        adapter.showAd(context);

        assertEquals(List.of("loaded", "show failed 4"), host.events);
    }

    @Test
    public void loadWithoutAppKeyOrPlacementFailsWithMissingAppId() {
        // Three cases: no placement, no app key, and an unparsable JSON parameter with no bundle
        // key; all three fail the same way, so bad JSON counts as missing values and does not
        // throw.
        loadRewarded(bundle("appKey", "a2"));
        loadRewarded(bundle("placementId", "placement"));
        loadRewarded(bundle("parameter", "{not json", "placementId", "placement"));

        assertEquals(List.of("failed 8 Missing App ID", "failed 8 Missing App ID", "failed 8 Missing App ID"), host.events);
    }

    @Test
    public void parametersComeFromTheBundleBeforeTheJsonParameter() {
        loadRewarded(bundle("parameter", "{\"appKey\":\"a2-json\",\"placementId\":\"placement\"}"));
        // The bundle's "a2-bundle" is used even though the JSON holds a blank appKey, and the
        // placement still comes from the JSON, so each value is looked up in the bundle first,
        // then in the JSON.
        loadRewarded(bundle("appKey", "a2-bundle", "parameter", "{\"placementId\":\"placement\",\"appKey\":\" \"}"));

        assertEquals(List.of("loaded", "loaded"), host.events);
    }

    @Test
    public void initiallyMutedIsTrueOnlyForTrueText() {
        Bundle[] parameters = {bundle("initiallyMuted", "TRUE"), bundle("initiallyMuted", "yes"), bundle()};
        // "TRUE" gives true, so the match ignores case; "yes" gives false, and an absent key gives
        // null rather than false.
        Boolean[] expected = {true, false, null};
        for (int i = 0; i < parameters.length; i++) {
            MediationRewardedAdConfiguration configuration = new MediationRewardedAdConfiguration(context, parameters[i]);
            assertEquals(expected[i], RenlaRixAdapterExtensionsKt.getInitiallyMutedOrNull(configuration));
        }
    }

    @Test
    public void noFillAndFailedInitFailTheLoad() {
        // With no fill the load fails with code 1 after init has succeeded for "a2".
        RenlaRixStandIn.noFill = true;
        loadRewarded(ad("a2"));
        RenlaRixStandIn.initFails = true;
        // A new key makes init run again; the earlier load already initialized "a2", and the
        // expected code 0 here comes from the failed init.
        loadRewarded(ad("a2-init-fails"));

        assertEquals(List.of("failed 1 Can't load RenlaRix Ad due no fill", "failed 0 RenlaRix SDK initialization error"), host.events);
    }

    @Test
    public void expiryAndAnAdErrorAfterLoadFailTheShow() {
        loadRewarded(ad("a2"));
        // Waiting one hour without a show makes the adapter report "show failed 2" during the
        // wait, before any showAd call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        loadRewarded(ad("a2"));
        // The error is set after this load has finished, so it surfaces only at show time, as code
        // 3.
        RenlaRixStandIn.renderError = AdError.AD_LOAD_ERROR;
        adapter.showAd(context);
        idle();

        assertEquals(List.of("loaded", "show failed 2", "loaded", "show failed 3"), host.events);
    }

    @Test
    public void anAdErrorBeforeLoadFailsTheLoadOfEachFormat() {
        // The same load error fails rewarded, interstitial, banner and native alike with code 3
        // and "RenlaRix ad runtime error".
        RenlaRixStandIn.loadError = AdError.AD_LOAD_ERROR;
        loadRewarded(ad("a2"));
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, ad("a3")), host.load());
        adapter.loadBannerAd(new MediationBannerAdConfiguration(context, ad("a4"), new AdSize(320, 50)), host.load());
        // Only rewarded and native call idle(); the interstitial and banner callbacks run during
        // the idle inside loadNative, still in request order.
        loadNative("a5");

        String failed = "failed 3 RenlaRix ad runtime error";
        assertEquals(List.of(failed, failed, failed, failed), host.events);
    }

    @Test
    public void interstitialAdLoadsAndShows() {
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, ad("a3")), host.load());
        idle();
        adapter.showAd(context);
        idle();

        assertEquals(List.of("loaded", "opened", "impression", "closed"), host.events);
    }

    @Test
    public void bannerIsTheViewOfTheMappedSizeAndReportsImpressionAndClick() {
        // A 336x280 request yields a view whose minimum size is 300x250, following the size
        // mapping tested below.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(context, ad("a4"), new AdSize(336, 280)), host.load());
        idle();
        View view = adapter.getView();
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        idle();
        view.performClick();
        idle();

        assertTrue(view instanceof RenlaRixBannerAd);
        // Expects "opened" and "impression" before "clicked" and "left application", so the
        // impression is reported once the attached view is shown.
        assertEquals(300, view.getMinimumWidth());
        assertEquals(250, view.getMinimumHeight());
        assertEquals(List.of("loaded", "opened", "impression", "clicked", "left application"), host.events);
    }

    @Test
    public void adMobSizeMapsToRenlaRixSize() {
        // Traced pairs: 336x280 maps to 300x250, 970x90 to 728x90, and 468x60 to 320x50; the four
        // sizes that exist are kept as they are.
        int[][] sizes = {{320, 50}, {300, 50}, {300, 250}, {728, 90}, {336, 280}, {970, 90}, {468, 60}};
        RenlaRixBannerAd.AdSize[] expected = {RenlaRixBannerAd.AdSize.BANNER_320x50, RenlaRixBannerAd.AdSize.BANNER_300x50,
                RenlaRixBannerAd.AdSize.BANNER_300x250, RenlaRixBannerAd.AdSize.BANNER_728x90,
                RenlaRixBannerAd.AdSize.BANNER_300x250, RenlaRixBannerAd.AdSize.BANNER_728x90, RenlaRixBannerAd.AdSize.BANNER_320x50};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(expected[i], RenlaRixAdapterExtensionsKt.getRenlaRixAdSize(new AdSize(sizes[i][0], sizes[i][1])));
        }
    }

    @Test
    public void nativeAdMapsItsAssetsAndTracksItsViews() {
        UnifiedNativeAdMapper mapper = loadNative("a5");
        View title = new View(context);
        View media = mapper.getMediaView();
        // Keys 3001 and 3010 register the title and the media view; the first argument is a
        // separate container view.
        mapper.trackViews(new View(context), Map.of("3001", title, "3010", media), Map.of());
        media.performClick();
        idle();
        // After untrackView the title's click is no longer reported, so the one "clicked" in the
        // list comes from the media click.
        mapper.untrackView(title);
        title.performClick();
        idle();

        assertEquals("RenlaRix test ad", mapper.getHeadline());
        assertEquals("A plain creative served by the RenlaRix stand-in", mapper.getBody());
        assertEquals("Open", mapper.getCallToAction());
        assertEquals("RenlaRix", mapper.getAdvertiser());
        assertEquals("https://ads.renlarix.example/creative/icon.png", mapper.getIcon().getUri().toString());
        assertTrue(media instanceof ImageView);
        assertEquals(1200f / 628f, mapper.getMediaContentAspectRatio(), 1e-6);
        // Both overrides are true, so the adapter reports clicks and impressions itself rather
        // than leaving them to the host library.
        assertTrue(mapper.getOverrideClickHandling() && mapper.getOverrideImpressionRecording());
        assertEquals(List.of("loaded", "opened", "impression", "clicked", "left application"), host.events);
    }

    @Test
    public void videoMediaViewIsNotClickable() {
        // With a video creative the media view is not clickable, so only the title's click
        // produces "clicked".
        RenlaRixStandIn.videoCreative = true;
        UnifiedNativeAdMapper mapper = loadNative("a5");
        View title = new View(context);
        mapper.trackViews(new View(context), Map.of("3001", title, "3010", mapper.getMediaView()), Map.of());
        // This click adds nothing to the events, while the title click after it does.
        mapper.getMediaView().performClick();
        title.performClick();
        idle();

        assertTrue(mapper.getHasVideoContent());
        assertEquals(List.of("loaded", "opened", "impression", "clicked", "left application"), host.events);
    }

    @Test
    public void versionsAreParsed() {
        VersionInfo adapterVersion = adapter.getVersionInfo();
        assertEquals("1.9.0", adapterVersion.getMajorVersion() + "." + adapterVersion.getMinorVersion() + "." + adapterVersion.getMicroVersion());
        // A suffix after the third number is dropped ("1.2.3-beta" gives 1.2.3), while too few
        // parts or a non-number ("1.2", "1.x.3") give 0.0.0.
        String[] sdkVersions = {RenlaRixStandIn.VERSION, "1.2.3-beta", "1.2", "1.x.3"};
        String[] expected = {"1.0.0", "1.2.3", "0.0.0", "0.0.0"};
        for (int i = 0; i < sdkVersions.length; i++) {
            RenlaRixStandIn.sdkVersion = sdkVersions[i];
            VersionInfo sdkVersion = adapter.getSDKVersionInfo();
            assertEquals(expected[i], sdkVersion.getMajorVersion() + "." + sdkVersion.getMinorVersion() + "." + sdkVersion.getMicroVersion());
        }
    }
}
