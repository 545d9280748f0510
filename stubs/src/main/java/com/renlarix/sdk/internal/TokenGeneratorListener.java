/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk.internal;

public interface TokenGeneratorListener {
    void onTokenGenerated(String token);

    void onTokenGenerationFailed(String error);
}
