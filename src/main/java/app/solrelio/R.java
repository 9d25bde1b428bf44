package app.solrelio;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040007;

    public static int ic_notification = 0x7f040008;

    public static int ic_pause = 0x7f040009;

    public static int ic_skip_next = 0x7f04000a;

    public static int ic_skip_previous = 0x7f04000b;

    public static int ic_vybe_logo = 0x7f04000c;

    public static int logo_login = 0x7f04000d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_background = 0x7f080001;

    public static int ic_launcher_foreground = 0x7f080002;

    public static int ic_launcher_monochrome = 0x7f080003;

    public static int ic_launcher_round = 0x7f080004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Vybe = 0x7f0a000f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
  }
}
