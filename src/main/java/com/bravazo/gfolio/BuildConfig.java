package com.bravazo.gfolio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravazo.fotofolio2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fotofolio2";
  public static final int VERSION_CODE = 315;
  public static final String VERSION_NAME = "3.1.5";
}
