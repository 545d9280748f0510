package com.renlarix.adapter.applovin;

public final class BuildConfig
{
    public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.adapter.applovin";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.9.3.0";
    public static final String BUILD_TYPE = "release";
}
