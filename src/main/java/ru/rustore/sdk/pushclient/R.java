package ru.rustore.sdk.pushclient;

public final class R {
  private R() {}

  public static final class color {
    public static int push_client_alert_dialog_button = 0x7f05024f;

    private color() {}
  }

  public static final class drawable {
    public static int vkpns_default_notification_icon = 0x7f0700b7;

    private drawable() {}
  }

  public static final class string {
    public static int push_client_common_cancel = 0x7f0f00e7;
    public static int push_client_common_close = 0x7f0f00e8;
    public static int push_client_common_not_now = 0x7f0f00e9;
    public static int push_client_common_ok = 0x7f0f00ea;
    public static int push_client_default_open_error = 0x7f0f00eb;
    public static int ru_store_push_client_background_work_unavailable_button = 0x7f0f00ee;
    public static int ru_store_push_client_background_work_unavailable_text = 0x7f0f00ef;
    public static int ru_store_push_client_background_work_unavailable_title = 0x7f0f00f0;
    public static int ru_store_push_client_not_installed_button = 0x7f0f00f1;
    public static int ru_store_push_client_not_installed_text = 0x7f0f00f2;
    public static int ru_store_push_client_not_installed_title = 0x7f0f00f3;
    public static int ru_store_push_client_outdated_button = 0x7f0f00f4;
    public static int ru_store_push_client_outdated_text = 0x7f0f00f5;
    public static int ru_store_push_client_outdated_title = 0x7f0f00f6;
    public static int ru_store_push_client_unknown_feature_text = 0x7f0f00f7;
    public static int ru_store_push_client_unknown_feature_title = 0x7f0f00f8;
    public static int ru_store_push_client_user_unauthorized_button = 0x7f0f00f9;
    public static int ru_store_push_client_user_unauthorized_text = 0x7f0f00fa;
    public static int ru_store_push_client_user_unauthorized_title = 0x7f0f00fb;
    public static int vkpns_default_notification_channel_name = 0x7f0f0108;

    private string() {}
  }

  public static final class style {
    public static int Theme_PushClient_Transparent = 0x7f100262;

    private style() {}
  }
}
