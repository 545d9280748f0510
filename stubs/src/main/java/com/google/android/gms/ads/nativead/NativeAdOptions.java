/* Stand-in for the Google Mobile Ads SDK, the host of the AdMob adapter: only what the AdMob adapter and its example call. */
package com.google.android.gms.ads.nativead;

/** The app's options for native ads; the adapter only hands them on. */
public final class NativeAdOptions {
}
