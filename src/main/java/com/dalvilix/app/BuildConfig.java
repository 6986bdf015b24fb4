package com.dalvilix.app;

/**
 * Fixed build-time config for the APK.
 *
 * The app loads the site URL baked into the binary at build time. To point
 * at a different deployment, edit APP_URL and rebuild.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dalvilix.app.preview";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "preview";
  public static final int VERSION_CODE = 4000;
  public static final String VERSION_NAME = "0.4.0+4dbda5c-preview";

  /** Preview site URL for this flavor. */
  public static final String APP_URL = "https://pr-12-dalvilix-api-dev.workers.example";
}
