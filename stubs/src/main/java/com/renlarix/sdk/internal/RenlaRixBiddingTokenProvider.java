/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

/** Makes the token that a bid request carries: the request's privacy settings and test flag, as JSON. */
public final class RenlaRixBiddingTokenProvider {
    private RenlaRixBiddingTokenProvider() {
    }

    public static void getToken(RenlaRixBiddingTokenRequest request, Context context, TokenGeneratorListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (context == null) {
            main.post(() -> listener.onTokenGenerationFailed("No context to make a bidding token"));
            return;
        }
        try {
            String token = request.privacyPreferences.toJson().put("test", request.testMode).toString();
            main.post(() -> listener.onTokenGenerated(token));
        } catch (JSONException exception) {
            main.post(() -> listener.onTokenGenerationFailed(exception.getMessage()));
        }
    }
}
