/* Stand-in for the Google Mobile Ads SDK, the host of the AdMob adapter: only what the AdMob adapter and its example call. */
package com.google.android.gms.ads.mediation;

/** The app's ad request, handed to custom events; they read nothing from it. */
public interface MediationAdRequest {
}
