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

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The MAX adapter handles interaction between MAX and RenlaRix SDK.
 */
public class RenlaRixMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter {

  private static final String PARAM_NAME_APP_KEY = "app_id";
  private static final String PARAM_NAME_INITIALLY_MUTED = "initiallyMuted";
  private static final String PARAM_NAME_BG_COLOR = "background_color";
  private static final String PARAM_NAME_CUSTOM_PARAMS_JSON = "custom_parameters";

  /**
   * Bound to the main looper, so everything posted here runs on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  private static final AtomicBoolean initialized = new AtomicBoolean();
  /**
   * Shared by all adapter instances. It stays null until the first initialize call. The load
   * methods compare it with INITIALIZED_SUCCESS, so null and INITIALIZING both defer the load,
   * while INITIALIZED_FAILURE fails it at once.
   */
  private static MaxAdapter.InitializationStatus initializationStatus;

  // banner and interstitial ads
  private RenlaRixBannerAd bannerAd;
  private RenlaRixInterstitialAd interstitialAd;

  // hold any SDK init listeners to know when initialization is completed
  private static Set<SdkInitListener> sdkInitListeners = new HashSet<>();

  /**
   * Creates the adapter.
   *
   * @param appLovinSdk The app lovin sdk.
   */
  public RenlaRixMediationAdapter(final AppLovinSdk appLovinSdk) {
    super(appLovinSdk);
    logDebug("Create RenlaRix MAX adapter.");
  }

