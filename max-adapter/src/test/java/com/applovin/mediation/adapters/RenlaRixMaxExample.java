/*
 * Runs the RenlaRix adapter through a MAX host's calls in order under Robolectric. The sequence
 * covers two initializations, a signal, interstitials by placement and from a bid, a rewarded ad,
 * three ad view formats, two native ads, an unloaded show, versions and destroy. Parameters and
 * listeners are dynamic proxies. parameters() answers getters from a name-to-value map. listener()
 * prints each callback and keeps any View or MaxNativeAd it receives in received, under its name,
 * for the step that later attaches or clicks it. After each call idle() drains the main looper, so
 * posted callbacks print before the next step.
 */
package com.applovin.mediation.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The AppLovin MAX host's part, as it drives the adapter: it prints one line for every listener
 * call that it receives. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class RenlaRixMaxExample {
    /**
     * One proxy implements all six listener interfaces, so the same object can be passed as
     * whichever listener an adapter method expects.
     */
    private static final Class<?>[] LISTENERS = {MaxAdapter.OnCompletionListener.class, MaxSignalCollectionListener.class,
            MaxInterstitialAdapterListener.class, MaxRewardedAdapterListener.class, MaxAdViewAdapterListener.class, MaxNativeAdAdapterListener.class};
    /**
     * Likewise each parameters proxy implements all three parameter interfaces, and the caller
     * casts it to the one it needs.
     */
    private static final Class<?>[] PARAMETERS = {MaxAdapterInitializationParameters.class, MaxAdapterResponseParameters.class,
            MaxAdapterSignalCollectionParameters.class};

    /**
     * Built through create, start and resume, so the adapter is handed a live foreground activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Becomes the content view in run(), so ad views added to it are attached to the activity's
     * window.
     */
    private final LinearLayout screen = new LinearLayout(activity);
    /**
     * Filled only by callbacks whose first argument is a View or MaxNativeAd; a later such
     * callback under the same name replaces the entry.
     */
    private final Map<String, Object> received = new HashMap<>();

    @Test
    public void run() throws Exception {
        // In the tests an ad view reports displayed only once it is attached, so screen must be in
        // place before ad views are added.
        activity.setContentView(screen);
        Application application = RuntimeEnvironment.getApplication();
        // Gives the application a source path that names an existing, empty file before the SDK is
        // created from that application.
        application.getApplicationInfo().sourceDir = File.createTempFile("host", ".apk").getPath();
        AppLovinSdk sdk = AppLovinSdk.getInstance("example-sdk-key", new AppLovinSdkSettings(application), application);
        // Per the tests, this state makes the signal report gdpr as true.
        sdk.getSettings().setExtraParameter("consent_dialog_state", "applies");
        MaxAdapter adapter = adapter(sdk);

        adapter.initialize(parameters(), activity, listener("initialize"));
        idle();
        // The adapter keeps its initialization state in a static field. So this second call, and
        // every adapter created later, finds it done, and per the tests the listener is answered
        // at once.
        adapter.initialize(parameters(), activity, listener("initialize again"));
        idle();

        ((MaxSignalProvider) adapter).collectSignal(parameters("isDoNotSell", false, "isAgeRestrictedUser", false,
                "getConsentString", "example-consent", "isTesting", true), activity, listener("signal"));
        // Following the tests' mapping, the signal printed here is
        // {"gdpr":true,"us_privacy":"1YN-","iab_consent":"example-consent","coppa":false,"test":true}.
        // A false doNotSell gives 1YN-, the consent string becomes iab_consent and the age flag
        // becomes coppa.
        idle();

        MaxInterstitialAdapter interstitial = (MaxInterstitialAdapter) adapter;
        // With no getBidResponse entry that getter returns null, so this ad loads by placement;
        // fromBid adds a bid response for the second load.
        MaxAdapterResponseParameters byPlacement = parameters("getThirdPartyAdPlacementId", "interstitial-1");
        interstitial.loadInterstitialAd(byPlacement, activity, listener("interstitial"));
        idle();
        // Shows with the same parameters that loaded it; load and show callbacks print under one
        // name.
        interstitial.showInterstitialAd(byPlacement, activity, listener("interstitial"));
        idle();
        MaxAdapterResponseParameters fromBid = parameters("getThirdPartyAdPlacementId", "interstitial-2", "getBidResponse", "example-bid-response");
        interstitial.loadInterstitialAd(fromBid, activity, listener("bidding interstitial"));
        idle();
        interstitial.showInterstitialAd(fromBid, activity, listener("bidding interstitial"));
        idle();

        MaxRewardedAdapter rewarded = (MaxRewardedAdapter) adapter;
        MaxAdapterResponseParameters rewardedPlacement = parameters("getThirdPartyAdPlacementId", "rewarded-1");
        rewarded.loadRewardedAd(rewardedPlacement, activity, listener("rewarded"));
        idle();
        // Per the tests the reward prints as reward label='' amount=0.
        rewarded.showRewardedAd(rewardedPlacement, activity, listener("rewarded"));
        idle();

        Bundle customParameters = new Bundle();
        customParameters.putString("background_color", "#336699");
        customParameters.putBoolean("initially_muted", true);
        Bundle serverParameters = new Bundle();
        // The adapter reads these from the custom_parameters bundle inside the server parameters.
        // Per the tests a #RRGGBB colour becomes an opaque background and initially_muted becomes
        // the banner's muted setting.
        serverParameters.putBundle("custom_parameters", customParameters);
        // Per the tests these formats give minimum heights of 50, 90 and 250. Each is loaded by a
        // new adapter instance, under a listener named by the format's label, which is also the
        // key its view is stored under.
        for (MaxAdFormat format : new MaxAdFormat[]{MaxAdFormat.BANNER, MaxAdFormat.LEADER, MaxAdFormat.MREC}) {
            String name = format.getLabel();
            ((MaxAdViewAdapter) adapter(sdk)).loadAdViewAd(parameters("getThirdPartyAdPlacementId", name + "-1", "getServerParameters", serverParameters),
                    format, activity, listener(name));
            idle();
            // This is the view passed to the load callback. If the load failed nothing was stored,
            // so view is null and addView throws.
            View view = (View) received.get(name);
            screen.addView(view);
            // Attaching and idling lets the view report displayed; the click that follows reports
            // clicked.
            idle();
            view.performClick();
            idle();
        }

        // The empty template asks for a plain native ad. Per the tests a template load fails when
        // the creative has no title, so this step needs a titled creative.
        for (String template : new String[]{"", "medium_template_1"}) {
            String name = template.isEmpty() ? "native" : "native with template";
            Bundle nativeServerParameters = new Bundle();
            nativeServerParameters.putString("template", template);
            ((MaxNativeAdAdapter) adapter(sdk)).loadNativeAd(parameters("getThirdPartyAdPlacementId", "native-1",
                    "getServerParameters", nativeServerParameters), activity, listener(name));
            idle();
            // Registered below as the ad's only clickable view, though it is never added to the
            // layout; clicking it still reports clicked.
            TextView title = new TextView(activity);
            ((MaxNativeAd) received.get(name)).prepareForInteraction(List.of(title), screen);
            idle();
            title.performClick();
            idle();
        }

        ((MaxInterstitialAdapter) adapter(sdk)).showInterstitialAd(byPlacement, activity, listener("never loaded interstitial"));
        // The show just above goes to a fresh adapter that loaded nothing; per the tests it
        // reports display failed with AD_NOT_READY at once, without idling.
        System.out.println("[versions] adapter " + adapter.getAdapterVersion() + ", SDK " + adapter.getSdkVersion());
        // Only the first adapter is destroyed; the instances made for ad views and native ads are
        // not.
        adapter.onDestroy();
        System.out.println("[destroy] onDestroy returned");
    }

    /** MAX creates the adapter by its class name, with the AppLovin SDK. */
    private static MaxAdapter adapter(AppLovinSdk sdk) throws ReflectiveOperationException {
        // Needs a public constructor taking the AppLovinSdk; any reflective failure propagates out
        // of run() as a ReflectiveOperationException.
        return (MaxAdapter) Class.forName("com.applovin.mediation.adapters.RenlaRixMediationAdapter")
                .getConstructor(AppLovinSdk.class).newInstance(sdk);
    }

    /** The parameters of one call: each named getter gives the value after it; the others give nothing. */
    @SuppressWarnings("unchecked")
    private static <T> T parameters(Object... gettersAndValues) {
        // Arguments alternate getter name and value, so ("getThirdPartyAdPlacementId",
        // "rewarded-1") maps that one getter. An odd count throws at i + 1, and a repeated name
        // keeps its last value.
        Map<Object, Object> values = new HashMap<>();
        for (int i = 0; i < gettersAndValues.length; i += 2) values.put(gettersAndValues[i], gettersAndValues[i + 1]);
        return (T) Proxy.newProxyInstance(RenlaRixMaxExample.class.getClassLoader(), PARAMETERS, (proxy, method, args) -> {
            Object value = values.get(method.getName());
            // Looked up by method name alone, so every overload of a getter shares one value.
            if (value != null) return value;
            // A null return for a primitive type would throw from the proxy, so boolean and long
            // getters default to false and 0. Boxed getters such as isDoNotSell stay null, which
            // the tests read as unknown.
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == long.class) return 0L;
            // Each Bundle getter without an entry gets a new empty Bundle on every call. The
            // adapter can read server parameters without a null check, but changes it makes to
            // that Bundle are not kept.
            return method.getReturnType() == Bundle.class ? new Bundle() : null;
        });
    }

    /** A listener of every kind that prints each call with its values. */
    @SuppressWarnings("unchecked")
    private <T> T listener(String name) {
        return (T) Proxy.newProxyInstance(RenlaRixMaxExample.class.getClassLoader(), LISTENERS, (proxy, method, args) -> {
            // equals, hashCode and toString run on this example object, so using the proxy in a
            // map or a string prints nothing.
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            // This is how loaded ad views and native ads reach received: a View handed to a
            // format's listener becomes received.get of that format's label.
            if (args != null && args.length > 0 && (args[0] instanceof View || args[0] instanceof MaxNativeAd)) received.put(name, args[0]);
            // Methods with no arguments give args as null and print as name().
            String values = args == null ? "" : Arrays.stream(args).map(RenlaRixMaxExample::describe).collect(Collectors.joining(", "));
            System.out.println("[" + name + "] " + method.getName() + "(" + values + ")");
            return null;
        });
    }

    private static String describe(Object value) {
        if (value instanceof MaxAdapterError) {
            MaxAdapterError error = (MaxAdapterError) value;
            return "error " + error.getCode() + " '" + error.getMessage() + "'";
        }
        if (value instanceof MaxReward) {
            return "reward label='" + ((MaxReward) value).getLabel() + "' amount=" + ((MaxReward) value).getAmount();
        }
        if (value instanceof MaxNativeAd) {
            MaxNativeAd ad = (MaxNativeAd) value;
            // A missing icon prints as null; otherwise the class of the icon's drawable is shown.
            return "title='" + ad.getTitle() + "' body='" + ad.getBody() + "' callToAction='" + ad.getCallToAction() + "' advertiser='"
                    + ad.getAdvertiser() + "' icon=" + (ad.getIcon() == null ? null : ad.getIcon().getDrawable().getClass().getName()) + " mediaView="
                    + ad.getMediaView().getClass().getName() + " ratio=" + ad.getMediaContentAspectRatio();
        }
        if (value instanceof View) return "view " + value.getClass().getName();
        // Strings are quoted so an empty reward label shows as ''.
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }

    private static void idle() {
        // Runs every task now due on the paused main looper without advancing the clock, so
        // delayed tasks such as an ad's expiry do not fire here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
