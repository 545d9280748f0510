/*
 * Plays the AppLovin MAX host for the max-adapter tests: one object receives every listener call
 * the adapter makes for initialization, signal collection and the four ad formats, and appends one
 * short string per call to events. Rewarded, banner and native callbacks pass into the
 * interstitial ones, so every format writes the same words ("loaded", "displayed", "clicked",
 * "hidden"), and the overloads that take an extras Bundle ignore it. The last banner view, native
 * ad and collected signal are kept in fields for the test to inspect. Parameters supplies the
 * per-call settings the adapter reads.
 */
package com.applovin.mediation.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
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

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The MAX host's side in the tests: every call that the adapter makes on it, in order, as text. */
public class MaxHost implements MaxAdapter.OnCompletionListener, MaxSignalCollectionListener, MaxInterstitialAdapterListener,
        MaxRewardedAdapterListener, MaxAdViewAdapterListener, MaxNativeAdAdapterListener {
    /**
     * Tests compare this list as a whole, so the order and number of calls matter.
     */
    final List<String> events = new ArrayList<>();
    /**
     * The last token from onSignalCollected; a failed collection leaves it unchanged.
     */
    String signal;
    View adView;
    MaxNativeAd nativeAd;

    /** The AppLovin SDK as the host has it; initializeSdk is never called, as it would go to the network. */
    static AppLovinSdk sdk() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        // Before AppLovinSdk.getInstance runs, the application's sourceDir is set to a file that
        // exists; each call creates another temp file.
        application.getApplicationInfo().sourceDir = File.createTempFile("host", ".apk").getPath();
        // Settings are built from the same application that is passed as the context.
        return AppLovinSdk.getInstance("host-sdk-key", new AppLovinSdkSettings(application), application);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(MaxAdapterError error) {
        try {
            // Looks through the public fields of MaxAdapterError for the one holding this exact
            // instance.
            for (Field field : MaxAdapterError.class.getFields()) {
                // Compares with ==, so only the shared constants match; an error built elsewhere
                // falls through to the fallback.
                if (field.get(null) == error) return field.getName();
            }
        } catch (IllegalAccessException exception) {
            throw new AssertionError(exception);
        }
        // The fallback for an error that is no constant; null gives "null".
        return String.valueOf(error);
    }

    /**
     * Records the status constant and the message; a null message prints as "null".
     */
    @Override public void onCompletion(MaxAdapter.InitializationStatus status, String message) { events.add(status + " " + message); }
    @Override public void onSignalCollected(String token) { signal = token; events.add("signal"); }
    /**
     * The error text is dropped, so tests only see that collection failed.
     */
    @Override public void onSignalCollectionFailed(String error) { events.add("signal failed"); }
    @Override public void onInterstitialAdLoaded() { events.add("loaded"); }
    /**
     * Every extras overload hands off to the plain method, so the extras never reach events.
     */
    @Override public void onInterstitialAdLoaded(Bundle extras) { onInterstitialAdLoaded(); }
    @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { events.add("load failed " + name(error)); }
    @Override public void onInterstitialAdDisplayed() { events.add("displayed"); }
    @Override public void onInterstitialAdDisplayed(Bundle extras) { onInterstitialAdDisplayed(); }
    @Override public void onInterstitialAdClicked() { events.add("clicked"); }
    @Override public void onInterstitialAdClicked(Bundle extras) { onInterstitialAdClicked(); }
    @Override public void onInterstitialAdHidden() { events.add("hidden"); }
    @Override public void onInterstitialAdHidden(Bundle extras) { onInterstitialAdHidden(); }
    @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error) { events.add("display failed " + name(error)); }
    /**
     * Rewarded events are written with the interstitial words, so the event text does not show the
     * format.
     */
    @Override public void onRewardedAdLoaded() { onInterstitialAdLoaded(); }
    @Override public void onRewardedAdLoaded(Bundle extras) { onInterstitialAdLoaded(); }
    @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { onInterstitialAdLoadFailed(error); }
    @Override public void onRewardedAdDisplayed() { onInterstitialAdDisplayed(); }
    @Override public void onRewardedAdDisplayed(Bundle extras) { onInterstitialAdDisplayed(); }
    @Override public void onRewardedAdDisplayFailed(MaxAdapterError error) { onInterstitialAdDisplayFailed(error); }
    @Override public void onRewardedAdClicked() { onInterstitialAdClicked(); }
    @Override public void onRewardedAdClicked(Bundle extras) { onInterstitialAdClicked(); }
    @Override public void onRewardedAdHidden() { onInterstitialAdHidden(); }
    @Override public void onRewardedAdHidden(Bundle extras) { onInterstitialAdHidden(); }
    @Override public void onRewardedAdVideoStarted() { events.add("video started"); }
    @Override public void onRewardedAdVideoCompleted() { events.add("video completed"); }
    /**
     * Records the label and amount, so a test can check both values of the reward the adapter
     * built.
     */
    @Override public void onUserRewarded(MaxReward reward) { events.add("rewarded '" + reward.getLabel() + "' " + reward.getAmount()); }
    /**
     * Keeps the banner view for the test, then records "loaded" like every other format.
     */
    @Override public void onAdViewAdLoaded(View view) { adView = view; onInterstitialAdLoaded(); }
    @Override public void onAdViewAdLoaded(View view, Bundle extras) { onAdViewAdLoaded(view); }
    @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { onInterstitialAdLoadFailed(error); }
    @Override public void onAdViewAdDisplayed() { onInterstitialAdDisplayed(); }
    @Override public void onAdViewAdDisplayed(Bundle extras) { onInterstitialAdDisplayed(); }
    @Override public void onAdViewAdDisplayFailed(MaxAdapterError error) { onInterstitialAdDisplayFailed(error); }
    @Override public void onAdViewAdClicked() { onInterstitialAdClicked(); }
    @Override public void onAdViewAdClicked(Bundle extras) { onInterstitialAdClicked(); }
    @Override public void onAdViewAdHidden() { onInterstitialAdHidden(); }
    @Override public void onAdViewAdHidden(Bundle extras) { onInterstitialAdHidden(); }
    @Override public void onAdViewAdExpanded() { events.add("expanded"); }
    @Override public void onAdViewAdCollapsed() { events.add("collapsed"); }
    /**
     * Keeps the native ad for the test to inspect its assets; the extras are ignored.
     */
    @Override public void onNativeAdLoaded(MaxNativeAd ad, Bundle extras) { nativeAd = ad; onInterstitialAdLoaded(); }
    @Override public void onNativeAdLoadFailed(MaxAdapterError error) { onInterstitialAdLoadFailed(error); }
    @Override public void onNativeAdDisplayed(Bundle extras) { onInterstitialAdDisplayed(); }
    @Override public void onNativeAdClicked() { onInterstitialAdClicked(); }

    /** The host's parameters of one call; public, as the adapter reads the privacy settings by reflection. */
    public static class Parameters implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters,
            MaxAdapterSignalCollectionParameters {
        /**
         * The same Bundle on every call, so a test can put server values into it before calling
         * the adapter.
         */
        final Bundle serverParameters = new Bundle();
        /**
         * Given back as getThirdPartyAdPlacementId; a test can change or clear it to try a missing
         * placement.
         */
        String placementId = "placement";
        String bidResponse;
        /**
         * The consent string, doNotSell and ageRestrictedUser start out null, meaning not set,
         * until a test assigns them.
         */
        String consentString;
        Boolean doNotSell;
        Boolean ageRestrictedUser;
        boolean testing;

        @Override public String getAdUnitId() { return "ad-unit"; }
        @Override public Map<String, Object> getLocalExtraParameters() { return Map.of(); }
        @Override public Bundle getServerParameters() { return serverParameters; }
        @Override public Bundle getCustomParameters() { return new Bundle(); }
        /**
         * Always null, so these tests never pass a consent answer through this getter.
         */
        @Override public Boolean hasUserConsent() { return null; }
        @Override public Boolean isAgeRestrictedUser() { return ageRestrictedUser; }
        @Override public Boolean isDoNotSell() { return doNotSell; }
        @Override public String getConsentString() { return consentString; }
        @Override public boolean isTesting() { return testing; }
        @Override public String getThirdPartyAdPlacementId() { return placementId; }
        @Override public String getBidResponse() { return bidResponse; }
        /**
         * Always 0; only bidResponse varies between tests.
         */
        @Override public long getBidExpirationMillis() { return 0; }
        /**
         * Always INTERSTITIAL, whichever format a test loads with these parameters.
         */
        @Override public MaxAdFormat getAdFormat() { return MaxAdFormat.INTERSTITIAL; }
    }
}
