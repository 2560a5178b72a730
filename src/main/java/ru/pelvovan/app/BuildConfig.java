package ru.pelvovan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.pelvovan.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.20.84";
  public static final int VERSION_CODE = 292;

  public static final String API_BASE_URL = "https://pool-backend.example/api/v1/";
  public static final String UPDATE_FEED_URL = "https://updates.example/api/releases/swimming-pool";
  public static final String STORE = "site";
  public static final String RUSTORE_PUSH_PROJECT_ID = "";
  public static final String STAND_IP = "";

  public static final Boolean HAS_FIREBASE = true;
  public static final String DEFAULT_SERVER = "remote";
}
