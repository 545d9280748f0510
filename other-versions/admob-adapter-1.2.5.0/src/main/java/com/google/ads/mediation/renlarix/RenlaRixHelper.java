/*
 * Shares one RenlaRix SDK initialization across every adapter in the process. Callers that arrive
 * while init is running only queue their listeners, and the outcome is delivered to each queued
 * listener before the queue is cleared. After success, later calls get onInitSuccess at once;
 * after a failure, the next call starts a fresh init.
 */
package com.google.ads.mediation.renlarix;

import android.content.Context;

import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.SdkInitListener;
import com.renlarix.sdk.telemetry.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder that runs at most one RenlaRix.init at a time and delivers its outcome to
 * every caller waiting on it.
 */
public class RenlaRixHelper {

    public static final String PARAM_NAME_APP_KEY = "appKey";
    public static final String PARAM_NAME_PLACEMENT_ID = "placementId";
    public static final String PARAM_NAME_INITIALLY_MUTED = "initiallyMuted";

    static {
        try {
            ExceptionHandler.registerModule("com.renlarix.adapter.admob", "1.2.5.0");
        }
        catch (Exception ignore) {
        }
    }

    private enum SdkInitState {
        IDLE,
        INITIALIZING,
        INITIALIZED,
        FAILED
    }

    /**
     * Moves from IDLE to INITIALIZING and then to INITIALIZED or FAILED; FAILED is handled like
     * IDLE, so the next request retries.
     */
    private SdkInitState sdkInitState = SdkInitState.IDLE;
    /**
     * Holds the listeners waiting on the running init; it is cleared after each outcome, so no
     * listener is called twice.
     */
    private List<SdkInitListener> sdkInitListeners = new ArrayList<>();
    private static RenlaRixHelper instance;

    public static RenlaRixHelper getInstance() {
        if (instance == null) {
            instance = new RenlaRixHelper();
        }
        return instance;
    }

    private RenlaRixHelper() {

    }

    /**
     * If two banners call while IDLE, the first switches the state to INITIALIZING and starts
     * RenlaRix.init, the second only queues, and both get onInitSuccess when init completes. The
     * appKey passed by the second caller is not used.
     */
    public void initSdk(Context context, String appKey, SdkInitListener sdkInitListener) {
        if (sdkInitState == SdkInitState.INITIALIZED) {
            if (sdkInitListener != null)
                sdkInitListener.onInitSuccess();
            return;
        }
        if (sdkInitListener != null)
            sdkInitListeners.add(sdkInitListener);

        if (sdkInitState == SdkInitState.IDLE || sdkInitState == SdkInitState.FAILED) {
            sdkInitState = SdkInitState.INITIALIZING;
            RenlaRix.init(context, appKey, new SdkInitListener() {
                @Override
                public void onInitSuccess() {
                    sdkInitState = SdkInitState.INITIALIZED;
                    for (SdkInitListener listener : sdkInitListeners) {
                        listener.onInitSuccess();
                    }
                    sdkInitListeners.clear();
                }

                @Override
                public void onInitError() {
                    sdkInitState = SdkInitState.FAILED;
                    for (SdkInitListener listener : sdkInitListeners) {
                        listener.onInitError();
                    }
                    sdkInitListeners.clear();
                }
            });
        }
    }

    public boolean isSdkInitialized() {
        return sdkInitState == SdkInitState.INITIALIZED;
    }

}
