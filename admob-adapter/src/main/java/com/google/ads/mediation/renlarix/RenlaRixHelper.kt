/*
 * Tracks SDK initialization per app key in shared companion maps, so that callers for the same key
 * wait on one RenlaRix.init. initSdk answers at once for a key that is already initialized.
 * Otherwise it queues the callback and starts init only from the IDLE or FAILED state. The SDK
 * listener stores the outcome, then removes and runs that key's queue while holding the companion
 * lock. initSdkWithMultipleAppKeys chains initSdk over a set, one key after another.
 */
package com.google.ads.mediation.renlarix

import android.content.Context
import com.renlarix.adapter.admob.BuildConfig
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.SdkInitListener

class RenlaRixHelper {
    companion object {
        /**
         * A key that has no entry is treated as IDLE.
         */
        private val sdkStates: MutableMap<String, SdkInitState> = LinkedHashMap()
        /**
         * Each list is removed when its init finishes, so a queued callback runs only for that one
         * attempt.
         */
        internal val awaitingInitListeners: MutableMap<String, MutableList<(success: Boolean) -> Unit>> =
            LinkedHashMap()

        @JvmStatic
        fun initSdk(context: Context, appKey: String, completeAction: (success: Boolean) -> Unit) {
            val sdkState = getInitState(appKey) ?: SdkInitState.IDLE
            if (sdkState == SdkInitState.INITIALIZED) {
                completeAction(true)
                return
            }

            if (awaitingInitListeners[appKey] == null) awaitingInitListeners[appKey] =
                mutableListOf()
            awaitingInitListeners[appKey]?.add(completeAction)

            // Only IDLE or FAILED starts a new RenlaRix.init, so a failed key is retried on the
            // next call. Otherwise the listener just waits.
            if (sdkState != SdkInitState.IDLE && sdkState != SdkInitState.FAILED) return

            // The key is marked INITIALIZING before init starts, so calls arriving meanwhile only
            // queue.
            setInitState(appKey, SdkInitState.INITIALIZING)
            RenlaRixSettings.setSdkAdapter("admob_custom", BuildConfig.ADAPTER_VERSION)
            RenlaRix.init(context, appKey, object : SdkInitListener {
                override fun onInitSuccess() {
                    setInitState(appKey, SdkInitState.INITIALIZED)

                    synchronized(RenlaRixHelper.Companion) {
                        awaitingInitListeners.remove(appKey)?.forEach { listener ->
                            listener(true)
                        }
                    }
                }

                override fun onInitError() {
                    setInitState(appKey, SdkInitState.FAILED)

                    synchronized(RenlaRixHelper.Companion) {
                        awaitingInitListeners.remove(appKey)?.forEach { listener ->
                            listener(false)
                        }
                    }
                }
            })
        }

        fun initSdkWithMultipleAppKeys(
            context: Context,
            appKeys: Set<String>,
            completeAction: (success: Boolean) -> Unit
        ) {
            // An empty set reports failure without starting any init.
            if (appKeys.isEmpty()) {
                completeAction(false)
                return
            }

            val iterator = appKeys.iterator()
            var initializedAppKeys = 0
            var receivedAtLeastOneInitSuccess = false
            var nextAppKeyToInit = iterator.next()

            // Each result counts one key and then starts the next, so keys are initialized one
            // after another rather than in parallel. For {a,b,c} where a fails, b succeeds and c
            // fails, the final report is true.
            fun appKeyCompleteAction(success: Boolean) {
                initializedAppKeys++
                if (success) receivedAtLeastOneInitSuccess = true

                if (initializedAppKeys < appKeys.size && iterator.hasNext()) {
                    nextAppKeyToInit = iterator.next()
                    initSdk(context, nextAppKeyToInit, ::appKeyCompleteAction)
                } else {
                    completeAction(receivedAtLeastOneInitSuccess)
                }
            }
            initSdk(context, nextAppKeyToInit, ::appKeyCompleteAction)
        }

        private fun getInitState(appKey: String): SdkInitState? = sdkStates[appKey]

        /**
         * Returns the stored state so callers can chain on it.
         */
        internal fun setInitState(appKey: String, state: SdkInitState) = state.also {
            sdkStates[appKey] = it
        }

        /**
         * Names looked up by the extension getters, either as bundle keys or as fields of the
         * "parameter" JSON.
         */
        const val PARAM_NAME_APP_KEY = "appKey"
        const val PARAM_NAME_PLACEMENT_ID = "placementId"
        const val PARAM_NAME_INITIALLY_MUTED = "initiallyMuted"
    }
}
