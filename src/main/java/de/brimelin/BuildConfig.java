package de.brimelin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.brimelin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25092312;
  public static final String VERSION_NAME = "9.4.3";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
}
