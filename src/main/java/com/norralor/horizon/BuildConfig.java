package com.norralor.horizon;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.norralor.horizon";
  public static final String BUILD_TYPE     = "release";
  public static final boolean DEBUG         = false;

  public static final int    VERSION_CODE = 1000026;
  public static final String VERSION_NAME = "1.0.26";

  public static final String UPDATE_URL   = "https://updates.example/";
}
