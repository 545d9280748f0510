/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner is its own view, of its size: loaded and attached to a window, it renders; a click on it
 * is the ad's.
 */
public class RenlaRixBannerAd extends FrameLayout {
    /** A banner's size in dp. */
    public enum AdSize {
        BANNER_320x50(320, 50), BANNER_300x50(300, 50), BANNER_300x250(300, 250), BANNER_728x90(728, 90);

        final int width;
        final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Listener extends AdListener {
        void onAdExpanded();

        void onAdCollapsed();
    }

    final AdSession<Listener> session = new AdSession<>();

    public RenlaRixBannerAd(Context context, String placementId, AdSize adSize) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.width * density));
        setMinimumHeight(Math.round(adSize.height * density));
        setOnClickListener(view -> session.post(Listener::onAdClicked));
    }

    public void setListener(Listener listener) {
        session.listener = listener;
    }

    public void setMuted(boolean muted) {
        session.muted = muted;
    }

    public void loadAd() {
        session.load();
        session.main.post(this::renderIfShown);
    }

    public void loadAdFromBiddingToken(String biddingToken) {
        loadAd();
    }

    public void destroy() {
        session.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        renderIfShown();
    }

    private void renderIfShown() {
        if (isAttachedToWindow()) session.show();
    }
}
