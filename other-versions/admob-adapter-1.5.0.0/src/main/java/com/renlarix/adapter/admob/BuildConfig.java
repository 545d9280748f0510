package com.renlarix.adapter.admob;

/**
 * A class providing constants in a format of a standard Android BuildConfig
 */
public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.adapter.admob";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public final static String ADAPTER_VERSION = "1.5.0.0";

}
