/*
 * Loads one RenlaRix banner for an AdMob mediation request and relays its events to the mediation
 * listener. requestBannerAd needs an Activity context, reads the app key and placement id from the
 * custom extras and then from the server JSON, and maps the requested AdMob size onto one of four
 * RenlaRix banner sizes. It then asks the shared RenlaRixHelper to initialize the SDK. Only on
 * init success does createAndLoadBannerAd build the banner from the stored fields, apply the mute
 * flag, attach a listener and start the load. onDestroy detaches the listener and destroys the
 * banner.
 */
package com.google.ads.mediation.renlarix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.renlarix.sdk.AdError;
import com.renlarix.sdk.RenlaRixBannerAd;
import com.renlarix.sdk.SdkInitListener;

import org.json.JSONObject;

/**
 * Mediation adapter that loads a RenlaRix banner once the shared SDK initialization has
 * finished, and passes the banner's events on to the mediation listener.
 */
public class RenlaRixBanner implements CustomEventBanner {

    /**
     * Stored only after the parameters pass validation, and read by the SDK callbacks; failures
     * before that point are reported through the method argument instead.
     */
    private CustomEventBannerListener mediationBannerListener;
    private RenlaRixBannerAd.AdSize bannerSize;
    private String placementId;
    private Activity activityContext;
    /**
     * Boxed so that null means the server JSON had no mute flag, in which case setMuted is never
     * called and the banner keeps its own default.
     */
    private Boolean initiallyMuted;
    private RenlaRixBannerAd adInstance;

    @Override
    public void requestBannerAd(@NonNull Context context, @NonNull CustomEventBannerListener mediationBannerListener, @Nullable String serverParameter, @NonNull AdSize adSize, @NonNull MediationAdRequest mediationAdRequest, @Nullable Bundle customEventExtras) {
        // The banner is built from activityContext, so any other context fails at once with an
        // internal error before a parameter is read.
        if (context instanceof Activity) {
            activityContext = (Activity) context;
        } else {
            mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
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
            // The JSON is read after the extras, so a key present in both takes the JSON value;
            // malformed JSON is only logged and leaves the extras' values in place.
            if (serverParameter != null) {
                try {
                    JSONObject jsonObject = new JSONObject(serverParameter);
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_APP_KEY)) {
                        appKey = jsonObject.getString(RenlaRixHelper.PARAM_NAME_APP_KEY);
                    }
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID)) {
                        placementId = jsonObject.getString(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID);
                    }
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_INITIALLY_MUTED)) {
                        initiallyMuted = jsonObject.getBoolean(RenlaRixHelper.PARAM_NAME_INITIALLY_MUTED);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A missing or empty app key or placement id fails the request with code 8, and the
            // SDK is never initialized.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(placementId)) {
                mediationBannerListener.onAdFailedToLoad(8);
                return;
            }

            this.mediationBannerListener = mediationBannerListener;

            int admobAdWidth = adSize.getWidth();
            int admobAdHeight = adSize.getHeight();
            // Only exact AdMob sizes match: a 728x90 request maps to BANNER_728x90, while anything
            // unlisted, such as 320x100, falls back to BANNER_320x50.
            if (admobAdWidth == 320 && admobAdHeight == 50)
                bannerSize = RenlaRixBannerAd.AdSize.BANNER_320x50;
            else if (admobAdWidth == 300 && admobAdHeight == 50)
                bannerSize = RenlaRixBannerAd.AdSize.BANNER_300x50;
            else if (admobAdWidth == 300 && admobAdHeight == 250)
                bannerSize = RenlaRixBannerAd.AdSize.BANNER_300x250;
            else if (admobAdWidth == 728 && admobAdHeight == 90)
                bannerSize = RenlaRixBannerAd.AdSize.BANNER_728x90;
            else
                bannerSize = RenlaRixBannerAd.AdSize.BANNER_320x50;

            // The helper calls back immediately if the SDK is already initialized, or later when a
            // shared init finishes; in both cases the banner is created only after success.
            RenlaRixHelper.getInstance().initSdk(context, appKey, new SdkInitListener() {
                @Override
                public void onInitSuccess() {
                    createAndLoadBannerAd();
                }

                @Override
                public void onInitError() {
                    if (mediationBannerListener != null)
                        mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }
            });
        }
        catch (Exception ex) {
            // Covers exceptions from reading extras, mapping the size or starting init, and
            // reports them as an internal error.
            ex.printStackTrace();
            mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    /**
     * Relies on activityContext, placementId and bannerSize already set by requestBannerAd, so it
     * must run only after that method has stored them.
     */
    private void createAndLoadBannerAd() {
        adInstance = new RenlaRixBannerAd(activityContext, placementId, bannerSize);
        if (initiallyMuted != null)
            adInstance.setMuted(initiallyMuted);

        // Loaded passes the banner view to mediation, not filled and expired both become no-fill,
        // rendered is reported as opened, and expand and collapse are dropped.
        adInstance.setListener(new RenlaRixBannerAd.Listener() {
            public void onAdLoaded() {
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdLoaded(adInstance);
            }

            public void onAdNotFilled() {
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }

            public void onAdExpanded() {
            }

            public void onAdRendered() {
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdOpened();
            }

            public void onAdClicked() {
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdClicked();
            }

            public void onAdCollapsed() {
            }

            public void onAdExpired() {
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }

            @Override
            public void onAdError(AdError adError) {
                // Only AD_LOAD_ERROR reaches mediation; any other error value is ignored.
                if (mediationBannerListener != null && adError == AdError.AD_LOAD_ERROR)
                    mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        });

        adInstance.loadAd();
    }

    @Override
    public void onDestroy() {
        // Clearing the listener before destroy keeps late events from reaching mediation, and
        // nulling the field makes a second call do nothing.
        if (adInstance != null) {
            adInstance.setListener(null);
            adInstance.destroy();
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
