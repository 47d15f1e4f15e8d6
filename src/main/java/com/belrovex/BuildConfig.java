package com.belrovex;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.belrovex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.1.2";
  public static final String BUILD_TIME = "2026-12-01 14:43 EST";
}
