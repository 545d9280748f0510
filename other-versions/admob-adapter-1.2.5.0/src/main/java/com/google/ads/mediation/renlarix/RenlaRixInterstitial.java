/*
 * Loads and shows one RenlaRix interstitial for an AdMob mediation request. requestInterstitialAd
 * needs an Activity context, reads the app key and placement id from the extras and then from the
 * server JSON, and asks the shared RenlaRixHelper to initialize the SDK. On success,
 * createAndLoadInterstitialAd builds the ad, attaches a listener that translates SDK events into
 * mediation callbacks, and starts the load. showInterstitial later shows the loaded ad, and
 * onDestroy detaches the listener.
 */
package com.google.ads.mediation.renlarix;

import android.app.Activity;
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
import com.renlarix.sdk.SdkInitListener;

import org.json.JSONObject;

/**
 * Mediation adapter for a RenlaRix interstitial. It reads parameters and initializes the SDK the
 * same way as the banner adapter, with no size or mute handling.
 */
public class RenlaRixInterstitial implements CustomEventInterstitial {

    /**
     * Set only once validation passes; the init and ad callbacks read this field rather than the
     * method argument.
     */
    private CustomEventInterstitialListener mediationInterstitialListener;
    private String placementId;
    private Activity activityContext;
    private RenlaRixInterstitialAd adInstance;

    @Override
    public void requestInterstitialAd(@NonNull Context context, @NonNull CustomEventInterstitialListener mediationInterstitialListener, @Nullable String serverParameter, @NonNull MediationAdRequest mediationAdRequest, @Nullable Bundle customEventExtras) {
        // The ad is constructed from activityContext, so a non-Activity context fails immediately
        // with an internal error.
        if (context instanceof Activity) {
            activityContext = (Activity) context;
        } else {
            mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        try {
            String appKey = null;
            if (customEventExtras != null) {
                if (customEventExtras.containsKey(RenlaRixHelper.PARAM_NAME_APP_KEY)) {
                    appKey = customEventExtras.getString(RenlaRixHelper.PARAM_NAME_APP_KEY);
                }
                if (customEventExtras.containsKey(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID)) {
                    placementId = customEventExtras.getString(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID);
                }
            }
            // JSON values override the extras for the same key; a parse error is logged and the
            // extras' values stay. No mute flag is read here.
            if (serverParameter != null) {
                try {
                    JSONObject jsonObject = new JSONObject(serverParameter);
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_APP_KEY)) {
                        appKey = jsonObject.getString(RenlaRixHelper.PARAM_NAME_APP_KEY);
                    }
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID)) {
                        placementId = jsonObject.getString(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A missing or empty app key or placement id fails the request with code 8 before any
            // SDK init.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(placementId)) {
                mediationInterstitialListener.onAdFailedToLoad(8);
                return;
            }

            this.mediationInterstitialListener = mediationInterstitialListener;

            // Init may complete synchronously when the SDK is already initialized; otherwise this
            // listener waits in the helper's queue.
            RenlaRixHelper.getInstance().initSdk(context, appKey, new SdkInitListener() {
                @Override
                public void onInitSuccess() {
                    createAndLoadInterstitialAd();
                }

                @Override
                public void onInitError() {
                    if (mediationInterstitialListener != null)
                        mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    /**
     * Uses activityContext and placementId stored by requestInterstitialAd, so it runs only from
     * the init success callback.
     */
    private void createAndLoadInterstitialAd() {
        adInstance = new RenlaRixInterstitialAd(activityContext, placementId);

        // Not filled and expired both map to no-fill, rendered is reported as opened, and loaded,
        // clicked and closed pass through unchanged.
        adInstance.setListener(new RenlaRixInterstitialAd.Listener() {
            public void onAdLoaded() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdLoaded();
            }

            public void onAdNotFilled() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }

            public void onAdRendered() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdOpened();
            }

            public void onAdClicked() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdClicked();
            }

            public void onAdClosed() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdClosed();
            }

            public void onAdExpired() {
                if (mediationInterstitialListener != null)
                    mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }

            @Override
            public void onAdError(AdError adError) {
                // Only AD_LOAD_ERROR is forwarded; other error values produce no callback.
                if (mediationInterstitialListener != null && adError == AdError.AD_LOAD_ERROR)
                    mediationInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
         });

        adInstance.loadAd();
    }

    @Override
    public void showInterstitial() {
        // When no ad is held or it is not yet loaded, an open followed at once by a close is
        // reported, so mediation still sees a complete show cycle.
        if (adInstance != null && adInstance.isLoaded()) {
            adInstance.showAd();
        } else if (mediationInterstitialListener != null) {
            mediationInterstitialListener.onAdOpened();
            mediationInterstitialListener.onAdClosed();
        }
    }

    @Override
    public void onDestroy() {
        // Once the listener is cleared, SDK events stop reaching mediation; after the field is
        // nulled, a later showInterstitial takes the open-then-close branch.
        if (adInstance != null) {
            adInstance.setListener(null);
            adInstance = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

}
