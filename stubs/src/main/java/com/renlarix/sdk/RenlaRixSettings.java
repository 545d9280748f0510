/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

public final class RenlaRixSettings {
    static String sdkAdapterName;
    static String sdkAdapterVersion;

    private RenlaRixSettings() {
    }

    /** The mediation adapter that drives the SDK, by name and version. */
    public static void setSdkAdapter(String name, String version) {
        sdkAdapterName = name;
        sdkAdapterVersion = version;
    }
}
