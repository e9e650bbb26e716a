package com.galsanix.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.galsanix.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn";
  public static final String RESOURCE_BASE_URL = "https://assets-cn.example/";
  public static final String END_POINTS_URI = "APIENDPOINTS/mw_api_endpoints_cn.json";
  public static final Boolean LOAD_APP_CONFIG = true;
}
