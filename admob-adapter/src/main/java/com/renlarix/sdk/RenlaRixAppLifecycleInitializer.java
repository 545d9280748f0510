/*
 * Passes the context to AppLifecycleHelper for lifecycle setup, catching any Throwable and
 * reporting it through StabilityHelper.
 */
package com.renlarix.sdk;

import android.content.Context;

public class RenlaRixAppLifecycleInitializer {

    public static void init(Context context) throws Throwable {
        try {
            AppLifecycleHelper.init(context);
        } catch (Throwable t) {
            // Reports the error under this class, and the caught error is not rethrown.
            StabilityHelper.logException(RenlaRixAppLifecycleInitializer.class, t);
        }
    }
}
