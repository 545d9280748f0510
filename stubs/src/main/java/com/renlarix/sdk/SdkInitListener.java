/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what 001_com and 005_adapters call. */
package com.renlarix.sdk;

public interface SdkInitListener {
    void onInitSuccess();

    void onInitError();
}
