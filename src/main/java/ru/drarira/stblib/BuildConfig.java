package ru.drarira.stblib;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.drarira.tsvrn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "legacy";
  public static final int VERSION_CODE = 2681;
  public static final String VERSION_NAME = "1.268.1-legacy";
  public static final boolean USE_IJK = true;
}
