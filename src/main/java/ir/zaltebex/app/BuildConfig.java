package ir.zaltebex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.zaltebex.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "online";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1";
  public static final String API_BASE_URL = "https://api.market-tracker.example/";
  public static final String PWA_BASE_URL = "https://app.market-tracker.example";
}
