package com.jalnetro.jalnetro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnetro.patiopizza2200";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PatioPizza2200";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "4.3.2";
}
