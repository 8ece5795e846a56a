package com.app.grismobileagent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.app.grismobileagent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 12006122;
  public static final String VERSION_NAME = "0.12.6.122";
  // Fields from build type: release
  public static final String HOST_NAME = "server.example";
  public static final boolean DEBUG_LOG = false;
  public static final boolean HIDE_UPDATE_BUTTONS = false;
}
