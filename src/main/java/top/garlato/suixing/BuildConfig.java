package top.garlato.suixing;

public final class BuildConfig {
  public static final String APPLICATION_ID = "top.garlato.suixing";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "3.0.20";
  public static final String RELAY_TEST_ORIGIN = "";
}
