package ru.bradelin.viewer;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.bradelin.viewer";

  public static final String BUILD_TYPE = "release";

  public static final String TERMS_VERSION = "1.1";

  public static final boolean HOST_ENABLED = true;

  public static final int VERSION_CODE = 88;

  public static final String VERSION_NAME = "3.0.87";
}
