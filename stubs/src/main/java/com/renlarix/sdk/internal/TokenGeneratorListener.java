/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what 001_com and 005_adapters call. */
package com.renlarix.sdk.internal;

public interface TokenGeneratorListener {
    void onTokenGenerated(String token);

    void onTokenGenerationFailed(String error);
}
