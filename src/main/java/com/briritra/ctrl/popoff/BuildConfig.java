package com.briritra.ctrl.popoff;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.briritra.ctrl.popoff";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String PLAY_FAB_TITLE_ID = "YOUR_PLAY_FAB_TITLE_ID";
  public static final String BAD_GAME_SERVICES_URL = "https://game-services.example";
}
