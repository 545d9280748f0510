/* Stand-in for the Google Mobile Ads SDK, the host of the AdMob adapter: only what the AdMob adapter and its example call. */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/** What the host hands to one ad load: the context and the ad source's server parameters. */
public class MediationAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;

    public MediationAdConfiguration(Context context, Bundle serverParameters) {
        this.context = context;
        this.serverParameters = serverParameters;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
