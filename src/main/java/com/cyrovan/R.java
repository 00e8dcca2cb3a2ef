package com.cyrovan;

public final class R {
  private R() {}

  public static final class drawable {
    public static int assets_images_titelbackground = 0x7f080055;
    public static int ic_work_notification = 0x7f0800d7;
    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 0x7f0800f5;
    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 0x7f0800f6;
    public static int node_modules_reactnativeratings_dist_images_bell = 0x7f0800f7;
    public static int node_modules_reactnativeratings_dist_images_heart = 0x7f0800f8;
    public static int node_modules_reactnativeratings_dist_images_rocket = 0x7f0800f9;
    public static int node_modules_reactnativeratings_dist_images_star = 0x7f0800fa;
    public static int node_modules_reactnavigation_stack_src_views_assets_backicon = 0x7f0800fb;
    public static int node_modules_reactnavigation_stack_src_views_assets_backiconmask = 0x7f0800fc;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0036;
    public static int react_native_inspector_proxy_port = 0x7f0b0037;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001d;
    public static int notification_channel_id = 0x7f1000e6;
    public static int notification_title = 0x7f1000e7;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f11000a;

    private style() {}
  }
}
