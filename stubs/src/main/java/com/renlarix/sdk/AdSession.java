/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * The load, expiry and show rules that every ad shares. Each event is posted to the main looper
 * and goes to the listener set when it runs.
 */
final class AdSession<L extends AdListener> {
    static final long EXPIRY_MILLIS = 60 * 60 * 1000L;

    final Handler main = new Handler(Looper.getMainLooper());
    L listener;
    /** Null until the app sets it: the creative keeps its own sound setting. */
    Boolean muted;
    private boolean loaded;
    private final Runnable expiry = () -> {
        loaded = false;
        post(AdListener::onAdExpired);
    };

    void load() {
        boolean filled = !RenlaRixStandIn.noFill;
        AdError error = RenlaRixStandIn.loadError;
        main.removeCallbacks(expiry);
        loaded = false;
        main.post(() -> {
            if (error != null) {
                post(l -> l.onAdError(error));
                return;
            }
            if (!filled) {
                post(AdListener::onAdNotFilled);
                return;
            }
            loaded = true;
            main.postDelayed(expiry, EXPIRY_MILLIS);
            post(AdListener::onAdLoaded);
        });
    }

    boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded ad once; true when its creative rendered. */
    boolean show() {
        if (!loaded) return false;
        loaded = false;
        main.removeCallbacks(expiry);
        AdError error = RenlaRixStandIn.renderError;
        if (error != null) {
            post(l -> l.onAdError(error));
            return false;
        }
        post(AdListener::onAdRendered);
        if (RenlaRixStandIn.userClicks) post(AdListener::onAdClicked);
        return true;
    }

    void post(Consumer<L> event) {
        main.post(() -> {
            L current = listener;
            if (current != null) event.accept(current);
        });
    }

    void destroy() {
        listener = null;
        loaded = false;
        main.removeCallbacks(expiry);
    }
}
