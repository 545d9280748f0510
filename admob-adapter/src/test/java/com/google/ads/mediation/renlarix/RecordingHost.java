/*
 * Records, as short strings appended to one list, every callback that a test's adapter or custom
 * event makes, so a test can check the whole sequence with one assertEquals. One object acts at
 * once as the initialization callback, each format's ad callback and both custom-event listeners.
 * load() returns a load callback whose onSuccess stores the ad in loaded and returns this same
 * object as the format's ad callback, so later show, click and reward calls land in the same list.
 * The static bundle and idle helpers are imported by the tests.
 */
package com.google.ads.mediation.renlarix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.List;

/** The host's side in the tests: every call that the adapter makes on it, in order, as text. */
class RecordingHost implements InitializationCompleteCallback, MediationRewardedAdCallback,
        MediationInterstitialAdCallback, MediationBannerAdCallback, MediationNativeAdCallback,
        CustomEventBannerListener, CustomEventInterstitialListener {
    /**
     * Tests compare this list with List.equals, so an extra, missing or reordered call fails them.
     */
    final List<String> events = new ArrayList<>();
    Object loaded;

    /**
     * Takes alternating keys and values: an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its last value, because putString overwrites.
     */
    static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return bundle;
    }

    static void idle() {
        // Runs the tasks queued on the main looper now, so callbacks that the code posts there are
        // recorded before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <A, C> MediationAdLoadCallback<A, C> load() {
        return new MediationAdLoadCallback<A, C>() {
            @Override
            public C onSuccess(A ad) {
                loaded = ad;
                events.add("loaded");
                // The cast is unchecked, so nothing is tested here; it works because this object
                // implements every ad callback type that a format's load asks for.
                return (C) RecordingHost.this;
            }

            @Override
            public void onFailure(AdError error) {
                events.add("failed " + error.getCode() + " " + error.getMessage());
            }
        };
    }

    @Override public void onInitializationSucceeded() { events.add("initialized"); }
    @Override public void onInitializationFailed(String error) { events.add("init failed " + error); }
    @Override public void onAdOpened() { events.add("opened"); }
    @Override public void onAdClosed() { events.add("closed"); }
    @Override public void reportAdImpression() { events.add("impression"); }
    @Override public void reportAdClicked() { events.add("clicked"); }
    /**
     * Same text as reportAdClicked, so a custom-event click and a mediation click read alike in
     * the list.
     */
    @Override public void onAdClicked() { events.add("clicked"); }
    @Override public void onAdFailedToShow(AdError error) { events.add("show failed " + error.getCode()); }
    @Override public void onUserEarnedReward(RewardItem reward) { events.add("reward " + reward.getAmount()); }
    @Override public void onVideoStart() { events.add("video start"); }
    @Override public void onVideoComplete() { events.add("video complete"); }
    @Override public void onAdLeftApplication() { events.add("left application"); }
    @Override public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
    /**
     * This overload leaves loaded unchanged; only the View overload below stores what was loaded.
     */
    @Override public void onAdLoaded() { events.add("loaded"); }

    @Override
    public void onAdLoaded(View view) {
        loaded = view;
        events.add("loaded");
    }
}
