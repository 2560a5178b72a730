package ru.rustore.sdk.pushclient;

public final class BuildConfig {
  public static final String SDK_NAME = "ru.rustore.sdk:pushclient";
  public static final String SDK_VERSION = "7.6.1";
  public static final String LIBRARY_PACKAGE_NAME = "ru.rustore.sdk.pushclient";
  public static final String LIBRARY_VERSION_NAME = "client_sdk/7.6.1";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
