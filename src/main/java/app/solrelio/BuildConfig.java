package app.solrelio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.solrelio";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "1.5.1";
  public static final String API_BASE = "https://api.example";
  public static final String API_BASE_DEFAULT = "https://api.example";
}
