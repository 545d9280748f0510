/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

import android.content.Context;

/** Keeps the application context, from which the SDK follows the app's lifecycle. */
public final class AppLifecycleHelper {
    static Context applicationContext;

    private AppLifecycleHelper() {
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
