/*
 * Connects AppLovin MAX mediation to the RenlaRix SDK for banner-sized and interstitial ads.
 * initialize sets up the SDK once per process, guarded by static state that every adapter instance
 * shares. Each load method builds a RenlaRix ad object, keeps it in an instance field and attaches
 * a listener that turns RenlaRix callbacks into MAX listener calls. Banner loads also read an
 * optional background colour from the server's custom parameters. showInterstitialAd depends on an
 * earlier load on the same instance, and onDestroy drops the stored ads.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.renlarix.sdk.AdError;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.RenlaRixBannerAd;
import com.renlarix.sdk.RenlaRixInterstitialAd;
import com.renlarix.sdk.SdkInitListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class RenlaRixMediationAdapter
        extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter {
    /**
     * Key in the server parameter bundle that holds the RenlaRix app key, read only by initialize.
     */
    private static final String PARAM_NAME_APP_KEY             = "app_id";
    /**
     * Key of the nested Bundle of custom server parameters, which getServerCustomParams looks up.
     */
    private static final String PARAM_NAME_CUSTOM_PARAMS_JSON  = "custom_parameters";
    /**
     * Custom-parameter key for the banner background colour, given as a hex string with an
     * optional "#" or "0x" prefix.
     */
    private static final String PARAM_NAME_BG_COLOR            = "background_color";
    /**
     * Main-thread handler, so the SDK's init call runs on the UI thread whatever thread initialize
     * is called from.
     */
    private              Handler handler                       = new Handler(Looper.getMainLooper());
    /**
     * Static, so the once-only init guard is shared by every adapter instance in the process.
     */
    private static final AtomicBoolean             initialized          = new AtomicBoolean();
    /**
     * Also static, so later initialize calls on other instances report the outcome of the first
     * one's init.
     */
    private static       MaxAdapter.InitializationStatus initializationStatus;
    /**
     * Set by loadAdViewAd and released by onDestroy, so a new banner load replaces the earlier
     * reference.
     */
    private              RenlaRixBannerAd        bannerAd;
    /**
     * Set by loadInterstitialAd and read by showInterstitialAd, so both calls must go to the same
     * adapter instance.
     */
    private              RenlaRixInterstitialAd  interstitialAd;

    public RenlaRixMediationAdapter(final AppLovinSdk sdk) {
        super(sdk);
        logDebug("Create RenlaRix MAX adapter.");
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity, final OnCompletionListener onCompletionListener) {
        logDebug("Try to initialize RenlaRix SDK");
        // RenlaRix SDK init should be done only once
        if (initialized.compareAndSet(false, true)) {
            final Context applicationContext = (activity != null) ? activity.getApplicationContext() : getApplicationContext();
            final Bundle  serverParameters   = parameters.getServerParameters();

            final String appKey = serverParameters.getString(PARAM_NAME_APP_KEY, null);
            logDebug("Initializing RenlaRix SDK with App Key: " + appKey + "...");

            if (appKey == null) {
                logDebug("Can't initialize RenlaRix SDK. The appKey is null.");
                // Resetting the flag lets a later call with a valid app key try initialization
                // again instead of being reported as already done.
                initialized.set(false);
                onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, null);
                return;
            }

            // Marks init as in progress, so a concurrent caller in the else branch gets
            // INITIALIZING until the SDK callback replaces it.
            initializationStatus = InitializationStatus.INITIALIZING;

            // The completion listener is called from the SDK callback, not here, so initialize
            // returns before the result is known.
            handler.post(() -> RenlaRix.init(applicationContext, appKey, new SdkInitListener() {
                @Override
                public void onInitSuccess() {
                    logDebug("RenlaRix SDK initialized");
                    initializationStatus = InitializationStatus.INITIALIZED_SUCCESS;
                    onCompletionListener.onCompletion(initializationStatus, null);
                }

                @Override
                public void onInitError() {
                    logDebug("RenlaRix SDK failed to initialize");
                    initializationStatus = InitializationStatus.INITIALIZED_FAILURE;
                    onCompletionListener.onCompletion(initializationStatus, "failed to initialize RenlaRix sdk");
                }
            }));
        } else {
            logDebug("RenlaRix SDK already initialized");
            // Reports the status stored by the first caller, which may still be INITIALIZING if
            // that SDK init hasn't finished.
            onCompletionListener.onCompletion(initializationStatus, null);
        }
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters parameters, final MaxAdFormat maxAdFormat, final Activity activity, final MaxAdViewAdapterListener maxListener) {
        final String placementId = parameters.getThirdPartyAdPlacementId();
        logDebug("Loading banner ad for placement \"" + placementId + "\"");

        // Formats other than BANNER, LEADER and MREC keep this 320x50 default.
        RenlaRixBannerAd.AdSize adSize = RenlaRixBannerAd.AdSize.BANNER_320x50;

        if (maxAdFormat == MaxAdFormat.BANNER) {
            adSize = RenlaRixBannerAd.AdSize.BANNER_320x50;
        } else if (maxAdFormat == MaxAdFormat.LEADER) {
            adSize = RenlaRixBannerAd.AdSize.BANNER_728x90;
        } else if (maxAdFormat == MaxAdFormat.MREC) {
            adSize = RenlaRixBannerAd.AdSize.BANNER_300x250;
        }

        bannerAd = new RenlaRixBannerAd(activity, placementId, adSize);
        bannerAd.setListener(new RenlaRixBannerAd.Listener() {
            // Set once the ad has loaded, so a later error is a display failure and not a load failure.
            private boolean loaded;

            @Override
            public void onAdExpanded() {
                logDebug("BannerAd::onAdExpanded");
                maxListener.onAdViewAdExpanded();
            }

            @Override
            public void onAdCollapsed() {
                logDebug("BannerAd::onAdCollapsed");
                maxListener.onAdViewAdCollapsed();
            }

            @Override
            public void onAdLoaded() {
                logDebug("BannerAd::onAdLoaded");
                loaded = true;
                // Passes the RenlaRix banner itself to MAX as the view to place in the ad slot.
                maxListener.onAdViewAdLoaded(bannerAd);
            }

            @Override
            public void onAdNotFilled() {
                logDebug("BannerAd::onAdNotFilled");
                maxListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdRendered() {
                logDebug("BannerAd::onAdRendered");
                maxListener.onAdViewAdDisplayed();
            }

            @Override
            public void onAdClicked() {
                logDebug("BannerAd::onAdClicked");
                maxListener.onAdViewAdClicked();
            }

            @Override
            public void onAdExpired() {
                logDebug("BannerAd::onAdExpired");
                // Expiry is reported to MAX as a load failure, not a display failure.
                maxListener.onAdViewAdLoadFailed(MaxAdapterError.AD_EXPIRED);
            }

            @Override
            public void onAdError(AdError adError) {
                if (adError != null) {
                    logDebug("BannerAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]");
                } else {
                    logDebug("BannerAd::onAdError");
                }
                // An error before the banner loaded fails the load; after that, it fails the display.
                if (loaded) {
                    maxListener.onAdViewAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR);
                } else {
                    maxListener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);
                }
            }
        });

        // Copies the MAX SDK's mute setting onto the banner when settings are available.
        if (getWrappingSdk() != null && getWrappingSdk().getSettings() != null) {
            bannerAd.setMuted(getWrappingSdk().getSettings().isMuted());
        }

        if (parameters.getServerParameters() != null) {
            final Bundle       serverParameters = parameters.getServerParameters();
            final String       bgColorHex       = getCustomParamStringValue(serverParameters, PARAM_NAME_BG_COLOR);
            // A null value means the custom-parameter bundle or the colour key was missing, so no
            // background is applied.
            if(bgColorHex != null) {
                String parsedBgColorHex = "";
                if (bgColorHex.startsWith("#")) {
                    parsedBgColorHex = bgColorHex.substring(1);
                } else if (bgColorHex.startsWith("0x")) {
                    parsedBgColorHex = bgColorHex.substring(2);
                } else {
                    parsedBgColorHex = bgColorHex;
                }
                // in case hexString does not have alpha channel
                if(parsedBgColorHex.length() <= 6) {
                    parsedBgColorHex = "ff" + parsedBgColorHex;
                }
                // -1 is the "no colour" marker: a parse failure leaves it unchanged, and the check
                // below then skips setting the background.
                long bgColorInt = -1;
                try {
                    bgColorInt = Long.parseLong(parsedBgColorHex, 16);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
                if(bgColorInt > -1) {
                    final ColorDrawable bgColorDrawable = new ColorDrawable((int) bgColorInt);
                    bannerAd.setBackground(bgColorDrawable);
                }
            }
        }

        logDebug("Request BannerAd instance to load an ad.");
        bannerAd.loadAd();
    }

    /**
     * Returns the trimmed string, or null when the key is absent or any step throws. If the custom
     * bundle is missing, getServerCustomParams returns null, and the exception from containsKey is
     * caught here, so the method returns null.
     */
    private String getCustomParamStringValue(final Bundle serverParameters, final String paramName) {
        try {
            final Bundle customParams = getServerCustomParams(serverParameters);
            if (!customParams.containsKey(paramName)) {
                return null;
            }

            return customParams.getString(paramName).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup as getCustomParamStringValue, but for booleans. It returns null when the key or
     * the custom bundle is absent.
     */
    private Boolean getCustomParamBooleanValue(final Bundle serverParameters, final String paramName) {
        try {
            final Bundle customParams = getServerCustomParams(serverParameters);
            if (!customParams.containsKey(paramName)) {
                return null;
            }

            return customParams.getBoolean(paramName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the server parameters have no custom-parameter entry, and callers handle
     * that through their catch blocks.
     */
    private Bundle getServerCustomParams(final Bundle serverParameters) {
        if (!serverParameters.containsKey(PARAM_NAME_CUSTOM_PARAMS_JSON)) {
            return null;
        }

        return serverParameters.getBundle(PARAM_NAME_CUSTOM_PARAMS_JSON);
    }

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener maxListener) {
        final String placementId = parameters.getThirdPartyAdPlacementId();
        logDebug("Loading interstitial ad for placement \"" + placementId + "\"");

        // A new interstitial replaces any earlier one held by this instance, without destroying
        // it.
        interstitialAd = new RenlaRixInterstitialAd(activity, placementId);
        interstitialAd.setListener(new RenlaRixInterstitialAd.Listener() {
            // Set once the ad has loaded, so a later error is a display failure and not a load failure.
            private boolean loaded;

            @Override
            public void onAdClosed() {
                logDebug("InterstitialAd::onAdClosed");
                // MAX treats the closed interstitial as hidden.
                maxListener.onInterstitialAdHidden();
            }

            @Override
            public void onAdLoaded() {
                logDebug("InterstitialAd::onAdLoaded");
                loaded = true;
                maxListener.onInterstitialAdLoaded();
            }

            @Override
            public void onAdNotFilled() {
                logDebug("InterstitialAd::onAdNotFilled");
                maxListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdRendered() {
                logDebug("InterstitialAd::onAdRendered");
                maxListener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdClicked() {
                logDebug("InterstitialAd::onAdClicked");
                maxListener.onInterstitialAdClicked();
            }

            @Override
            public void onAdExpired() {
                logDebug("InterstitialAd::onAdExpired");
                maxListener.onInterstitialAdLoadFailed(MaxAdapterError.AD_EXPIRED);
            }

            @Override
            public void onAdError(AdError adError) {
                if (adError != null) {
                    logDebug("InterstitialAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]");
                } else {
                    logDebug("InterstitialAd::onAdError");
                }
                // An error before the ad loaded fails the load; after that, it fails the display.
                if (loaded) {
                    maxListener.onInterstitialAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR);
                } else {
                    maxListener.onInterstitialAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);
                }
            }
        });

        logDebug("Request InterstitialAd instance to load an ad.");
        interstitialAd.loadAd();
    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener maxListener) {
        final String placementId = parameters.getThirdPartyAdPlacementId();
        logDebug("Showing interstitial ad for placement \"" + placementId);

        // isLoaded guards against showing before the listener's onAdLoaded. If there is no ad, or
        // it isn't ready yet, MAX gets AD_NOT_READY instead.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.showAd();
        } else {
            maxListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
        }
    }

    @Override
    public String getSdkVersion() {
        return RenlaRix.getSdkVersion();
    }

    @Override
    public String getAdapterVersion() {
        return "1.1.6.0";
    }

    @Override
    public void onDestroy() {
        logDebug("Destroy adapter");

        try {
            if (bannerAd != null) {
                // The banner is destroyed before its reference is cleared, while the interstitial
                // reference is only cleared.
                bannerAd.destroy();
                bannerAd = null;
            }

            interstitialAd = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void logDebug(final String msg) {
        // Appending the instance hash code tells apart log lines from several adapter instances
        // alive at once.
        Log.d("RenlaRix MAX adapter", msg + " (adapter instance: " + this.hashCode() + ")");
    }
}
