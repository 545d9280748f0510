/* Stand-in for the Google Mobile Ads SDK, the host of the AdMob adapter: only what the AdMob adapter and its example call. */
package com.google.android.gms.ads.mediation;

/** The events of a loaded ad that the adapter reports to the host. */
public interface MediationAdCallback {
    void onAdOpened();

    void onAdClosed();

    void reportAdImpression();

    void reportAdClicked();
}
