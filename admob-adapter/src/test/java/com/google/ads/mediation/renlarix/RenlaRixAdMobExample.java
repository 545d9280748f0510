/*
 * Runs one whole session as the Google Mobile Ads host would. It initializes with two
 * configurations, loads and shows a rewarded and an interstitial ad, loads and clicks two banner
 * sizes, and loads a native ad and tracks its views. It then drives the two custom events, the
 * lifecycle initializer, the version getters and a load that has no placement. After every step
 * idle() runs, so callbacks posted to the main looper reach the step's Host before the next step
 * casts and uses the ad that Host.ad holds. It asserts nothing; its output is the printed lines.
 */
package com.google.ads.mediation.renlarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.renlarix.sdk.RenlaRixAppLifecycleInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The Google Mobile Ads host's part, as it drives the adapter and the two custom events: it prints
 * one line for every call that it receives. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class RenlaRixAdMobExample {
    /**
     * The class is loaded by name, as the host does, so every use goes through reflection and
     * needs a public no-argument constructor.
     */
    private static final String ADAPTER = "com.google.ads.mediation.renlarix.RenlaRixAdapter";
    private static final String APP_KEY = "example-app-key";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built through its setup lifecycle, because showAd and the custom events take an Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout screen = new LinearLayout(activity);

    @Test
    public void run() throws Throwable {
        // Banners and native views are added to screen, so they sit in a live activity's layout
        // before they are clicked.
        activity.setContentView(screen);
        Host init = new Host("initialize");
        // The second configuration carries its key only inside the JSON "parameter" string, so
        // both ways of passing an app key run in one initialize call.
        adapter().initialize(context, init, List.of(new MediationConfiguration(parameters(APP_KEY)),
                new MediationConfiguration(bundle("parameter", "{\"appKey\":\"example-app-key-2\"}"))));
        idle();

        Host rewarded = new Host("rewarded");
        adapter().loadRewardedAd(new MediationRewardedAdConfiguration(context, parameters(APP_KEY, "placementId", "rewarded-1")), rewarded.load());
        // This idle lets onSuccess fill rewarded.ad before the cast below; if the load failed
        // instead, ad stays null and the show throws NullPointerException.
        idle();
        ((MediationRewardedAd) rewarded.ad).showAd(activity);
        idle();

        Host interstitial = new Host("interstitial");
        adapter().loadInterstitialAd(new MediationInterstitialAdConfiguration(context, parameters(APP_KEY, "placementId", "interstitial-1")), interstitial.load());
        idle();
        ((MediationInterstitialAd) interstitial.ad).showAd(activity);
        idle();

        // One pass per size, each with a new Host so the printed tags stay apart; the adapter test
        // expects 336x280 to yield a 300x250 banner.
        for (AdSize size : new AdSize[]{new AdSize(320, 50), new AdSize(336, 280)}) {
            Host banner = new Host("banner " + size.getWidth() + "x" + size.getHeight());
            adapter().loadBannerAd(new MediationBannerAdConfiguration(context, parameters(APP_KEY, "placementId", "banner-1"), size), banner.load());
            idle();
            View view = ((MediationBannerAd) banner.ad).getView();
            banner.print("getView " + view.getClass().getName());
            // The view is attached before the click, as the adapter test also does before it
            // expects an impression.
            screen.addView(view);
            idle();
            view.performClick();
            idle();
        }

        Host nativeAd = new Host("native");
        adapter().loadNativeAd(new MediationNativeAdConfiguration(context, parameters(APP_KEY, "placementId", "native-1"), new NativeAdOptions()), nativeAd.load());
        idle();
        UnifiedNativeAdMapper mapper = (UnifiedNativeAdMapper) nativeAd.ad;
        // Prints every mapped asset; getIcon() and getMediaView() are dereferenced directly, so a
        // native ad without an icon or media view would throw here.
        nativeAd.print("mapper headline='" + mapper.getHeadline() + "' body='" + mapper.getBody() + "' callToAction='" + mapper.getCallToAction()
                + "' advertiser='" + mapper.getAdvertiser() + "' icon=" + mapper.getIcon().getUri() + " mediaView=" + mapper.getMediaView().getClass().getName()
                + " ratio=" + mapper.getMediaContentAspectRatio() + " video=" + mapper.getHasVideoContent());
        TextView headline = new TextView(activity);
        // Registers a headline view under key 3001 and the mapper's own media view under key 3010,
        // the same keys the adapter test uses; the empty second map gives no non-clickable views.
        mapper.trackViews(screen, Map.of("3001", headline, "3010", mapper.getMediaView()), Map.of());
        idle();
        headline.performClick();
        idle();
        // Untracking after the click stops the headline from reporting further clicks, as the
        // adapter test checks.
        mapper.untrackView(screen);

        Host customBanner = new Host("custom event banner");
        // The custom event is also made by class name, so it too needs a public no-argument
        // constructor.
        CustomEventBanner banner = (CustomEventBanner) Class.forName("com.google.ads.mediation.renlarix.RenlaRixBanner").getDeclaredConstructor().newInstance();
        // The server parameter is JSON with only the placement, and the app key comes from the
        // extras bundle, the last argument.
        banner.requestBannerAd(activity, customBanner, "{\"placementId\":\"banner-2\"}", new AdSize(320, 50), new MediationAdRequest() {
        }, bundle("appKey", APP_KEY));
        idle();
        // onAdLoaded(View) stored the banner in ad; after a failed load ad is null and this cast
        // throws.
        screen.addView((View) customBanner.ad);
        idle();
        ((View) customBanner.ad).performClick();
        idle();
        // After onDestroy, the custom-events test expects no more callbacks from this banner.
        banner.onDestroy();

        Host customInterstitial = new Host("custom event interstitial");
        CustomEventInterstitial interstitialEvent = (CustomEventInterstitial) Class.forName("com.google.ads.mediation.renlarix.RenlaRixInterstitial").getDeclaredConstructor().newInstance();
        // Here the JSON carries both the app key and the placement and the extras are null, the
        // reverse of the banner's split.
        interstitialEvent.requestInterstitialAd(activity, customInterstitial, "{\"appKey\":\"" + APP_KEY + "\",\"placementId\":\"interstitial-2\"}", new MediationAdRequest() {
        }, null);
        idle();
        interstitialEvent.showInterstitial();
        idle();
        interstitialEvent.onDestroy();

        // The lifecycle test expects this call to store the application context and to log, not
        // throw, on a null context.
        RenlaRixAppLifecycleInitializer.init(context);
        System.out.println("[lifecycle] RenlaRixAppLifecycleInitializer.init returned");

        Adapter adapter = adapter();
        System.out.println("[versions] adapter " + version(adapter.getVersionInfo()) + ", SDK " + version(adapter.getSDKVersionInfo()));

        Host noPlacement = new Host("rewarded without placement id");
        // Only the app key is given, so the adapter test expects this load to fail with code 8 and
        // "Missing App ID", printed through onFailure.
        adapter().loadRewardedAd(new MediationRewardedAdConfiguration(context, parameters(APP_KEY)), noPlacement.load());
        idle();
    }

    /** The host makes a new adapter, by its class name, for every initialization and load. */
    private static Adapter adapter() throws ReflectiveOperationException {
        // Each call makes a new instance, so whatever one step leaves for a later step lives in
        // static state, not in this object.
        return (Adapter) Class.forName(ADAPTER).getDeclaredConstructor().newInstance();
    }

    /**
     * The app key is put after the other pairs, so it replaces any "appKey" among them.
     */
    private static Bundle parameters(String appKey, String... more) {
        Bundle bundle = bundle(more);
        bundle.putString("appKey", appKey);
        return bundle;
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return bundle;
    }

    private static String version(VersionInfo version) {
        // Joins major, minor and micro with dots; the adapter test expects "1.9.0" for the adapter
        // itself.
        return version.getMajorVersion() + "." + version.getMinorVersion() + "." + version.getMicroVersion();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every callback that the host receives, printed as one line with its values. */
    private static class Host implements InitializationCompleteCallback, MediationRewardedAdCallback, MediationInterstitialAdCallback,
            MediationBannerAdCallback, MediationNativeAdCallback, CustomEventBannerListener, CustomEventInterstitialListener {
        /**
         * Tag that starts every printed line, so output from interleaved steps can be told apart.
         */
        private final String name;
        /**
         * The last ad that this Host's load callback or onAdLoaded(View) delivered; null until
         * then.
         */
        private Object ad;

        Host(String name) {
            this.name = name;
        }

        void print(String line) {
            System.out.println("[" + name + "] " + line);
        }

        @SuppressWarnings("unchecked")
        <A, C> MediationAdLoadCallback<A, C> load() {
            // The ad is kept in this Host and the Host is returned as the format's ad callback, so
            // that ad's show, click and reward calls print under the same tag.
            return new MediationAdLoadCallback<A, C>() {
                @Override
                public C onSuccess(A loaded) {
                    ad = loaded;
                    print("onSuccess " + loaded.getClass().getName());
                    // Unchecked cast; Host implements every format's callback interface, so each
                    // load receives a usable callback.
                    return (C) Host.this;
                }

                @Override
                public void onFailure(AdError error) {
                    // Prints the domain too, so an error from the adapter can be told apart from
                    // one raised by the host library.
                    print("onFailure code=" + error.getCode() + " message='" + error.getMessage() + "' domain=" + error.getDomain());
                }
            };
        }

        @Override public void onInitializationSucceeded() { print("onInitializationSucceeded"); }
        @Override public void onInitializationFailed(String error) { print("onInitializationFailed '" + error + "'"); }
        @Override public void onAdOpened() { print("onAdOpened"); }
        @Override public void onAdClosed() { print("onAdClosed"); }
        @Override public void reportAdImpression() { print("reportAdImpression"); }
        @Override public void reportAdClicked() { print("reportAdClicked"); }
        @Override public void onAdClicked() { print("onAdClicked"); }
        @Override public void onAdLeftApplication() { print("onAdLeftApplication"); }
        @Override public void onVideoStart() { print("onVideoStart"); }
        @Override public void onVideoComplete() { print("onVideoComplete"); }
        @Override public void onAdFailedToShow(AdError error) { print("onAdFailedToShow code=" + error.getCode() + " message='" + error.getMessage() + "'"); }
        /**
         * Prints both type and amount, since the reward comes from the adapter, not from the host.
         */
        @Override public void onUserEarnedReward(RewardItem reward) { print("onUserEarnedReward type='" + reward.getType() + "' amount=" + reward.getAmount()); }
        @Override public void onAdFailedToLoad(int errorCode) { print("onAdFailedToLoad code=" + errorCode); }
        @Override public void onAdLoaded() { print("onAdLoaded"); }

        @Override
        public void onAdLoaded(View view) {
            // The custom-event banner reports its view here rather than through onSuccess, so ad
            // is set in this method too.
            ad = view;
            print("onAdLoaded view=" + view.getClass().getName());
        }
    }
}
