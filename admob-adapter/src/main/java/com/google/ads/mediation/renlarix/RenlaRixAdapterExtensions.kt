/*
 * Reads adapter settings from AdMob server parameters and turns their failures into load errors. A
 * value is taken from a direct bundle key, or else from a JSON string stored under "parameter".
 * Any exception is logged and the lookup yields null. initializeSdkForAdLoad checks the app key
 * and placement ID, waits on RenlaRixHelper.initSdk, and hands the placement ID to the caller's
 * block only after the SDK reports success. The remaining functions map AdMob banner sizes onto
 * the SDK's fixed sizes and parse version strings into VersionInfo.
 */
package com.google.ads.mediation.renlarix

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.renlarix.adapter.admob.BuildConfig
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixBannerAd
import com.renlarix.sdk.StabilityHelper
import org.json.JSONObject

fun AdMobError(code: Int, message: String) =
    AdError(code, message, RenlaRixAdapter.DOMAIN)

/**
 * String.toBoolean gives true only for "true" in any letter case, so any other present value
 * yields false; null comes only from a missing parameter.
 */
fun MediationAdConfiguration.getBooleanParamOrNull(paramName: String): Boolean? =
    getParamOrNull(paramName)?.toBoolean()

/**
 * The bundle helper already catches its own errors, so this outer catch covers the
 * serverParameters access itself.
 */
fun MediationAdConfiguration.getParamOrNull(paramName: String): String? = try {
    serverParameters?.getParamOrNull(paramName)
} catch (throwable: Throwable) {
    StabilityHelper.logException(this, throwable)
    null
}

fun MediationConfiguration.getParamOrNull(paramName: String): String? = try {
    serverParameters?.getParamOrNull(paramName)
} catch (throwable: Throwable) {
    StabilityHelper.logException(this, throwable)
    null
}

/**
 * A direct key wins even if its value is not a string. Otherwise {"parameter":
 * "{\"appKey\":\"abc\"}"} yields "abc" for appKey. A missing "parameter" returns null at once, and
 * malformed JSON throws into the catch below.
 */
private fun Bundle.getParamOrNull(paramName: String): String? = try {
    when {
        containsKey(paramName) -> getString(paramName)
        else -> JSONObject(
            getString("parameter") ?: return null
        ).takeIf { it.has(paramName) }?.getString(paramName)
    }
} catch (throwable: Throwable) {
    StabilityHelper.logException(this, throwable)
    null
}

fun MediationConfiguration.getAppKeyOrNull(): String? =
    getParamOrNull(RenlaRixHelper.PARAM_NAME_APP_KEY)

fun MediationAdConfiguration.getAppKeyOrNull(): String? =
    getParamOrNull(RenlaRixHelper.PARAM_NAME_APP_KEY)

fun MediationAdConfiguration.getPlacementIdOrNull(): String? =
    getParamOrNull(RenlaRixHelper.PARAM_NAME_PLACEMENT_ID)

fun MediationAdConfiguration.getInitiallyMutedOrNull(): Boolean? =
    getBooleanParamOrNull(RenlaRixHelper.PARAM_NAME_INITIALLY_MUTED)

fun initializeSdkForAdLoad(
    adapter: RenlaRixAdapter,
    adConfiguration: MediationAdConfiguration,
    adLoadCallback: MediationAdLoadCallback<*, *>,
    sdkInitSuccessBlock: (String) -> Unit
) {
    val context = adConfiguration.context
    val appKey = adConfiguration.getAppKeyOrNull()
    val placementId = adConfiguration.getPlacementIdOrNull()

    // A blank value counts as missing, so the load fails here before the SDK is touched.
    if (appKey.isNullOrBlank() || placementId.isNullOrBlank()) {
        adLoadCallback.onFailure(
            AdMobError(
                8,
                "Missing App ID"
            )
        )
        return
    }

    // placementId is known non-null past the check above, so the success block always receives a
    // real ID.
    RenlaRixHelper.initSdk(context, appKey) { isInitialized ->
        if (!isInitialized) {
            adLoadCallback.onFailure(
                AdMobError(
                    RenlaRixAdapter.ERROR_CODE_SDK_INIT,
                    "RenlaRix SDK initialization error"
                )
            )
            return@initSdk
        }

        sdkInitSuccessBlock.invoke(placementId)
    }
}

/**
 * Exact AdMob sizes map one to one. Any other size is chosen by its shape.
 */
fun AdSize.getRenlaRixAdSize(): RenlaRixBannerAd.AdSize {
    return when {
        width == 320 && height == 50 -> RenlaRixBannerAd.AdSize.BANNER_320x50
        width == 300 && height == 50 -> RenlaRixBannerAd.AdSize.BANNER_300x50
        width == 300 && height == 250 -> RenlaRixBannerAd.AdSize.BANNER_300x250
        width == 728 && height == 90 -> RenlaRixBannerAd.AdSize.BANNER_728x90
        else -> {
            // For example, 468x60 gives 7.8, and its width of at most 520 picks 320x50, while
            // 336x280 gives 1.2 and picks 300x250. A height of 0 makes the float ratio Infinity or
            // NaN, so the width check decides.
            val aspectRatio = (width * 1f) / height
            when {
                aspectRatio < 3 -> RenlaRixBannerAd.AdSize.BANNER_300x250
                width > 520 -> RenlaRixBannerAd.AdSize.BANNER_728x90
                else -> RenlaRixBannerAd.AdSize.BANNER_320x50
            }
        }
    }
}

fun onAdNotFilledFailure(adLoadCallback: MediationAdLoadCallback<*, *>) =
    adLoadCallback.onFailure(AdMobError(RenlaRixAdapter.ERROR_CODE_NOT_AVAILABLE, "Can't load RenlaRix Ad due no fill"))

fun onAdapterInternalFailure(adLoadCallback: MediationAdLoadCallback<*, *>) =
    adLoadCallback.onFailure(AdMobError(RenlaRixAdapter.ERROR_CODE_NOT_AVAILABLE, "Can't load RenlaRix Ad internal error"))

/**
 * Text after the first "-" is dropped, so "4.2.1-beta" becomes 4.2.1. Fewer than three parts, or a
 * non-numeric part, falls through to 0.0.0.
 */
fun RenlaRixAdapter.getRenlaRixSdkVersionInfo(): VersionInfo {
    try {
        val versionString = RenlaRix.getSdkVersion()
        val splits = versionString.split("-").first().split(".")
        if (splits.size >= 3) {
            val major = splits[0].toInt()
            val minor = splits[1].toInt()
            val micro = splits[2].toInt()

            return VersionInfo(major, minor, micro)
        }
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
    }
    return VersionInfo(0, 0, 0)
}

fun RenlaRixAdapter.getAdapterVersionInfo(): VersionInfo {
    try {
        val versionString = BuildConfig.ADAPTER_VERSION
        val splits = versionString.split("-").first().split(".")
        if (splits.size >= 4) {
            val major = splits[0].toInt()
            val minor = splits[1].toInt()
            val micro = splits[2].toInt() * 100 + splits[3].toInt()

            return VersionInfo(major, minor, micro)
        }
    } catch (throwable: Throwable) {
        StabilityHelper.logException(this, throwable)
    }
    return VersionInfo(0, 0, 0)
}
