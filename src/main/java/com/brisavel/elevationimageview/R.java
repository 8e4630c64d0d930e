package com.brisavel.elevationimageview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int assetName = 2130903109;
        public static final int clipShadow = 2130903274;
        public static final int compatEvelation = 2130903361;
        public static final int forceClip = 2130903626;
        public static final int isTranslucent = 2130903703;
        public static final int panEnabled = 2130904002;
        public static final int quickScaleEnabled = 2130904055;
        public static final int src = 2130904151;
        public static final int tileBackgroundColor = 2130904328;
        public static final int zoomEnabled = 2130904421;

        private attr() {
        }
    }

    public static final class color {
        public static final int color_notification = 2131034163;
        public static final int gray = 2131034221;
        public static final int gray_light = 2131034222;

        private color() {
        }
    }

    public static final class drawable {
        public static final int back_icon = 2131165318;
        public static final int ic_baseline_align_horizontal_center_24 = 2131165387;
        public static final int ic_baseline_auto_awesome_motion_24 = 2131165388;
        public static final int ic_baseline_delete_24 = 2131165390;
        public static final int ic_baseline_filter_center_focus_24 = 2131165391;
        public static final int ic_baseline_font_download_24 = 2131165394;
        public static final int ic_baseline_format_align_center_24 = 2131165395;
        public static final int ic_baseline_format_align_justify_24 = 2131165396;
        public static final int ic_baseline_format_align_left_24 = 2131165397;
        public static final int ic_baseline_format_align_right_24 = 2131165398;
        public static final int ic_baseline_format_size_24 = 2131165399;
        public static final int ic_baseline_palette_24 = 2131165401;
        public static final int ic_baseline_rotate_left_24 = 2131165404;
        public static final int ic_baseline_rotate_right_24 = 2131165405;
        public static final int ic_baseline_zoom_out_map_24 = 2131165407;
        public static final int ic_done = 2131165418;
        public static final int ic_outline_edit_24 = 2131165431;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bottom_bar = 2131230847;
        public static final int button_align = 2131230874;
        public static final int button_align_text = 2131230875;
        public static final int button_cancel = 2131230876;
        public static final int button_center_text = 2131230877;
        public static final int button_color = 2131230878;
        public static final int button_delete_text = 2131230879;
        public static final int button_edit_text = 2131230881;
        public static final int button_font = 2131230883;
        public static final int button_reset_text = 2131230887;
        public static final int button_rotate_text = 2131230889;
        public static final int button_save = 2131230890;
        public static final int button_style = 2131230894;
        public static final int edit_text = 2131230994;
        public static final int font_text = 2131231028;
        public static final int font_vip = 2131231029;
        public static final int image_align = 2131231073;
        public static final int image_center = 2131231075;
        public static final int image_delete = 2131231076;
        public static final int image_edit = 2131231077;
        public static final int image_reset = 2131231081;
        public static final int image_rotate = 2131231082;
        public static final int text_style = 2131231473;
        public static final int text_view = 2131231474;
        public static final int title_bar = 2131231486;
        public static final int title_text = 2131231489;

        private id() {
        }
    }

    public static final class layout {
        public static final int edit_text_dialog = 2131427383;
        public static final int font_list_item = 2131427401;
        public static final int text_popup_window = 2131427519;

        private layout() {
        }
    }

    public static final class string {
        public static final int add_text = 2131820573;
        public static final int align_center = 2131820578;
        public static final int color = 2131820625;
        public static final int delete_message = 2131820663;
        public static final int delete_text = 2131820664;
        public static final int font = 2131820701;
        public static final int menu_adjust = 2131820787;
        public static final int menu_align = 2131820788;
        public static final int menu_edit = 2131820789;
        public static final int menu_save = 2131820791;
        public static final int rotate_text = 2131820950;
        public static final int style = 2131820995;

        private string() {
        }
    }

    public static final class style {
        public static final int EditTextDialog = 2131886374;
        public static final int TextAppearance = 2131886520;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ElevationImageView = {R.attr.clipShadow, R.attr.compatEvelation, R.attr.forceClip, R.attr.isTranslucent};
        public static final int ElevationImageView_clipShadow = 0;
        public static final int ElevationImageView_compatEvelation = 1;
        public static final int ElevationImageView_forceClip = 2;
        public static final int ElevationImageView_isTranslucent = 3;
        public static final int[] SubsamplingScaleImageView = {R.attr.assetName, R.attr.panEnabled, R.attr.quickScaleEnabled, R.attr.src, R.attr.tileBackgroundColor, R.attr.zoomEnabled};
        public static final int SubsamplingScaleImageView_assetName = 0;
        public static final int SubsamplingScaleImageView_panEnabled = 1;
        public static final int SubsamplingScaleImageView_quickScaleEnabled = 2;
        public static final int SubsamplingScaleImageView_src = 3;
        public static final int SubsamplingScaleImageView_tileBackgroundColor = 4;
        public static final int SubsamplingScaleImageView_zoomEnabled = 5;

        private styleable() {
        }
    }
}
