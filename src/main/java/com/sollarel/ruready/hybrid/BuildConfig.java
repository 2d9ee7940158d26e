package com.sollarel.ruready.hybrid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sollarel.ruready.hybrid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customer";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.1.10";
  public static final String NETWORK_APP = "ruready";
  public static final String NETWORK_HOME = "https://app.example/";
}
