/* Stand-in for the Google Mobile Ads SDK, the host of the AdMob adapter: only what the AdMob adapter and its example call. */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
