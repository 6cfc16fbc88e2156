package com.example;

/**
 * Automatic configuration constants for the APK.
 * Values are derived from your Android Gradle build settings.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aistudio.gridshift.k7m2px";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
}
