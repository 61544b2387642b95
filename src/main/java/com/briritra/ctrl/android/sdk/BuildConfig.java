package com.briritra.ctrl.android.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briritra.ctrl.android.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0-RC";
  public static final String DEVICE_COLOR_URL = "https://devices.vendor.example/color";
  public static final String DEVICE_STATS_URL = "https://devices.vendor.example/stats/save";
  public static final String FIRMWARE_UPDATE_URL = "https://notification.vendor.example/firmware";
  public static final String VALIDATE_API_KEY_URL = "https://auth.vendor.example/application/validate";
}
