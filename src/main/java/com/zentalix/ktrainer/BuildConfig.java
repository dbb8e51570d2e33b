package com.zentalix.ktrainer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zentalix.ktrainer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.2.2";
  public static final String WX_APP_ID = "YOUR_WX_APP_ID";
  public static final String MINI_USER_NAME = "YOUR_MINI_USER_NAME";
}
