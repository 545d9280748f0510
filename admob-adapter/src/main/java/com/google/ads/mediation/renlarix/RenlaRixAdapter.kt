/*
 * Connects the RenlaRix SDK to AdMob mediation, so that one adapter object can load and show
 * rewarded, interstitial, banner and native ads. initialize gathers the app keys and starts the
 * SDK. Each load method goes through initializeSdkForAdLoad, which hands back a placement id. The
 * adapter then builds the matching RenlaRix ad, stores it, attaches a listener and calls loadAd.
 * Every listener event is posted to the main-thread handler, and onAdLoaded keeps the AdMob
 * callback returned by onSuccess. Later events are forwarded to that stored callback, so showAd
 * and getView work only after a load has stored an ad.
 */
package com.google.ads.mediation.renlarix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.ads.mediation.renlarix.nativead.RenlaRixUnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.VersionInfo
import com.google.android.gms.ads.rewarded.RewardItem
import com.renlarix.sdk.AdError
import com.renlarix.sdk.RenlaRixBannerAd
import com.renlarix.sdk.RenlaRixInterstitialAd
import com.renlarix.sdk.RenlaRixNativeAd
import com.renlarix.sdk.RenlaRixRewardedAd
import com.renlarix.sdk.StabilityHelper

/**
 * One instance stands for the rewarded, interstitial and banner ad at once, so showAd and getView
 * pick their target by checking which ad field is set. The native format is returned to AdMob as a
 * separate mapper object.
 */
