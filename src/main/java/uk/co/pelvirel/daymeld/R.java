package uk.co.pelvirel.daymeld;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int murt_alarm_notice=0x7f0502f8;
    public static int murt_blue=0x7f0502f9;
    public static int murt_card=0x7f0502fa;
    public static int murt_card_light=0x7f0502fb;
    public static int murt_cream=0x7f0502fc;
    public static int murt_dialog_surface=0x7f0502fd;
    public static int murt_error=0x7f0502fe;
    public static int murt_ink=0x7f0502ff;
    public static int murt_loading_end=0x7f050300;
    public static int murt_loading_start=0x7f050301;
    public static int murt_loading_text=0x7f050302;
    public static int murt_navy=0x7f050303;
    public static int murt_on_surface=0x7f050304;
    public static int murt_on_surface_muted=0x7f050305;
    public static int murt_outline=0x7f050306;
    public static int murt_surface=0x7f050307;
    public static int murt_surface_alt=0x7f050308;
    public static int murt_surface_elevated=0x7f050309;
    public static int murt_system_bar_surface=0x7f05030a;
    public static int murt_teal=0x7f05030b;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_loading_overlay=0x7f070079;
    public static int ic_launcher_background=0x7f0700a6;
    public static int ic_launcher_foreground=0x7f0700a7;
    public static int ic_launcher_monochrome=0x7f0700a8;
    public static int ic_murt_mark=0x7f0700b0;
  }

  public static final class id {
    private id() {}

    public static int alarmBody=0x7f08004a;
    public static int alarmDoneButton=0x7f08004b;
    public static int alarmHeadline=0x7f08004c;
    public static int alarmKicker=0x7f08004d;
    public static int alarmMeta=0x7f08004e;
    public static int alarmOpenAppButton=0x7f08004f;
    public static int alarmSnoozeGrid=0x7f080050;
    public static int alarmSnoozeTitle=0x7f080051;
    public static int contentContainer=0x7f08008b;
    public static int customViewContainer=0x7f080096;
    public static int errorOverlay=0x7f0800c3;
    public static int errorSubtitle=0x7f0800c4;
    public static int errorTitle=0x7f0800c5;
    public static int grantAllowButton=0x7f0800de;
    public static int grantDenyButton=0x7f0800df;
    public static int grantDialogMessage=0x7f0800e0;
    public static int grantDialogOverlay=0x7f0800e1;
    public static int grantDialogTitle=0x7f0800e2;
    public static int grantRememberChoice=0x7f0800e3;
    public static int grantsText=0x7f0800e4;
    public static int loadingOverlay=0x7f08010e;
    public static int loadingSubtitle=0x7f08010f;
    public static int originText=0x7f08016f;
    public static int pageProgress=0x7f080174;
    public static int retryButton=0x7f080189;
    public static int revokeButton=0x7f08018b;
    public static int root=0x7f080190;
    public static int updateDialogMessage=0x7f080205;
    public static int updateDialogOverlay=0x7f080206;
    public static int updateDialogTitle=0x7f080207;
    public static int updateDownloadButton=0x7f080208;
    public static int updateLaterButton=0x7f080209;
    public static int updateOpenDownloadsButton=0x7f08020a;
    public static int updateProgressBar=0x7f08020b;
    public static int updateProgressDetail=0x7f08020c;
    public static int updateProgressMessage=0x7f08020d;
    public static int updateProgressTitle=0x7f08020e;
    public static int updateSecondaryActionsRow=0x7f08020f;
    public static int updateTouchShield=0x7f080210;
    public static int webView=0x7f08021c;
  }

  public static final class layout {
    private layout() {}

    public static int activity_alarm_alert=0x7f0b001c;
    public static int activity_main=0x7f0b001d;
    public static int dialog_update_progress=0x7f0b002e;
    public static int item_origin_grant=0x7f0b0031;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_app_icon=0x7f0d0000;
    public static int ic_app_icon_round=0x7f0d0001;
    public static int ic_launcher=0x7f0d0002;
    public static int ic_launcher_round=0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int active_alarm_notification_subtext=0x7f10001b;
    public static int active_alarm_notification_title=0x7f10001c;
    public static int alarm_alert_action_done=0x7f10001d;
    public static int alarm_alert_action_open=0x7f10001e;
    public static int alarm_alert_action_snooze=0x7f10001f;
    public static int alarm_alert_action_snooze_long=0x7f100020;
    public static int alarm_alert_kicker=0x7f100021;
    public static int alarm_alert_meta_multi=0x7f100022;
    public static int alarm_alert_meta_single=0x7f100023;
    public static int alarm_alert_snooze_for=0x7f100024;
    public static int alarm_alert_snooze_minutes_button=0x7f100025;
    public static int alarm_alert_snooze_title=0x7f100026;
    public static int allow=0x7f100027;
    public static int allow_once=0x7f100028;
    public static int app_name=0x7f10002a;
    public static int default_start_url=0x7f10004f;
    public static int deny=0x7f100050;
    public static int error_loading_subtitle=0x7f100053;
    public static int error_loading_title=0x7f100054;
    public static int feature_disabled_message=0x7f100059;
    public static int gcm_defaultSenderId=0x7f10005a;
    public static int google_api_key=0x7f10005b;
    public static int google_app_id=0x7f10005c;
    public static int google_crash_reporting_api_key=0x7f10005d;
    public static int google_storage_bucket=0x7f10005e;
    public static int grant_dialog_message=0x7f10005f;
    public static int grant_dialog_title=0x7f100060;
    public static int launch_permission_battery_label=0x7f100064;
    public static int launch_permission_battery_reason=0x7f100065;
    public static int launch_permission_battery_title=0x7f100066;
    public static int launch_permission_exact_alarm_label=0x7f100067;
    public static int launch_permission_exact_alarm_reason=0x7f100068;
    public static int launch_permission_exact_alarm_title=0x7f100069;
    public static int launch_permission_flashlight_label=0x7f10006a;
    public static int launch_permission_flashlight_reason=0x7f10006b;
    public static int launch_permission_flashlight_title=0x7f10006c;
    public static int launch_permission_full_screen_intent_label=0x7f10006d;
    public static int launch_permission_full_screen_intent_reason=0x7f10006e;
    public static int launch_permission_full_screen_intent_title=0x7f10006f;
    public static int launch_permission_missing_summary=0x7f100070;
    public static int launch_permission_notification_reason=0x7f100071;
    public static int launch_permission_notification_title=0x7f100072;
    public static int launch_permission_notifications_label=0x7f100073;
    public static int launch_permission_step=0x7f100074;
    public static int launch_permission_sync_blocked=0x7f100075;
    public static int loading_subtitle=0x7f100076;
    public static int loading_title=0x7f100077;
    public static int notification_channel_active_alarm_desc=0x7f1000dc;
    public static int notification_channel_active_alarm_name=0x7f1000dd;
    public static int notification_channel_alerts_desc=0x7f1000de;
    public static int notification_channel_alerts_name=0x7f1000df;
    public static int notification_channel_default_desc=0x7f1000e0;
    public static int notification_channel_default_name=0x7f1000e1;
    public static int notification_channel_reminders_desc=0x7f1000e2;
    public static int notification_channel_reminders_name=0x7f1000e3;
    public static int open_settings=0x7f1000e4;
    public static int permission_continue=0x7f1000ea;
    public static int permission_not_now=0x7f1000eb;
    public static int permission_open_android_setting=0x7f1000ec;
    public static int project_id=0x7f1000ed;
    public static int remember_choice=0x7f1000ee;
    public static int retry=0x7f1000ef;
    public static int sample_attention_test_done=0x7f1000f0;
    public static int sample_flashlight_started=0x7f1000f1;
    public static int sample_flashlight_stopped=0x7f1000f2;
    public static int sample_notification_body=0x7f1000f3;
    public static int sample_notification_title=0x7f1000f4;
    public static int sample_sound_started=0x7f1000f5;
    public static int sample_sound_stopped=0x7f1000f6;
    public static int scheduled_reminders_battery_settings=0x7f1000f7;
    public static int scheduled_reminders_exact_alarm_settings=0x7f1000f8;
    public static int scheduled_reminders_full_screen_settings=0x7f1000f9;
    public static int scheduled_reminders_subtitle=0x7f1000fa;
    public static int scheduled_reminders_sync_now=0x7f1000fb;
    public static int scheduled_reminders_test_now=0x7f1000fc;
    public static int scheduled_reminders_title=0x7f1000fd;
    public static int updates_available_title=0x7f100105;
    public static int updates_channel_label=0x7f100106;
    public static int updates_check_failed=0x7f100107;
    public static int updates_check_now=0x7f100108;
    public static int updates_disabled=0x7f100109;
    public static int updates_download_cancelled=0x7f10010a;
    public static int updates_download_now=0x7f10010b;
    public static int updates_downloading_unknown=0x7f10010c;
    public static int updates_feed_label=0x7f10010d;
    public static int updates_installer_cancelled=0x7f10010e;
    public static int updates_installer_opened=0x7f10010f;
    public static int updates_installer_permission_body=0x7f100110;
    public static int updates_installer_permission_title=0x7f100111;
    public static int updates_installing=0x7f100112;
    public static int updates_last_check_label=0x7f100113;
    public static int updates_later=0x7f100114;
    public static int updates_latest_label=0x7f100115;
    public static int updates_open_downloads=0x7f100116;
    public static int updates_open_permission_settings=0x7f100117;
    public static int updates_progress_cancel=0x7f100118;
    public static int updates_progress_message=0x7f100119;
    public static int updates_progress_title=0x7f10011a;
    public static int updates_status_label=0x7f10011b;
    public static int updates_subtitle=0x7f10011c;
    public static int updates_title=0x7f10011d;
    public static int updates_up_to_date=0x7f10011e;
  }

  public static final class style {
    private style() {}

    public static int Theme_MurtApp=0x7f110274;
    public static int Theme_MurtApp_Alarm=0x7f110275;
    public static int Widget_MurtApp_CardView=0x7f110467;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f130000;
    public static int data_extraction_rules=0x7f130001;
    public static int file_paths=0x7f130002;
  }
}
