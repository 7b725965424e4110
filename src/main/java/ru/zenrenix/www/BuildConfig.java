package ru.zenrenix.www;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.taxi.zvezda";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "id2220";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "@string/app_version";
}
