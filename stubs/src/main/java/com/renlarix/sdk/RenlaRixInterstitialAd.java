/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

import android.content.Context;

/** A full-screen ad: shown, it renders and then closes. */
public class RenlaRixInterstitialAd {
    public interface Listener extends AdListener {
        void onAdClosed();
    }

    private final AdSession<Listener> session = new AdSession<>();

    public RenlaRixInterstitialAd(Context context, String placementId) {
    }

    public void setListener(Listener listener) {
        session.listener = listener;
    }

    public void setMuted(boolean muted) {
        session.muted = muted;
    }

    public void loadAd() {
        session.load();
    }

    public void loadAdFromBiddingToken(String biddingToken) {
        session.load();
    }

    public boolean isLoaded() {
        return session.isLoaded();
    }

    public void showAd() {
        if (session.show()) session.post(Listener::onAdClosed);
    }
}
