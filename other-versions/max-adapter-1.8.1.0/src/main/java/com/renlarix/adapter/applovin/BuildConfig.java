package com.renlarix.adapter.applovin;

/**
 * The library's build configuration constants.
 */
public final class BuildConfig {
    /**
     * Set to true if the library is built in debug mode, false if release.
     */
    public static final boolean DEBUG = false;

    /**
     * Current build type name.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The library's package name.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.adapter.applovin";

    /**
     * The library's version name.
     */
    public static final String VERSION_NAME = "1.8.1.0";
}
