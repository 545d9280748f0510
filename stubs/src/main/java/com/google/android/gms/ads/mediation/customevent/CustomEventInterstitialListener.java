/* Stand-in for the Google Mobile Ads SDK, the host of the AdMob adapter: only what the AdMob adapter and its example call. */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();
}
