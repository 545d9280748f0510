/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk.internal;

import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;

public final class RenlaRixBiddingTokenRequest {
    final RenlaRixPrivacyPreferences privacyPreferences;
    final boolean testMode;

    public RenlaRixBiddingTokenRequest(RenlaRixPrivacyPreferences privacyPreferences, boolean testMode) {
        this.privacyPreferences = privacyPreferences;
        this.testMode = testMode;
    }
}
