/*
 * Guards one-time startup of the RenlaRix SDK behind a lazily created shared helper. initSdk
 * answers a caller at once if startup already succeeded; otherwise it queues the caller's listener
 * and starts an attempt when none is running. The SDK's callback then sets the shared state and
 * drains the queue, so every caller waiting on one attempt hears its single result.
 */
package com.google.ads.mediation.renlarix;

import android.content.Context;

import com.renlarix.adapter.admob.BuildConfig;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.SdkInitListener;
import com.renlarix.sdk.telemetry.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class RenlaRixHelper {
    private enum SdkInitState {
        IDLE,
        INITIALIZING,
        INITIALIZED,
        FAILED
    }

    private static RenlaRixHelper instance;
    public static final String PARAM_NAME_APP_KEY = "appKey";
    public static final String PARAM_NAME_PLACEMENT_ID = "placementId";
    public static final String PARAM_NAME_INITIALLY_MUTED = "initiallyMuted";

    static {
        try {
            // Registers the adapter's package and version with the SDK's exception telemetry at
            // class load; any exception is swallowed, so loading the helper never fails here.
            ExceptionHandler.registerModule(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.ADAPTER_VERSION);
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves from IDLE to INITIALIZING and then to INITIALIZED or FAILED; FAILED can return to
     * INITIALIZING, while no path leaves INITIALIZED.
     */
    private SdkInitState sdkInitState;
    private List<SdkInitListener> sdkInitListeners;

    private RenlaRixHelper() {
        sdkInitState = SdkInitState.IDLE;
        sdkInitListeners = new ArrayList<>();
    }

    public static RenlaRixHelper getInstance() {
        if (instance == null) {
            instance = new RenlaRixHelper();
        }

        return instance;
    }

    public void initSdk(Context context, String appKey, SdkInitListener sdkInitListener) {
        if (sdkInitState == SdkInitState.INITIALIZED) {
            if (sdkInitListener != null) {
                // A late caller is answered synchronously and never queued, so the list only holds
                // callers waiting on a running attempt.
                sdkInitListener.onInitSuccess();
            }
            return;
        }

        if (sdkInitListener != null) {
            sdkInitListeners.add(sdkInitListener);
        }

        // Only IDLE or FAILED starts RenlaRix.init, so a failed attempt can be retried. Calls
        // made while INITIALIZING just wait in the queue for the pending result.
        if (sdkInitState == SdkInitState.IDLE || sdkInitState == SdkInitState.FAILED) {
            sdkInitState = SdkInitState.INITIALIZING;

            RenlaRix.init(context, appKey, new SdkInitListener() {
                @Override
                public void onInitSuccess() {
                    sdkInitState = SdkInitState.INITIALIZED;
                    for (SdkInitListener sdkInitListener : sdkInitListeners) {
                        sdkInitListener.onInitSuccess();
                    }
                    // No copy is needed on success, because a listener that calls initSdk from
                    // here sees INITIALIZED and returns before touching the list.
                    sdkInitListeners.clear();
                }

                @Override
                public void onInitError() {
                    sdkInitState = SdkInitState.FAILED;
                    // The queue is emptied before notifying, so a listener that retries from here
                    // queues into a fresh list and is answered by its own attempt.
                    List<SdkInitListener> failedListeners = new ArrayList<>(sdkInitListeners);
                    sdkInitListeners.clear();
                    for (SdkInitListener sdkInitListener : failedListeners) {
                        sdkInitListener.onInitError();
                    }
                }
            });
        }
    }

    public boolean isSdkInitialized() {
        // False while idle, while an attempt is pending and after a failure.
        return sdkInitState == SdkInitState.INITIALIZED;
    }
}
