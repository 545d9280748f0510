/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

import android.util.Log;

public final class StabilityHelper {
    private StabilityHelper() {
    }

    public static void logException(Object source, Throwable throwable) {
        Log.e("RenlaRix", "Exception in " + source, throwable);
    }
}
