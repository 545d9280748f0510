package com.renlarix.adapter.applovin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.adapter.applovin";
  public static final String VERSION_NAME = "1.5.2.0";
}
