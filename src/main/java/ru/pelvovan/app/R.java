package ru.pelvovan.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f070081;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_fg = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001e;
    public static int gcm_defaultSenderId = 0x7f0f004b;
    public static int google_api_key = 0x7f0f004c;
    public static int google_app_id = 0x7f0f004d;
    public static int google_crash_reporting_api_key = 0x7f0f004e;
    public static int google_storage_bucket = 0x7f0f004f;
    public static int project_id = 0x7f0f00e6;

    private string() {}
  }

  public static final class style {
    public static int Theme_Pool = 0x7f100261;

    private style() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f05006b;

    private color() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;
    public static int network_security_config = 0x7f120001;

    private xml() {}
  }
}
