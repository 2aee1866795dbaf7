package id.lanletec.bridge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.lanletec.bridge";
  public static final String BUILD_TYPE = "playRelease";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "0.14.9";
}
