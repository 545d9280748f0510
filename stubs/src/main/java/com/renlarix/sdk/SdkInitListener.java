/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

public interface SdkInitListener {
    void onInitSuccess();

    void onInitError();
}
