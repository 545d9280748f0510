/*
 * Bridges a mediation custom-event interstitial to the RenlaRix SDK in two phases.
 * requestInterstitialAd takes the app key and placement ID from the extras bundle, lets server
 * JSON override them, rejects missing values, keeps the listener, and calls
 * RenlaRixHelper.initSdk; only a successful init triggers createAndLoadInterstitialAd, which
 * builds and loads the ad. showInterstitial is the second phase and shows the ad only if it
 * reports loaded. SDK listener events are translated into mediation listener calls throughout, and
 * onDestroy detaches the listener.
 */
package com.google.ads.mediation.renlarix;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.renlarix.sdk.AdError;
import com.renlarix.sdk.RenlaRixInterstitialAd;

import kotlin.Unit;

import org.json.JSONObject;

public class RenlaRixInterstitial implements CustomEventInterstitial {

    /**
     * Stored only after validation; SDK callbacks and showInterstitial read it and skip the call
     * when it is null.
     */
    private CustomEventInterstitialListener mediationInterstitialListener;
    private String placementId;
    private RenlaRixInterstitialAd adInstance;

    @Override
    public void requestInterstitialAd(@NonNull Context context, @NonNull CustomEventInterstitialListener mediationInterstitialListener, @Nullable String serverParameter, @NonNull MediationAdRequest mediationAdRequest, @Nullable Bundle customEventExtras) {

        // Checked despite the annotation; a null context fails immediately with an internal error,
        // before any SDK work.
        if (context == null) {
            mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        try {

            // Extras are read before the server JSON, so a key present in both ends up with the
            // server value; unlike the banner, no mute flag is read.
            String appKey = null;
            if (customEventExtras != null) {
                if (customEventExtras.containsKey(RenlaRixHelper.PARAM_NAME_APP_KEY)) {
                    appKey = customEventExtras.getString(RenlaRixHelper.PARAM_NAME_APP_KEY);
                }
                if (customEventExtras.containsKey(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID)) {
                    placementId = customEventExtras.getString(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID);
                }
            }

            if (serverParameter != null) {
                try {
                    JSONObject jsonObject = new JSONObject(serverParameter);
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_APP_KEY)) {
                        appKey = jsonObject.getString(RenlaRixHelper.PARAM_NAME_APP_KEY);
                    }
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID)) {
                        placementId = jsonObject.getString(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID);
                    }
                } catch (Exception e) {
                    // A parse error is only logged; values already taken from extras or earlier
                    // JSON keys are kept and validated below.
                    e.printStackTrace();
                }
            }

            // Null or empty for either key fails synchronously with code 8, leaving the listener
            // field unset and the SDK untouched.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(placementId)) {
                mediationInterstitialListener.onAdFailedToLoad(8);
                return;
            }

            this.mediationInterstitialListener = mediationInterstitialListener;

            RenlaRixHelper.initSdk(
                context,
                appKey,
                isSuccess -> {
                    // A false result fails the request instead of creating an ad.
                    if (isSuccess) {
                        createAndLoadInterstitialAd(context);
                    } else {
                        // Refers to the captured parameter, not the field; both point to the same
                        // listener by this time.
                        if (mediationInterstitialListener != null)
                            mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    }

                    // initSdk expects a Kotlin function that returns Unit, so the lambda returns
                    // Unit.INSTANCE.
                    return Unit.INSTANCE;
                }
            );
        } catch (Exception e) {
            // Exceptions from parsing or init setup become an internal-error load failure instead
            // of reaching the caller.
            e.printStackTrace();
            mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }


    /**
     * Reads the placementId stored by requestInterstitialAd; the listener is set before loadAd so
     * a quick load result still reaches it.
     */
    private void createAndLoadInterstitialAd(@NonNull Context context) {
        adInstance = new RenlaRixInterstitialAd(context, placementId);

        adInstance.setListener(new RenlaRixInterstitialAd.Listener() {
            @Override
            public void onAdLoaded() {
                // No ad object is passed on; the loaded ad stays in adInstance until
                // showInterstitial uses it.
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdLoaded();
            }

            @Override
            public void onAdNotFilled() {
                if (mediationInterstitialListener != null) {
                    mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }

            @Override
            public void onAdClosed() {
                if (mediationInterstitialListener != null) {
                    mediationInterstitialListener.onAdClosed();
                }
            }

            // Rendering of the ad is reported to mediation as the ad opening.
            @Override
            public void onAdRendered() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdClicked();
            }

            // Expiry is reported to mediation as a no-fill load failure.
            @Override
            public void onAdExpired() {
                if (mediationInterstitialListener != null) {
                    mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }

            @Override
            public void onAdError(AdError adError) {
                // Only AD_LOAD_ERROR fails the request; other AdError values are dropped.
                if (mediationInterstitialListener != null && adError == AdError.AD_LOAD_ERROR) {
                    mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }
            }
        });

        adInstance.loadAd();
    }

    @Override
    public void showInterstitial() {
        // Requires a finished load; calling before onAdLoaded, or after onDestroy has nulled
        // adInstance, takes the fallback branch.
        if (adInstance != null && adInstance.isLoaded()) {
            adInstance.showAd();
        } else {
            // Ad not ready: report it as opened and immediately closed
            if (mediationInterstitialListener != null) {
                mediationInterstitialListener.onAdOpened();
                mediationInterstitialListener.onAdClosed();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the listener so SDK events no longer reach mediation, then drops the reference so
        // later showInterstitial calls take the not-ready branch.
        if (adInstance != null) {
            adInstance.setListener(null);
            adInstance = null;
        }
    }

    /**
     * Lifecycle pause and resume are not passed on to the SDK.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
