package com.renlarix.adapter.admob;

public final class BuildConfig
{
    public static final String BUILD_TYPE = "release";
    public static final String ADAPTER_VERSION = "1.11.0.0";

    public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.adapter.admob";

    public static final boolean DEBUG = false;
}
