package ir.zaltebex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int zaltebex_primary = 2131034874;

    public static int zaltebex_primary_dark = 2131034875;

    public static int zaltebex_surface = 2131034876;

    public static int zaltebex_text_muted = 2131034877;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_logo = 2131165351;

    public static int ic_notification = 2131165359;

    public static int logo_zaltebex = 2131165363;
  }

  public static final class id {
    private id() {}

    public static int webview = 2131231174;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int activity_splash = 2131427357;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_monochrome = 2131558403;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int gcm_defaultSenderId = 2131755079;

    public static int google_api_key = 2131755080;

    public static int google_app_id = 2131755081;

    public static int google_crash_reporting_api_key = 2131755082;

    public static int google_storage_bucket = 2131755083;

    public static int nav_categories = 2131755187;

    public static int nav_home = 2131755188;

    public static int nav_profile = 2131755189;

    public static int nav_search = 2131755190;

    public static int nav_watchlist = 2131755191;

    public static int notification_push_activating = 2131755192;

    public static int notification_push_activation_failed = 2131755193;

    public static int notification_push_enabled = 2131755194;

    public static int project_id = 2131755200;

    public static int tracking_subtitle = 2131755208;

    public static int tracking_tab_alerts = 2131755209;

    public static int tracking_tab_list = 2131755210;

    public static int tracking_title = 2131755211;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zaltebex = 2131821179;

    public static int Theme_Zaltebex_Splash = 2131821180;

    public static int Widget_Zaltebex_Button = 2131821681;

    public static int Widget_Zaltebex_TextView = 2131821682;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;
  }
}
