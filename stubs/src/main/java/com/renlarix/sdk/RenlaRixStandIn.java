/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk;

/**
 * What only the ad network, or its user, decides. A test's own call may set it; no main code and
 * no example does. {@link #reset()} gives back a network that fills every request with a plain
 * creative.
 */
public final class RenlaRixStandIn {
    public static final String VERSION = "1.0.0-standin";

    public static boolean initFails;
    public static boolean noFill;
    /** The error that a load reports instead of filling; null lets the load go on. */
    public static AdError loadError;
    /** The error that a shown creative reports instead of rendering; null renders it. */
    public static AdError renderError;
    /** The user taps a shown creative once. */
    public static boolean userClicks;
    public static boolean videoCreative;
    public static boolean untitledCreative;
    public static String sdkVersion = VERSION;

    private RenlaRixStandIn() {
    }

    /** The banner's creative expands or collapses. */
    public static void resize(RenlaRixBannerAd banner, boolean expanded) {
        banner.session.post(expanded ? RenlaRixBannerAd.Listener::onAdExpanded : RenlaRixBannerAd.Listener::onAdCollapsed);
    }

    /** The sound setting that the app gave the banner; null when it gave none. */
    public static Boolean mutedSetting(RenlaRixBannerAd banner) {
        return banner.session.muted;
    }

    public static void reset() {
        initFails = false;
        noFill = false;
        loadError = null;
        renderError = null;
        userClicks = false;
        videoCreative = false;
        untitledCreative = false;
        sdkVersion = VERSION;
    }
}