  /**
   * Initialization method called from Max to init the adapter.
   */
  @Override
  public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity,
                         final OnCompletionListener onCompletionListener) {
    logDebug("Try to initialize RenlaRix SDK");

    // The flag is static, so only the first call across all adapter instances starts SDK init.
    // Later calls take the else branch and get the shared status as it stands, which is
    // INITIALIZING while init is still pending.
    if (initialized.compareAndSet(/* expect */ false, /* update */ true)) {

      final Context context =  (activity != null) ? activity.getApplicationContext() : getApplicationContext();
      final Bundle serverParameters = parameters.getServerParameters();
      final String appKey = serverParameters.getString(PARAM_NAME_APP_KEY, null);

      logDebug("Initializing RenlaRix SDK with App Key: " + appKey + "...");

      if (appKey == null) {
        logDebug("Can't initialize RenlaRix SDK. The appKey is null.");
        // Clearing the flag lets a later initialize call with an app key try again. Until then
        // the failed status makes loads fail instead of waiting for an init that never runs.
        initialized.set(false);
        initializationStatus = MaxAdapter.InitializationStatus.INITIALIZED_FAILURE;
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, null);
        return;
      }

      initializationStatus = MaxAdapter.InitializationStatus.INITIALIZING;

      // run the method that calls init from the main thread
      handler.post(() -> {

        RenlaRix.init(context, appKey, new SdkInitListener() {
          @Override
          public void onInitSuccess() {

            logDebug("RenlaRix SDK initialized");

            initializationStatus = MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS;
            // MAX hears about success before the waiting ads are told to load.
            onCompletionListener.onCompletion(initializationStatus, null);

            // notify the waiting listeners on the main thread
            handler.post(() -> {
              // try to load ads that are waiting to load after init success
              try {
                for (SdkInitListener initListener : sdkInitListeners) {
                  initListener.onInitSuccess();
                }
                // Clearing after notification means each waiting load is triggered at most once.
                sdkInitListeners.clear();
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            });

          }

          @Override
          public void onInitError() {

            logDebug("RenlaRix SDK failed to initialize");

            initializationStatus = MaxAdapter.InitializationStatus.INITIALIZED_FAILURE;
            onCompletionListener.onCompletion(initializationStatus, "failed to initialize RenlaRix sdk");

            // SDK init failure occurred
            // notify any ads that were waiting for a load to occur
            for (SdkInitListener initListener : sdkInitListeners) {
              initListener.onInitError();
            }
            sdkInitListeners.clear();

          }
        });

      });
    }
    else {
      logDebug("RenlaRix SDK already initialized");
      onCompletionListener.onCompletion(initializationStatus, null);
    }
  }

  /**
   * Load a banner ad.
   *
   * @param parameters        Parameters for loading banner ads.
   * @param adFormat          Ad format.
   * @param activity          Current activity.
   * @param listener          Banner ad listener. Notify the mediation manager that banner ad has been loaded or failed to
   *                          load.
   */
  @Override
  public void loadAdViewAd(MaxAdapterResponseParameters parameters,
                           final MaxAdFormat adFormat,
                           Activity activity,
                           final MaxAdViewAdapterListener listener) {

    final String placementId = parameters.getThirdPartyAdPlacementId();

    logDebug("Loading banner ad for placement \"" + placementId + "\"");

    // determine if the adFormat is a size we support
    // if not, default to BANNER_320x50
    RenlaRixBannerAd.AdSize adSize = RenlaRixBannerAd.AdSize.BANNER_320x50;
    if (adFormat == MaxAdFormat.BANNER) {
      adSize = RenlaRixBannerAd.AdSize.BANNER_320x50;
    }
    else if (adFormat == MaxAdFormat.LEADER) {
      adSize = RenlaRixBannerAd.AdSize.BANNER_728x90;
    }
    else if (adFormat == MaxAdFormat.MREC) {
      adSize = RenlaRixBannerAd.AdSize.BANNER_300x250;
    }

    // ad reference
    bannerAd = new RenlaRixBannerAd(activity, placementId, adSize);
    bannerAd.setListener(new RenlaRixBannerAd.Listener() {

      // Set once the ad has loaded, so a later error is a display failure and not a load failure.
      private boolean loaded;

      public void onAdExpanded()
      {
        logDebug("BannerAd::onAdExpanded");

        listener.onAdViewAdExpanded();
      }

      public void onAdCollapsed()
      {
        logDebug("BannerAd::onAdCollapsed");

        listener.onAdViewAdCollapsed();
      }

      public void onAdLoaded()
      {
        logDebug("BannerAd::onAdLoaded");

        // ad has been loaded and is available for rendering
        loaded = true;
        listener.onAdViewAdLoaded(bannerAd);
      }

      public void onAdNotFilled()
      {
        logDebug("BannerAd::onAdNotFilled");

        listener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
      }

      public void onAdRendered()
      {
        logDebug("BannerAd::onAdRendered");

        listener.onAdViewAdDisplayed();
      }

      public void onAdClicked()
      {
        logDebug("BannerAd::onAdClicked");

        listener.onAdViewAdClicked();
      }

      public void onAdExpired()
      {
        logDebug("BannerAd::onAdExpired");

        // Expiry is reported as a load failure, so MAX treats the ad as no longer available.
        listener.onAdViewAdLoadFailed(MaxAdapterError.AD_EXPIRED);
      }

      public void onAdError(AdError adError)
      {
        if (adError != null) {
          logDebug("BannerAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]");
        }
        else {
          logDebug("BannerAd::onAdError");
        }

        // An error before the banner loaded fails the load; after that, it fails the display.
        if (loaded) {
          listener.onAdViewAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR);
        }
        else {
          listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);
        }
      }

    });

    // if passed in, set the following:
    // - whether we are muted
    // - the banner background color
    if (parameters.getServerParameters() != null) {
      Bundle serverParams = parameters.getServerParameters();

      Boolean initiallyMuted = getCustomParamBooleanValue(serverParams, PARAM_NAME_INITIALLY_MUTED);
      if (initiallyMuted != null) {
        bannerAd.setMuted(initiallyMuted);
      }

      String renlaRixBGColorHex = getCustomParamStringValue(serverParams, PARAM_NAME_BG_COLOR);
      if (renlaRixBGColorHex != null) {
        if (renlaRixBGColorHex.startsWith("#")) {
          renlaRixBGColorHex = renlaRixBGColorHex.substring(1);
        }
        else if (renlaRixBGColorHex.startsWith("0x")) {
          renlaRixBGColorHex = renlaRixBGColorHex.substring(2);
        }
        // add a fully opaque alpha when only RGB is given
        if (renlaRixBGColorHex.length() <= 6) {
          renlaRixBGColorHex = "ff" + renlaRixBGColorHex;
        }
        // -1 marks a value that could not be parsed, and no background is set for it.
        long renlaRixBGColorLng = -1;
        try {
          renlaRixBGColorLng = Long.parseLong(renlaRixBGColorHex, 16);
        }
        catch (NumberFormatException nfEx) {
          nfEx.printStackTrace();
          renlaRixBGColorLng = -1;
        }
        if (renlaRixBGColorLng > -1) {
          bannerAd.setBackground(new ColorDrawable((int) renlaRixBGColorLng));
        }
      }
    }

    // request ad
    if (initializationStatus == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
      logDebug("Request BannerAd instance to load an ad.");
      bannerAd.loadAd();
    }
    else if (initializationStatus == MaxAdapter.InitializationStatus.INITIALIZED_FAILURE) {
      logDebug("RenlaRix sdk initialization failed. Reject BannerAd load request.");
      listener.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
    }
    else {
      // SDK initialization had not occurred prior
      // use ad SDK init listener to load ad
      logDebug("Can't request BannerAd instance to load an ad due to not initialized RenlaRix sdk. The ad will be auto loaded after successful RenlaRix sdk initialization.");
      // This reads the bannerAd field when init finishes, not when the load was requested. If
      // onDestroy has nulled the field, or a newer banner has replaced it, the listener acts on
      // that state instead.
      sdkInitListeners.add(new SdkInitListener() {
        @Override
        public void onInitSuccess() {
          // Skips the load if the ad is already loading or loaded, so a request already made for
          // this instance is not repeated.
          if (bannerAd != null && !bannerAd.isLoading() && !bannerAd.isLoaded()) {
            logDebug("Found BannerAd instance awaiting for load. Load it now.");
            bannerAd.loadAd();
          }
        }

        @Override
        public void onInitError() {
          logDebug("RenlaRix sdk initialization failed. Reject BannerAd load request.");
          if (listener != null) {
            listener.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
          }
        }
      });
    }

  }

  /**
   * Find our custom param bundle value and return it as a string.
   */
  private String getCustomParamStringValue(Bundle serverParameters, String customParamName) {
    // When the custom parameter bundle is absent, getServerCustomParams returns null. The
    // resulting exception is caught here, and the caller gets null.
    try {
      Bundle customParamsBundle = getServerCustomParams(serverParameters);
      if (!customParamsBundle.containsKey(customParamName)) {
        return null;
      }
      else {
        // A key that is present but not a string makes getString return null. The trim call then
        // throws, which is caught and turns into null.
        return customParamsBundle.getString(customParamName).trim();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Find our custom param bundle value and return it as a boolean.
   */
  private Boolean getCustomParamBooleanValue(Bundle serverParameters, String customParamName) {
    // Any failure, including a missing custom parameter bundle, returns null, and the caller then
    // leaves the muted state unchanged.
    try {
      Bundle customParamsBundle = getServerCustomParams(serverParameters);
      if (!customParamsBundle.containsKey(customParamName)) {
        return null;
      }
      else {
        return customParamsBundle.getBoolean(customParamName);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Get our parent custom param bundle from the incoming serverParameters.
   */
  private Bundle getServerCustomParams(Bundle serverParameters) {
    // Returns null when the key is absent. Both callers depend on their catch blocks to handle
    // that.
    if (!serverParameters.containsKey(PARAM_NAME_CUSTOM_PARAMS_JSON)) {
      return null;
    }
    else {
      return serverParameters.getBundle(PARAM_NAME_CUSTOM_PARAMS_JSON);
    }
  }

  /**
   * Load an interstitial ad.
   *
   * @param parameters Parameters for loading interstitial ads.
   * @param activity   Current activity.
   * @param listener   Interstitial ad listener. Notify the mediation manager that interstitial ad has been loaded or
   *                   failed to load.
   */
  @Override
  public void loadInterstitialAd(MaxAdapterResponseParameters parameters,
                                 Activity activity,
                                 final MaxInterstitialAdapterListener listener) {

    final String placementId = parameters.getThirdPartyAdPlacementId();
    logDebug("Loading interstitial ad for placement \"" + placementId + "\"");

    interstitialAd = new RenlaRixInterstitialAd(activity, placementId);
    interstitialAd.setListener(new RenlaRixInterstitialAd.Listener() {

      // Set once the ad has loaded, so a later error is a display failure and not a load failure.
      private boolean loaded;

      public void onAdClosed()
      {
        logDebug("InterstitialAd::onAdClosed");

        listener.onInterstitialAdHidden();
      }

      public void onAdLoaded()
      {
        logDebug("InterstitialAd::onAdLoaded");

        loaded = true;
        listener.onInterstitialAdLoaded();
      }

      public void onAdNotFilled()
      {
        logDebug("InterstitialAd::onAdNotFilled");

        listener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
      }

      public void onAdRendered()
      {
        logDebug("InterstitialAd::onAdRendered");

        listener.onInterstitialAdDisplayed();
      }

      public void onAdClicked()
      {
        logDebug("InterstitialAd::onAdClicked");

        listener.onInterstitialAdClicked();
      }

      public void onAdExpired()
      {
        logDebug("InterstitialAd::onAdExpired");

        // Expiry is reported to MAX as a load failure.
        listener.onInterstitialAdLoadFailed(MaxAdapterError.AD_EXPIRED);
      }

      // An error before the ad loaded fails the load; after that, it fails the display.
      public void onAdError(AdError adError)
      {
        if (adError != null) {
          logDebug("InterstitialAd::onAdError [adErrorCode" + adError.getErrorCode() + ", adErrorMsg: " + adError.getErrorMessage() + "]");
        }
        else {
          logDebug("InterstitialAd::onAdError");
        }

        if (loaded) {
          listener.onInterstitialAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR);
        }
        else {
          listener.onInterstitialAdLoadFailed(MaxAdapterError.INTERNAL_ERROR);
        }
      }

    });

    // request ad
    if (initializationStatus == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
      logDebug("Request InterstitialAd instance to load an ad.");
      interstitialAd.loadAd();
    }
    else if (initializationStatus == MaxAdapter.InitializationStatus.INITIALIZED_FAILURE) {
      logDebug("RenlaRix sdk initialization failed. Reject InterstitialAd load request.");
      listener.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
    }
    else {
      // SDK initialization had not occurred prior
      // use ad SDK init listener to load ad
      logDebug("Can't request InterstitialAd instance to load an ad due to not initialized RenlaRix sdk. The ad will be auto loaded after successful RenlaRix sdk initialization.");
      sdkInitListeners.add(new SdkInitListener() {
        @Override
        public void onInitSuccess() {
          if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            logDebug("Found InterstitialAd instance awaiting for load. Load it now.");
            interstitialAd.loadAd();
          }
        }

        @Override
        public void onInitError() {
          logDebug("RenlaRix sdk initialization failed. Reject InterstitialAd load request.");
          if (listener != null) {
            listener.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
          }
        }
      });
    }

  }

  /**
   * Show an interstitial ad.
   *
   * @param parameters Parameters for showing interstitial ads.
   * @param activity   Current activity.
   * @param listener   Interstitial ad listener. Notify the mediation manager that interstitial ad has been displayed or
   *                   failed to display.
   */
  @Override
  public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity,
                                 final MaxInterstitialAdapterListener listener) {

    final String placementId = parameters.getThirdPartyAdPlacementId();
    logDebug("Showing interstitial ad for placement \"" + placementId);

    // Shows the ad only when the SDK reports it loaded. A missing or unready ad fails with
    // AD_NOT_READY.
    if (interstitialAd != null && interstitialAd.isLoaded()) {
      interstitialAd.showAd();
    }
    else {
      listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
    }

  }

  /**
   *
   * @return RenlaRix SDK version.
   */
  @Override
  public String getSdkVersion() {
    return RenlaRix.getSdkVersion();
  }

  /**
   *
   * @return RenlaRix adapter version.
   */
  @Override
  public String getAdapterVersion() {
    return "1.1.3.1";
  }

  /**
   * Cleanup the adapter and any ads.
   */
  @Override
  public void onDestroy() {
    logDebug("Destroy adapter");

    // Nulling the ad fields also makes pending init listeners for this instance skip their load.
    // The interstitial is only dereferenced, not destroyed.
    try {
      if (bannerAd != null) {
        bannerAd.destroy();
        bannerAd = null;
      }

      interstitialAd = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  // log the message with our tag
  private void logDebug(String message) {
    // Appending hashCode tells apart log lines from separate adapter instances that share the
    // static init state.
    Log.d("RenlaRix MAX adapter", message + " (adapter instance: " + hashCode() + ")");
  }

}
