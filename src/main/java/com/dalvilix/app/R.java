package com.dalvilix.app;

/**
 * Resource IDs for the app's style and XML resources.
 */
public final class R {
  private R() {}

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f090000;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0b0000;
  }
}
