package uk.co.pelvirel.daymeld;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.pelvirel.daymeld";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1003001;
  public static final String VERSION_NAME = "1.3.1";
  public static final String APP_BASE_URL = "https://calendar.example";
  public static final boolean ALLOW_START_URL_EDITING = false;
  public static final String APP_AUTHOR_NAME = "Example Studio";
  public static final String APP_DESCRIPTION = "Adaptive Calendar for fixed events, flexible tasks, and intelligent reminders. Make the day fit.";
  public static final String APP_SUPPORT_EMAIL = "support-no-reply@calendar.example";
  public static final String APP_SUPPORT_WEBSITE = "https://www.vendor.example";
  public static final String APP_UPDATE_CHANNEL = "stable";
  public static final String APP_UPDATE_FEED_URL = "https://calendar.example/downloads/releases/android-latest.json";
  public static final String APP_UPDATE_PUBLIC_PAGE_URL = "https://calendar.example/downloads/";
  public static final boolean ENABLE_FCM_PUSH = true;
  public static final boolean ENABLE_FLASHLIGHT = true;
  public static final boolean ENABLE_KEEP_AWAKE = false;
  public static final boolean ENABLE_NOTIFICATIONS = true;
  public static final boolean ENABLE_SCHEDULED_REMINDERS = true;
  public static final boolean ENABLE_SELF_UPDATES = true;
  public static final boolean ENABLE_SOUND = true;
  public static final boolean ENABLE_VIBRATION = true;
  public static final boolean REQUIRE_EXACT_ALARM_AT_LAUNCH = true;
  public static final boolean REQUIRE_FLASHLIGHT_AT_LAUNCH = true;
  public static final boolean REQUIRE_FULL_SCREEN_INTENT_AT_LAUNCH = true;
  public static final boolean REQUIRE_IGNORE_BATTERY_OPTIMIZATIONS_AT_LAUNCH = true;
  public static final boolean REQUIRE_NOTIFICATIONS_AT_LAUNCH = true;
}