class RenlaRixAdapter :
    Adapter(), MediationRewardedAd, MediationBannerAd, MediationInterstitialAd {

    /**
     * Bound to the main looper, so every SDK listener event is replayed on the main thread,
     * whatever thread the SDK calls from. This keeps reads and writes of the callback fields below
     * on one thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Set as soon as a load starts, before the SDK reports a fill, so a non-null value does not
     * mean the ad is loaded; the show paths check isLoaded separately.
     */
    private var rewardedAd: RenlaRixRewardedAd? = null
    private var interstitialAd: RenlaRixInterstitialAd? = null
    private var bannerAd: RenlaRixBannerAd? = null

    /**
     * Null until the matching onSuccess returns. The listeners rely on this: a null callback means
     * the load is still pending, so an error fails the load instead of a show.
     */
    var rewardedAdCallback: MediationRewardedAdCallback? = null
    var interstitialAdCallback: MediationInterstitialAdCallback? = null
    var bannerAdCallback: MediationBannerAdCallback? = null
    var nativeAdCallback: MediationNativeAdCallback? = null

    /**
     * Saved by loadBannerAd so that getView can build a placeholder View when no banner object
     * exists.
     */
    private var bannerAdContext: Context? = null

    companion object {
        const val DOMAIN = "com.google.ads.mediation.renlarix"
        /**
         * Numeric codes passed to AdMobError by this class. ERROR_CODE_AD_NOT_LOADED is used when
         * showAd finds no loaded ad, and ERROR_CODE_AD_EXPIRED when the SDK reports expiry.
         */
        const val ERROR_CODE_SDK_INIT = 0
        const val ERROR_CODE_NOT_AVAILABLE = 1
        const val ERROR_CODE_AD_EXPIRED = 2
        const val ERROR_CODE_AD_RUNTIME_ERROR = 3
        const val ERROR_CODE_AD_NOT_LOADED = 4
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        configurations: MutableList<MediationConfiguration>
    ) {
        // Keys are trimmed, blank ones are dropped, and the set merges duplicates. For example,
        // configurations with " k1", "k1", "" and no key give the single key "k1".
        val appKeys = mutableSetOf<String>().apply {
            configurations.forEach { configuration ->
                configuration.getAppKeyOrNull()?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { add(it) }
            }
        }

        // With no usable key the SDK is never started, and the failure is reported at once with
        // this error's message.
        if (appKeys.isEmpty()) {
            val error = AdMobError(8, "Missing AppKey")
            initializationCompleteCallback.onInitializationFailed(error.message)
            return
        }

        // The SDK gets every collected key in one call, and the Boolean it passes back decides
        // between success and an ERROR_CODE_SDK_INIT failure.
        RenlaRixHelper.initSdkWithMultipleAppKeys(context, appKeys) { isSdkInitializedSuccessfully ->
            if (isSdkInitializedSuccessfully) {
                initializationCompleteCallback.onInitializationSucceeded()
            } else {
                val error = AdMobError(ERROR_CODE_SDK_INIT, "RenlaRix SDK initialization error")
                initializationCompleteCallback.onInitializationFailed(error.message)
            }
        }
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        // The load starts only inside the lambda, that is, once initializeSdkForAdLoad supplies a
        // placement id for this configuration and load callback.
        initializeSdkForAdLoad(this, adConfiguration, adLoadCallback) { placementId ->
            loadRenlaRixRewardedAd(placementId, adConfiguration, adLoadCallback)
        }
    }

    /**
     * Expression body over try: any Throwable thrown while building, configuring or starting the
     * ad is logged and turned into an internal-failure report on the load callback, so it does not
     * reach AdMob.
     */
    private fun loadRenlaRixRewardedAd(
        placementId: String,
        admobAdConfiguration: MediationAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) = try {
        val context = admobAdConfiguration.context
        val ad = RenlaRixRewardedAd(context, placementId)
        // Stored before loading so that showAd can dispatch to the rewarded path; a later load of
        // any kind may replace or add to these fields on the same instance.
        rewardedAd = ad
        // Muting is set only when the configuration gives a value; otherwise the SDK keeps its own
        // default.
        admobAdConfiguration.getInitiallyMutedOrNull()?.let { initiallyMuted ->
            ad.setMuted(initiallyMuted)
        }
        ad.setListener(object : RenlaRixRewardedAd.Listener {
            override fun onAdLoaded() {
                // The callback returned by onSuccess is what every later event below is forwarded
                // to.
                handler.post { rewardedAdCallback = adLoadCallback.onSuccess(this@RenlaRixAdapter) }
            }

            override fun onAdNotFilled() {
                handler.post {
                    onAdNotFilledFailure(adLoadCallback)
                }
            }

            override fun onAdRendered() {
                handler.post {
                    // A render counts as opened, video started and impression, reported in that
                    // order.
                    rewardedAdCallback?.apply {
                        onAdOpened()
                        onVideoStart()
                        reportAdImpression()
                    }
                }
            }

            override fun onAdClicked() {
                handler.post {
                    rewardedAdCallback?.reportAdClicked()
                }
            }

            // Expiry is reported as a show failure, so an expiry before onSuccess finds a null
            // callback and is dropped.
            override fun onAdExpired() {
                handler.post {
                    val expiredError = AdMobError(ERROR_CODE_AD_EXPIRED, "RenlaRix ad has expired")
                    rewardedAdCallback?.onAdFailedToShow(expiredError)
                }
            }

            override fun onAdError(error: AdError?) {
                handler.post {
                    val runtimeError = AdMobError(ERROR_CODE_AD_RUNTIME_ERROR, "RenlaRix ad runtime error")
                    // Before onSuccess there is no show callback yet, so the error fails the load.
                    rewardedAdCallback?.onAdFailedToShow(runtimeError) ?: adLoadCallback.onFailure(runtimeError)
                }
            }

            override fun onAdClosed() {
                handler.post {
                    // The video is reported complete just before the close, so a closed rewarded
                    // ad always reads as fully watched.
                    rewardedAdCallback?.apply {
                        onVideoComplete()
                        onAdClosed()
                    }
                }
            }

            override fun onUserEarnedReward() {
                handler.post {
                    // The SDK event carries no amount or type, so AdMob's default reward item is
                    // passed.
                    rewardedAdCallback?.onUserEarnedReward(RewardItem.DEFAULT_REWARD)
                }
            }
        })
        // Called only after the listener is attached, so no early load event can be missed.
        ad.loadAd()
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        onAdapterInternalFailure(adLoadCallback)
    }

    override fun showAd(context: Context) {
        // If both a rewarded and an interstitial ad are stored, the rewarded one is shown; if
        // neither is stored, nothing happens and no callback fires.
        when {
            rewardedAd != null -> showRewardedAd(context)
            interstitialAd != null -> showInterstitialAd(context)
        }
    }

    private fun showRewardedAd(context: Context) {
        try {
            val ad = rewardedAd
            // Shows only an ad the SDK reports as loaded; otherwise a NOT_LOADED show failure goes
            // to the callback, which is silent if the load never succeeded.
            if (ad != null && ad.isLoaded()) {
                ad.showAd()
            } else {
                rewardedAdCallback?.onAdFailedToShow(
                    AdMobError(
                        ERROR_CODE_AD_NOT_LOADED,
                        "Can't show RenlaRix Ad due runtime error"
                    )
                )
            }
        } catch (throwable: Throwable) {
            // An exception while showing is only logged; AdMob receives no show failure for it.
            StabilityHelper.logException(this, throwable)
        }
    }

    private fun showInterstitialAd(context: Context) {
        try {
            val ad = interstitialAd
            // Same rule as the rewarded path: only a loaded ad is shown, and otherwise the stored
            // interstitial callback gets a NOT_LOADED failure.
            if (ad != null && ad.isLoaded()) {
                ad.showAd()
            } else {
                interstitialAdCallback?.onAdFailedToShow(
                    AdMobError(
                        ERROR_CODE_AD_NOT_LOADED,
                        "Can't show RenlaRix Ad due runtime error"
                    )
                )
            }
        } catch (throwable: Throwable) {
            StabilityHelper.logException(this, throwable)
        }
    }

    override fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        initializeSdkForAdLoad(this, adConfiguration, adLoadCallback) { placementId ->
            loadRenlaRixInterstitialAd(placementId, adConfiguration, adLoadCallback)
        }
    }

    /**
     * Follows the rewarded flow step for step, but without the video-start, video-complete and
     * reward events.
     */
    private fun loadRenlaRixInterstitialAd(
        placementId: String,
        admobAdConfiguration: MediationAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) = try {
        val context = admobAdConfiguration.context
        val ad = RenlaRixInterstitialAd(context, placementId)
        interstitialAd = ad
        admobAdConfiguration.getInitiallyMutedOrNull()?.let { initiallyMuted ->
            ad.setMuted(initiallyMuted)
        }
        ad.setListener(object : RenlaRixInterstitialAd.Listener {
            override fun onAdLoaded() {
                handler.post { interstitialAdCallback = adLoadCallback.onSuccess(this@RenlaRixAdapter) }
            }

            override fun onAdNotFilled() {
                handler.post {
                    onAdNotFilledFailure(adLoadCallback)
                }
            }

            override fun onAdRendered() {
                handler.post {
                    // A render is reported as opened plus an impression; unlike rewarded, no video
                    // start is reported.
                    interstitialAdCallback?.apply {
                        onAdOpened()
                        reportAdImpression()
                    }
                }
            }

            override fun onAdClicked() {
                handler.post {
                    interstitialAdCallback?.reportAdClicked()
                }
            }

            override fun onAdExpired() {
                handler.post {
                    val expiredError = AdMobError(ERROR_CODE_AD_EXPIRED, "RenlaRix ad has expired")
                    interstitialAdCallback?.onAdFailedToShow(expiredError)
                }
            }

            override fun onAdError(error: AdError?) {
                handler.post {
                    val runtimeError = AdMobError(ERROR_CODE_AD_RUNTIME_ERROR, "RenlaRix ad runtime error")
                    // Before onSuccess there is no show callback yet, so the error fails the load.
                    interstitialAdCallback?.onAdFailedToShow(runtimeError) ?: adLoadCallback.onFailure(runtimeError)
                }
            }

            override fun onAdClosed() {
                handler.post {
                    // Only the close is forwarded; no completion event exists for interstitials.
                    interstitialAdCallback?.onAdClosed()
                }
            }
        })
        ad.loadAd()
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        onAdapterInternalFailure(adLoadCallback)
    }

    override fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        // Saved before SDK setup starts, so getView has a context for its placeholder even when
        // this load later fails.
        bannerAdContext = adConfiguration.context
        val admobAdSize = adConfiguration.adSize
        // The AdMob size is converted before initialization, and that size is used for the banner
        // built in the lambda.
        val renlaRixAdSize = admobAdSize.getRenlaRixAdSize()
        initializeSdkForAdLoad(this, adConfiguration, adLoadCallback) { placementId ->
            loadRenlaRixBannerAd(placementId, renlaRixAdSize, adConfiguration, adLoadCallback)
        }
    }

    private fun loadRenlaRixBannerAd(
        placementId: String,
        adSize: RenlaRixBannerAd.AdSize,
        admobAdConfiguration: MediationAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) = try {
        val context = admobAdConfiguration.context
        val ad = RenlaRixBannerAd(context, placementId, adSize)
        // This field is what getView returns once set, even before the SDK reports a fill.
        bannerAd = ad
        admobAdConfiguration.getInitiallyMutedOrNull()?.let { initiallyMuted ->
            ad.setMuted(initiallyMuted)
        }
        ad.setListener(object : RenlaRixBannerAd.Listener {
            override fun onAdLoaded() {
                handler.post { bannerAdCallback = adLoadCallback.onSuccess(this@RenlaRixAdapter) }
            }

            override fun onAdNotFilled() {
                handler.post {
                    onAdNotFilledFailure(adLoadCallback)
                }
            }

            override fun onAdRendered() {
                handler.post {
                    bannerAdCallback?.apply {
                        onAdOpened()
                        reportAdImpression()
                    }
                }
            }

            override fun onAdClicked() {
                handler.post {
                    // A banner click is reported both as a click and as leaving the application.
                    bannerAdCallback?.apply {
                        reportAdClicked()
                        onAdLeftApplication()
                    }
                }
            }

            // Banner expiry, expand and collapse are not forwarded, nor are errors after load.
            override fun onAdExpired() {
                // no-op
            }

            override fun onAdError(error: AdError?) {
                handler.post {
                    // Only an error before onSuccess is reported, as a load failure; once the
                    // banner callback exists, errors are ignored.
                    if (bannerAdCallback == null) {
                        adLoadCallback.onFailure(AdMobError(ERROR_CODE_AD_RUNTIME_ERROR, "RenlaRix ad runtime error"))
                    }
                }
            }

            override fun onAdExpanded() {
                // no-op
            }

            override fun onAdCollapsed() {
                // no-op
            }
        })
        ad.loadAd()
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        onAdapterInternalFailure(adLoadCallback)
    }

    /**
     * Returns the stored banner, which is itself a View here, or else an empty View built from the
     * saved banner context.
     */
    override fun getView() = bannerAd ?: View(bannerAdContext)

    override fun loadNativeAd(
        adConfiguration: MediationNativeAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        initializeSdkForAdLoad(this, adConfiguration, adLoadCallback) { placementId ->
            loadRenlaRixNativeAd(placementId, adConfiguration, adLoadCallback)
        }
    }

    /**
     * Unlike the other formats, the native ad is not kept in a field; the mapper built on load
     * holds the only reference the adapter hands to AdMob.
     */
    private fun loadRenlaRixNativeAd(
        placementId: String,
        admobAdConfiguration: MediationNativeAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) = try {
        val context = admobAdConfiguration.context
        val nativeAd = RenlaRixNativeAd(context, placementId)
        // The listener implements both the banner and native listener interfaces, so it also has
        // to provide the banner-only expiry, expand and collapse hooks, all of them no-ops.
        nativeAd.setAdListener(object : RenlaRixBannerAd.Listener, RenlaRixNativeAd.Listener {
            override fun onAdLoaded() {
                handler.post {
                    // The mapper is built on the main thread only after a fill, and it receives
                    // the native ad together with AdMob's requested native options.
                    val unifiedNativeAdMapper = RenlaRixUnifiedNativeAdMapper(
                        nativeAd = nativeAd,
                        admobNativeAdOptions = admobAdConfiguration.nativeAdOptions
                    )
                    // The returned callback is what render and click events are forwarded to.
                    nativeAdCallback = adLoadCallback.onSuccess(unifiedNativeAdMapper)
                }
            }

            // A native error fails the load; after load it is not forwarded to AdMob.
            override fun onAdError(error: AdError) {
                handler.post {
                    if (nativeAdCallback == null) {
                        adLoadCallback.onFailure(AdMobError(ERROR_CODE_AD_RUNTIME_ERROR, "RenlaRix ad runtime error"))
                    }
                }
            }

            override fun onAdNotFilled() {
                handler.post {
                    onAdNotFilledFailure(adLoadCallback)
                }
            }

            // A native render is forwarded as opened plus an impression, but only after onSuccess
            // has stored the callback.
            override fun onAdRendered() {
                handler.post {
                    nativeAdCallback?.apply {
                        onAdOpened()
                        reportAdImpression()
                    }
                }
            }

            override fun onAdClicked() {
                handler.post {
                    // As with banners, a click also reports leaving the application.
                    nativeAdCallback?.apply {
                        reportAdClicked()
                        onAdLeftApplication()
                    }
                }
            }

            override fun onAdExpired() {
                // no-op
            }

            override fun onAdExpanded() {
                // no-op
            }

            override fun onAdCollapsed() {
                // no-op
            }
        })
        // Loading starts only after the listener is in place.
        nativeAd.loadAd()
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
        onAdapterInternalFailure(adLoadCallback)
    }

    /**
     * Reports the RenlaRix SDK version, which is separate from the adapter's own version returned
     * below.
     */
    override fun getSDKVersionInfo(): VersionInfo = getRenlaRixSdkVersionInfo()

    override fun getVersionInfo(): VersionInfo = getAdapterVersionInfo()
}
