package com.soldenix.clickmobile.marsupials;

/**
* Automatically generated file. DO NOT MODIFY
*/
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldenix.clickmobile.marsupials";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3635;
  public static final String VERSION_NAME = "1.7.1.9";
  public static final boolean ACTIVITY_REPORT_ENABLED = true;
  public static final boolean AUTO_ACTIVITY_REPORT_CLOSE_RUNNING_ACTIVITY_ENABLED = false;
  public static final boolean AUTO_ACTIVITY_REPORT_DERIVATION_ENABLED = false;
  public static final boolean AUTO_ACTIVITY_REPORT_TASK_STATUS_CHANGED_ENABLED = false;
  public static final boolean ENABLE_FINGERPRINT_FEATURE = true;
  public static final boolean FEATURE_SCHEDULE_UPDATE_ACTIVE = true;
  public static final boolean TASK_STATUS_CHANGED_RECEIVER_ENABLED = false;
  public static final boolean USE_BIOMETRIC = true;
  public static final boolean USE_TIME_ZONE = false;
  public static final boolean APP_LIFECYCLE_OWNER = true;
  public static final boolean EXIST_KEYS_ENABLED = true;
}
