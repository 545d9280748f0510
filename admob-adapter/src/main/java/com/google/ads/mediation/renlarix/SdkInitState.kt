/*
 * A plain enum of four constants, with no fields or methods.
 */
package com.google.ads.mediation.renlarix

/**
 * Where RenlaRix.init stands for one app key in RenlaRixHelper.
 */
enum class SdkInitState {
    IDLE,
    INITIALIZING,
    INITIALIZED,
    FAILED
}
