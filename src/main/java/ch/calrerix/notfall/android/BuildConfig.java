package ch.calrerix.notfall.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.calrerix.notfall.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "notfall";
  public static final int VERSION_CODE = 25007;
  public static final String VERSION_NAME = "6.2";
}
