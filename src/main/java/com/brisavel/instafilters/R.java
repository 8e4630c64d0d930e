package com.brisavel.instafilters;

public final class R {
  private R() {}

  public static final class dimen {
    public static final int filter_value = 2131099803;
    public static final int thumb_filter_size = 2131100459;
    private dimen() {}
  }

  public static final class drawable {
    public static final int ai = 2131165306;
    public static final int button_row_list = 2131165346;
    public static final int ic_artistic = 2131165386;
    public static final int ic_baseline_filter_none_24 = 2131165392;
    public static final int ic_basic = 2131165408;
    public static final int ic_color = 2131165417;
    public static final int ic_done = 2131165418;
    public static final int ic_preview_off = 2131165436;
    public static final int ic_preview_on = 2131165437;
    public static final int ic_professional = 2131165439;
    public static final int ic_special_effects = 2131165442;
    public static final int list_row_bg = 2131165447;
    public static final int list_row_bg_on = 2131165448;
    public static final int list_row_bg_press = 2131165449;
    public static final int list_row_image_fg = 2131165450;
    private drawable() {}
  }

  public static final class id {
    public static final int action_bar_filter = 2131230778;
    public static final int adView = 2131230798;
    public static final int background = 2131230836;
    public static final int blue = 2131230844;
    public static final int blue_value = 2131230845;
    public static final int brightness = 2131230852;
    public static final int brightness_value = 2131230853;
    public static final int btn_original = 2131230867;
    public static final int button = 2131230872;
    public static final int contrast = 2131230929;
    public static final int contrast_value = 2131230930;
    public static final int depth = 2131230959;
    public static final int depth_value = 2131230960;
    public static final int done_button = 2131230974;
    public static final int exposure_level_value = 2131231006;
    public static final int filter_accept = 2131231014;
    public static final int filter_cancel = 2131231015;
    public static final int green = 2131231042;
    public static final int green_value = 2131231043;
    public static final int horizontal = 2131231058;
    public static final int hue = 2131231060;
    public static final int hue_value = 2131231061;
    public static final int image_original = 2131231079;
    public static final int image_preview = 2131231080;
    public static final int inblack = 2131231084;
    public static final int inblack_value = 2131231085;
    public static final int invert = 2131231089;
    public static final int inwhite = 2131231092;
    public static final int inwhite_value = 2131231093;
    public static final int item = 2131231096;
    public static final int label = 2131231100;
    public static final int level = 2131231106;
    public static final int level_value = 2131231107;
    public static final int list_filter = 2131231116;
    public static final int list_options = 2131231118;
    public static final int main = 2131231130;
    public static final int menu_clear = 2131231163;
    public static final int menu_done = 2131231166;
    public static final int menu_loader = 2131231171;
    public static final int normalize = 2131231245;
    public static final int original = 2131231278;
    public static final int outblack = 2131231279;
    public static final int outblack_value = 2131231280;
    public static final int outwhite = 2131231283;
    public static final int outwhite_value = 2131231284;
    public static final int preview = 2131231307;
    public static final int radius = 2131231332;
    public static final int radius1 = 2131231333;
    public static final int radius1_value = 2131231334;
    public static final int radius2 = 2131231335;
    public static final int radius2_value = 2131231336;
    public static final int radius_value = 2131231337;
    public static final int red = 2131231346;
    public static final int red_value = 2131231347;
    public static final int restore_button = 2131231349;
    public static final int saturation = 2131231359;
    public static final int saturation_value = 2131231360;
    public static final int save_button = 2131231363;
    public static final int scale = 2131231369;
    public static final int scale_value = 2131231370;
    public static final int shade = 2131231393;
    public static final int shade_value = 2131231394;
    public static final int slope = 2131231409;
    public static final int slope_value = 2131231410;
    public static final int soon = 2131231415;
    public static final int thumb_filter = 2131231481;
    public static final int thumb_filter_container = 2131231482;
    public static final int title = 2131231484;
    public static final int toolbar = 2131231491;
    public static final int vertical = 2131231512;
    private id() {}
  }

