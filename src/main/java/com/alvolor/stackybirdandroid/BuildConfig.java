package com.alvolor.stackybirdandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvolor.stackybirdandroid";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.10";
  public static final int VERSION_CODE = 744;
}
