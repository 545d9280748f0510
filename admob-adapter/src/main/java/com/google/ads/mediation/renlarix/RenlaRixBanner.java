/*
 * Bridges a mediation custom-event banner request to the RenlaRix SDK. requestBannerAd merges the
 * app key and placement ID from the extras bundle and the server JSON, rejects missing values,
 * stores the listener and converted size, then asks RenlaRixHelper.initSdk to initialize. Only a
 * successful init calls createAndLoadBannerAd, which builds the banner from the stored fields and
 * starts loading. SDK listener events are translated into mediation listener calls, and onDestroy
 * detaches and releases the banner.
 */
package com.google.ads.mediation.renlarix;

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

import kotlin.Unit;

import org.json.JSONObject;

public class RenlaRixBanner implements CustomEventBanner {

    /**
     * Set only after the keys pass validation and read by the SDK listener callbacks, each of
     * which checks it for null before forwarding.
     */
    private CustomEventBannerListener mediationBannerListener;
    private String placementId;
    /**
     * Boxed so that null means the server sent no mute flag, in which case setMuted is never
     * called and the SDK's own default stays.
     */
    private Boolean initiallyMuted;
    private RenlaRixBannerAd.AdSize bannerSize;
    private RenlaRixBannerAd adInstance;

    @Override
    public void requestBannerAd(@NonNull Context context, @NonNull CustomEventBannerListener mediationBannerListener, @Nullable String serverParameter, @NonNull AdSize adSize, @NonNull MediationAdRequest mediationAdRequest, @Nullable Bundle customEventExtras) {

        // Checked despite the annotation; a null context fails at once with an internal error,
        // before any SDK work.
        if (context == null) {
            mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        try {

            // Extras are read first and server JSON second, so a key present in both takes the
            // server value; for example extras appKey "a" and JSON appKey "b" leaves "b".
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
                    if (jsonObject.has(RenlaRixHelper.PARAM_NAME_INITIALLY_MUTED)) {
                        initiallyMuted = jsonObject.getBoolean(RenlaRixHelper.PARAM_NAME_INITIALLY_MUTED);
                    }
                } catch (Exception e) {
                    // Malformed JSON is only logged; values already taken from extras or from
                    // earlier JSON keys stay in effect, and the empty check below decides the
                    // outcome.
                    e.printStackTrace();
                }
            }

            // Null or empty for either key fails synchronously with code 8, without storing the
            // listener or touching the SDK.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(placementId)) {
                mediationBannerListener.onAdFailedToLoad(8);
                return;
            }

            this.mediationBannerListener = mediationBannerListener;

            // Converted before init so createAndLoadBannerAd can read it from the field once the
            // asynchronous init callback fires.
            bannerSize = RenlaRixAdapterExtensionsKt.getRenlaRixAdSize(adSize);

            RenlaRixHelper.initSdk(
                context,
                appKey,
                isSuccess -> {
                    // A false result fails the request instead of creating an ad.
                    if (isSuccess) {
                        createAndLoadBannerAd(context);
                    } else {
                        // This refers to the captured parameter, not the field, though both hold
                        // the same listener at this point.
                        if (mediationBannerListener != null)
                            mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    }

                    // The callback is a Kotlin function returning Unit, so the Java lambda must
                    // return Unit.INSTANCE explicitly.
                    return Unit.INSTANCE;
                }
            );
        } catch (Exception e) {
            // Any runtime failure in parsing or init setup is reported as an internal-error load
            // failure instead of propagating to the caller.
            e.printStackTrace();
            mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    /**
     * Relies on placementId, bannerSize and initiallyMuted having been set by requestBannerAd; the
     * listener is attached before loadAd so no early callback is missed.
     */
    private void createAndLoadBannerAd(@NonNull Context context) {
        adInstance = new RenlaRixBannerAd(context, placementId, bannerSize);

        if (initiallyMuted != null) {
            adInstance.setMuted(initiallyMuted);
        }

        adInstance.setListener(new RenlaRixBannerAd.Listener() {

            @Override
            public void onAdLoaded() {
                // The banner object itself is handed over as the view to display, which compiles
                // only because RenlaRixBannerAd is a View.
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdLoaded(adInstance);
            }

            @Override
            public void onAdNotFilled() {
                if (mediationBannerListener != null) {
                    mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }

            @Override
            public void onAdExpanded() {}

            @Override
            public void onAdCollapsed() {}

            // Rendering is what the mediation layer is told is the ad opening.
            @Override
            public void onAdRendered() {
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                if (mediationBannerListener != null)
                    mediationBannerListener.onAdClicked();
            }

            @Override
            public void onAdExpired() {
                // An expired ad is reported to mediation as a no-fill load failure.
                if (mediationBannerListener != null) {
                    mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }

            @Override
            public void onAdError(AdError adError) {
                // Only load errors fail the request; every other AdError value is ignored here.
                if (mediationBannerListener != null && adError == AdError.AD_LOAD_ERROR) {
                    mediationBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }
            }
        });

        adInstance.loadAd();
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before destroy so no SDK callback arrives after teardown, and
        // the field is nulled so a repeated call does nothing.
        if (adInstance != null) {
            adInstance.setListener(null);
            adInstance.destroy();
            adInstance = null;
        }
    }

    /**
     * Pause and resume are not forwarded to the SDK.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
