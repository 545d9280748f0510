package com.renlarix.adapter.admob;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renlarix.adapter.admob";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION = "1.2.4.0";
}