  public static final class layout {
    public static final int filter_blur = 2131427386;
    public static final int filter_color_balance = 2131427387;
    public static final int filter_contrast = 2131427388;
    public static final int filter_edge_dog = 2131427389;
    public static final int filter_exposure = 2131427390;
    public static final int filter_flip = 2131427391;
    public static final int filter_glow = 2131427392;
    public static final int filter_hue_sat = 2131427393;
    public static final int filter_levels = 2131427394;
    public static final int filter_pixelate = 2131427395;
    public static final int filter_posterize = 2131427396;
    public static final int filter_sepia = 2131427397;
    public static final int filter_sharpen = 2131427398;
    public static final int filter_threshold = 2131427399;
    public static final int filter_vignette = 2131427400;
    public static final int list_basic_filter_layout = 2131427407;
    public static final int list_color_filter_layout = 2131427408;
    public static final int list_filter_layout = 2131427409;
    public static final int list_main_layout = 2131427410;
    public static final int progress_preview = 2131427494;
    public static final int recycler_item_no_more = 2131427501;
    public static final int restore_layout = 2131427503;
    public static final int row_artistic_filter_layout = 2131427504;
    public static final int row_basic_filter_layout = 2131427505;
    public static final int row_color_filter_layout = 2131427506;
    public static final int row_filter_layout = 2131427507;
    public static final int row_main_layout = 2131427508;
    public static final int save_layout = 2131427509;
    private layout() {}
  }

  public static final class menu {
    public static final int filter_actions = 2131558405;
    public static final int filter_list_actions = 2131558406;
    public static final int list_actions = 2131558408;
    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_facebook = 2131623936;
    public static final int ic_instagram = 2131623937;
    public static final int ic_more = 2131623942;
    public static final int ic_whatsapp = 2131623943;
    private mipmap() {}
  }

  public static final class string {
    public static final int ai_effects = 2131820575;
    public static final int amount = 2131820580;
    public static final int apply_filter = 2131820585;
    public static final int apply_filter_question = 2131820586;
    public static final int applying_filter = 2131820587;
    public static final int artistic = 2131820588;
    public static final int basic = 2131820594;
    public static final int blue = 2131820595;
    public static final int blue_wash = 2131820596;
    public static final int blur = 2131820597;
    public static final int brightness = 2131820605;
    public static final int color = 2131820625;
    public static final int color_balance = 2131820626;
    public static final int contrast = 2131820649;
    public static final int depth = 2131820665;
    public static final int distance = 2131820666;
    public static final int downlight = 2131820667;
    public static final int edge_dog = 2131820668;
    public static final int emboss = 2131820669;
    public static final int exposure = 2131820678;
    public static final int faded_colors = 2131820681;
    public static final int filter_accept = 2131820689;
    public static final int filter_cancel = 2131820690;
    public static final int filter_restore = 2131820691;
    public static final int filter_save = 2131820692;
    public static final int filters = 2131820693;
    public static final int flip = 2131820695;
    public static final int glow = 2131820706;
    public static final int goto_instagram = 2131820713;
    public static final int green = 2131820714;
    public static final int grey_scale = 2131820715;
    public static final int horizontal = 2131820728;
    public static final int hue = 2131820729;
    public static final int hue_saturation = 2131820730;
    public static final int inblack = 2131820732;
    public static final int instagram_message = 2131820734;
    public static final int invert = 2131820735;
    public static final int invertir = 2131820736;
    public static final int inwhite = 2131820737;
    public static final int level = 2131820741;
    public static final int levels = 2131820742;
    public static final int magic_pen = 2131820761;
    public static final int no = 2131820863;
    public static final int normalize = 2131820869;
    public static final int nostalgia = 2131820870;
    public static final int old_photo = 2131820887;
    public static final int original = 2131820890;
    public static final int outblack = 2131820891;
    public static final int outwhite = 2131820893;
    public static final int pixelate = 2131820909;
    public static final int posterize = 2131820910;
    public static final int previous = 2131820919;
    public static final int processing = 2131820921;
    public static final int professional = 2131820923;
    public static final int radius = 2131820925;
    public static final int red = 2131820935;
    public static final int retro = 2131820942;
    public static final int saturation = 2131820958;
    public static final int scale = 2131820961;
    public static final int sepia = 2131820970;
    public static final int shade = 2131820974;
    public static final int sharpen = 2131820980;
    public static final int sketch = 2131820984;
    public static final int slope = 2131820985;
    public static final int soft_glow = 2131820987;
    public static final int soon = 2131820988;
    public static final int soon_message = 2131820989;
    public static final int special_effects = 2131820990;
    public static final int sunshine = 2131821015;
    public static final int threshold = 2131821017;
    public static final int updateAppButtonCancel = 2131821019;
    public static final int vertical = 2131821027;
    public static final int vignette = 2131821028;
    public static final int vintage = 2131821029;
    public static final int yellow_glow = 2131821032;
    public static final int yes = 2131821033;
    private string() {}
  }

  public static final class style {
    public static final int filterValue = 2131887247;
    public static final int menu_item = 2131887248;
    public static final int menu_item_base = 2131887249;
    private style() {}
  }
}
