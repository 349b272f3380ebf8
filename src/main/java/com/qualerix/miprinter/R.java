package com.qualerix.miprinter;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int hud_black = 2131034165;

    public static int hud_error = 2131034166;

    public static int hud_green = 2131034167;

    public static int hud_green_bright = 2131034168;

    public static int hud_green_dim = 2131034169;

    public static int hud_green_subtle = 2131034170;

    public static int hud_surface = 2131034171;

    public static int hud_text_primary = 2131034172;

    public static int hud_text_secondary = 2131034173;

    public static int hud_warn = 2131034174;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_dock_focused = 2131165263;

    public static int bg_dock_normal = 2131165264;

    public static int bg_hud_card = 2131165265;

    public static int bg_pill_focused = 2131165266;

    public static int bg_pill_normal = 2131165267;

    public static int bg_status_pill = 2131165268;

    public static int ic_hud_bluetooth = 2131165283;

    public static int ic_hud_copies = 2131165284;

    public static int ic_hud_next_photo = 2131165285;

    public static int ic_hud_print = 2131165286;

    public static int ic_hud_wifi = 2131165287;

    public static int ic_launcher_hud = 2131165288;

    public static int progress_hud = 2131165302;
  }

  public static final class id {
    private id() {}

    public static int actionBar = 2131230759;

    public static int ivPreview = 2131230817;

    public static int ivWifiQr = 2131230818;

    public static int overlayPrintProgress = 2131230834;

    public static int overlayPrinterPicker = 2131230835;

    public static int pbPrint = 2131230837;

    public static int previewStage = 2131230838;

    public static int printCard = 2131230839;

    public static int printerListContainer = 2131230840;

    public static int printerListScroll = 2131230841;

    public static int rootContainer = 2131230848;

    public static int skeuoPrinterView = 2131230868;

    public static int specAccentBar = 2131230870;

    public static int statusCapsule = 2131230876;

    public static int tvEmptyState = 2131230903;

    public static int tvPaperBadge = 2131230904;

    public static int tvPhotoMeta = 2131230905;

    public static int tvPickerHint = 2131230906;

    public static int tvPickerTitle = 2131230907;

    public static int tvPrintCancelHint = 2131230908;

    public static int tvPrintDetail = 2131230909;

    public static int tvPrintTitle = 2131230910;

    public static int tvPrinterDot = 2131230911;

    public static int tvPrinterHeader = 2131230912;

    public static int tvScanStatus = 2131230913;

    public static int tvSpecTitle = 2131230914;

    public static int tvStatusTicker = 2131230915;

    public static int tvStyleBadge = 2131230916;

    public static int viewfinderFrame = 2131230925;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_monochrome = 2131492866;

    public static int ic_launcher_round = 2131492867;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() {}

    public static int Theme_QualerixMiPrinter = 2131624202;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131755008;
  }
}
