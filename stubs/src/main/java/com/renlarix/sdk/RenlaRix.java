/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class RenlaRix {
    private RenlaRix() {
    }

    /** Succeeds for a non-blank app key. */
    public static void init(Context context, String appKey, SdkInitListener listener) {
        report(appKey != null && !appKey.trim().isEmpty(), listener);
    }

    /** Starts with the app key that the app's own setup gives. */
    public static void init(SdkInitListener listener) {
        report(true, listener);
    }

    private static void report(boolean success, SdkInitListener listener) {
        boolean started = success && !RenlaRixStandIn.initFails;
        new Handler(Looper.getMainLooper()).post(started ? listener::onInitSuccess : listener::onInitError);
    }

    public static String getSdkVersion() {
        return RenlaRixStandIn.sdkVersion;
    }
}
