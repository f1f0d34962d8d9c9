package com.cyreno.SpiderGo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyreno.SpiderGo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.8.871";
  public static final int VERSION_CODE = 871;
}
