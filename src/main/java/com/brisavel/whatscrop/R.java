package com.brisavel.whatscrop;

public final class R {
    private R() {}

    public static final class color {
        public static final int color_notification = 0x7f050033;
        public static final int gray = 0x7f05006d;
        public static final int gray_light = 0x7f05006e;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060051;
        public static final int activity_vertical_margin = 0x7f060052;

        private dimen() {}
    }

    public static final class drawable {
        public static final int baseline_fiber_new_24 = 0x7f07008a;
        public static final int bg_popup_menu = 0x7f07008b;
        public static final int btn_dialog_default = 0x7f070091;
        public static final int btn_dialog_default_disable = 0x7f070092;
        public static final int btn_dialog_default_disable_focused = 0x7f070093;
        public static final int btn_dialog_default_normal = 0x7f070094;
        public static final int btn_dialog_default_normal_focused = 0x7f070095;
        public static final int btn_dialog_default_pressed = 0x7f070096;
        public static final int btn_dialog_default_pressed_focused = 0x7f070097;
        public static final int btnimage_custom_default = 0x7f07009c;
        public static final int btnimage_default_normal = 0x7f07009d;
        public static final int btnimage_default_normal_disable = 0x7f07009e;
        public static final int btnimage_default_normal_disable_focused = 0x7f07009f;
        public static final int btnimage_default_pressed = 0x7f0700a0;
        public static final int btnimage_default_selected = 0x7f0700a1;
        public static final int frame = 0x7f0700bf;
        public static final int frame_hide_circle = 0x7f0700c0;
        public static final int gesture_pan = 0x7f0700c2;
        public static final int gesture_pinch = 0x7f0700c3;
        public static final int gesture_rotate = 0x7f0700c4;
        public static final int gesture_unpinch = 0x7f0700c5;
        public static final int ic_baseline_crop_24 = 0x7f0700cd;
        public static final int ic_baseline_flip_camera_android_24 = 0x7f0700d1;
        public static final int ic_baseline_ios_share_24 = 0x7f0700d8;
        public static final int ic_ig_logo = 0x7f0700eb;
        public static final int ic_menu_black_18dp = 0x7f0700f0;
        public static final int ic_outline_camera_alt_24 = 0x7f0700f5;
        public static final int ic_outline_circle_24 = 0x7f0700f6;
        public static final int ic_outline_folder_24 = 0x7f0700f8;
        public static final int ic_outline_insert_drive_file_24 = 0x7f0700f9;
        public static final int ic_outline_star_outline_24 = 0x7f0700fb;
        public static final int ic_pro = 0x7f0700fe;
        public static final int ic_share_white_24dp = 0x7f070101;
        public static final int ic_stat_icon = 0x7f070103;
        public static final int instagram = 0x7f070105;
        public static final int pro_bg = 0x7f070158;
        public static final int whatsapp = 0x7f070167;

        private drawable() {}
    }

    public static final class id {
        public static final int action_switch = 0x7f08004a;
        public static final int adView = 0x7f08004e;
        public static final int app_view = 0x7f08006b;
        public static final int btn_facebook = 0x7f08008e;
        public static final int btn_instagram = 0x7f08008f;
        public static final int btn_more = 0x7f080090;
        public static final int btn_next = 0x7f080091;
        public static final int btn_no = 0x7f080092;
        public static final int btn_previous = 0x7f080094;
        public static final int btn_purchase = 0x7f080095;
        public static final int btn_whatsapp = 0x7f080096;
        public static final int btn_yes = 0x7f080097;
        public static final int button_reset = 0x7f0800a6;
        public static final int button_rotate = 0x7f0800a8;
        public static final int button_selectPhoto = 0x7f0800ab;
        public static final int button_setAs = 0x7f0800ac;
        public static final int button_setBg = 0x7f0800ad;
        public static final int dont_show_more = 0x7f0800ff;
        public static final int dots = 0x7f080100;
        public static final int drawer_layout = 0x7f080109;
        public static final int frame = 0x7f080139;
        public static final int help_desc = 0x7f080148;
        public static final int help_image = 0x7f080149;
        public static final int help_off = 0x7f08014a;
        public static final int help_page = 0x7f08014b;
        public static final int help_title = 0x7f08014c;
        public static final int image = 0x7f08015f;
        public static final int image_add = 0x7f080160;
        public static final int image_background = 0x7f080162;
        public static final int image_frame = 0x7f080166;
        public static final int main = 0x7f08019a;
        public static final int menu_align_center = 0x7f0801b4;
        public static final int menu_background_blurred = 0x7f0801b5;
        public static final int menu_background_color = 0x7f0801b6;
        public static final int menu_background_image = 0x7f0801b7;
        public static final int menu_border = 0x7f0801b8;
        public static final int menu_business_profile = 0x7f0801b9;
        public static final int menu_circle_fit = 0x7f0801ba;
        public static final int menu_clear_all = 0x7f0801bc;
        public static final int menu_crop = 0x7f0801bd;
        public static final int menu_filters = 0x7f0801bf;
        public static final int menu_frame_fit = 0x7f0801c0;
        public static final int menu_frame_image = 0x7f0801c1;
        public static final int menu_instagram_feed = 0x7f0801c2;
        public static final int menu_mask = 0x7f0801c4;
        public static final int menu_personal_profile = 0x7f0801c5;
        public static final int menu_remove_background = 0x7f0801c6;
        public static final int menu_restore_rotation = 0x7f0801c7;
        public static final int menu_rotate_left = 0x7f0801c8;
        public static final int menu_rotate_right = 0x7f0801c9;
        public static final int menu_save_profile = 0x7f0801ca;
        public static final int menu_select_photo = 0x7f0801cb;
        public static final int menu_shadow = 0x7f0801cc;
        public static final int menu_square_fit = 0x7f0801cd;
        public static final int menu_take_photo = 0x7f0801ce;
        public static final int menu_text = 0x7f0801cf;
        public static final int nav_consent = 0x7f0801f3;
        public static final int nav_contact_error = 0x7f0801f4;
        public static final int nav_end_user_license_agreement = 0x7f0801f5;
        public static final int nav_instagram = 0x7f0801f6;
        public static final int nav_news = 0x7f0801f7;
        public static final int nav_notifications = 0x7f0801f8;
        public static final int nav_privacy_policy = 0x7f0801f9;
        public static final int nav_recommend = 0x7f0801fa;
        public static final int nav_review = 0x7f0801fb;
        public static final int nav_settings_mute_app = 0x7f0801fc;
        public static final int nav_vip = 0x7f0801fd;
        public static final int navigation_view = 0x7f080205;
        public static final int offer_new_price = 0x7f080213;
        public static final int offer_old_price = 0x7f080214;
        public static final int rectangleAdView = 0x7f08026c;
        public static final int saved = 0x7f080287;
        public static final int select_images_from_local = 0x7f08029e;
        public static final int share_image = 0x7f0802a4;
        public static final int special_offer_desc = 0x7f0802bb;
        public static final int take_photo_using_camera = 0x7f0802e5;
        public static final int toolbar = 0x7f080303;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        public static final int drawer_header = 0x7f0b0036;
        public static final int help_gestures = 0x7f0b004a;
        public static final int main_content = 0x7f0b0059;
        public static final int offer = 0x7f0b0092;
        public static final int offer2 = 0x7f0b0093;
        public static final int share_dialog = 0x7f0b00b9;
        public static final int spinner_style = 0x7f0b00ba;

        private layout() {}
    }

    public static final class menu {
        public static final int background = 0x7f0d0000;
        public static final int camera_button_menu = 0x7f0d0002;
        public static final int drawer_view = 0x7f0d0004;
        public static final int fit = 0x7f0d0007;
        public static final int menu_toolbar = 0x7f0d000a;
        public static final int photo = 0x7f0d000b;
        public static final int rotation = 0x7f0d000c;
        public static final int set_as = 0x7f0d000d;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_facebook = 0x7f0e0000;
        public static final int ic_instagram = 0x7f0e0001;
        public static final int ic_launcher = 0x7f0e0002;
        public static final int ic_launcher_adaptive_back = 0x7f0e0003;
        public static final int ic_launcher_adaptive_fore = 0x7f0e0004;
        public static final int ic_launcher_round = 0x7f0e0005;
        public static final int ic_more = 0x7f0e0006;
        public static final int ic_whatsapp = 0x7f0e0007;

        private mipmap() {}
    }

    public static final class string {
        public static final int accept = 0x7f11001b;
        public static final int align_center = 0x7f110022;
        public static final int align_rotation = 0x7f110023;
        public static final int app_name = 0x7f110026;
        public static final int app_name_prefs = 0x7f110027;
        public static final int attention = 0x7f11002d;
        public static final int background_blurred = 0x7f11002e;
        public static final int background_color = 0x7f11002f;
        public static final int background_image = 0x7f110030;
        public static final int border = 0x7f110036;
        public static final int business_profile = 0x7f11003e;
        public static final int cancel = 0x7f110046;
        public static final int changeName = 0x7f110047;
        public static final int circle_fit = 0x7f11004b;
        public static final int clear_all = 0x7f11004d;
        public static final int clear_all_message = 0x7f11004e;
        public static final int close = 0x7f110050;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f110053;
        public static final int contact = 0x7f110066;
        public static final int contact_error = 0x7f110067;
        public static final int crop = 0x7f11006c;
        public static final int default_web_client_id = 0x7f110076;
        public static final int failed_to_load_the_background_image = 0x7f11008a;
        public static final int failed_to_load_the_frame_image = 0x7f11008b;
        public static final int failed_to_load_the_image = 0x7f11008c;
        public static final int firebase_database_url = 0x7f110096;
        public static final int flip_horizontal = 0x7f110098;
        public static final int flip_vertical = 0x7f110099;
        public static final int frame_fit = 0x7f11009e;
        public static final int frame_image = 0x7f11009f;
        public static final int gcm_defaultSenderId = 0x7f1100a1;
        public static final int google_api_key = 0x7f1100a3;
        public static final int google_app_id = 0x7f1100a4;
        public static final int google_crash_reporting_api_key = 0x7f1100a5;
        public static final int google_storage_bucket = 0x7f1100a6;
        public static final int guide_lines = 0x7f1100ac;
        public static final int help_move_desc = 0x7f1100ad;
        public static final int help_move_title = 0x7f1100ae;
        public static final int help_rotate_desc = 0x7f1100b1;
        public static final int help_rotate_title = 0x7f1100b2;
        public static final int help_zoom_in_desc = 0x7f1100b3;
        public static final int help_zoom_in_title = 0x7f1100b4;
        public static final int help_zoom_out_desc = 0x7f1100b5;
        public static final int help_zoom_out_title = 0x7f1100b6;
        public static final int instagram_feed = 0x7f1100bd;
        public static final int language = 0x7f1100c4;
        public static final int licenses = 0x7f1100c7;
        public static final int mask = 0x7f1100dc;
        public static final int menu_adjust = 0x7f1100f3;
        public static final int menu_align = 0x7f1100f4;
        public static final int menu_edit = 0x7f1100f5;
        public static final int menu_photo = 0x7f1100f6;
        public static final int menu_save = 0x7f1100f7;
        public static final int messaging_topic = 0x7f1100f8;
        public static final int mute_ads_sound = 0x7f110139;
        public static final int news = 0x7f11013d;
        public static final int next = 0x7f11013e;
        public static final int no = 0x7f11013f;
        public static final int noPhotoSelected = 0x7f110141;
        public static final int no_show_more = 0x7f110144;
        public static final int offer_50 = 0x7f11014b;
        public static final int offer_no_thansk = 0x7f11014c;
        public static final int offer_off = 0x7f11014d;
        public static final int ok = 0x7f110156;
        public static final int on_instagram = 0x7f110158;
        public static final int permission_camera_and_write_rationale = 0x7f110165;
        public static final int permission_camera_not_granted = 0x7f110166;
        public static final int permission_camera_or_write_not_granted = 0x7f110167;
        public static final int permission_camera_rationale = 0x7f110168;
        public static final int permission_write_not_granted = 0x7f110169;
        public static final int permission_write_rationale = 0x7f11016a;
        public static final int personal_profile = 0x7f11016b;
        public static final int previous = 0x7f110177;
        public static final int processing = 0x7f110179;
        public static final int processing_set_as = 0x7f11017a;
        public static final int project_id = 0x7f11017c;
        public static final int recommend_app = 0x7f110186;
        public static final int remove_ads = 0x7f110189;
        public static final int rotate_left = 0x7f110194;
        public static final int rotate_right = 0x7f110195;
        public static final int save = 0x7f11019f;
        public static final int save_profile = 0x7f1101a0;
        public static final int select_background_photo = 0x7f1101a7;
        public static final int select_photo = 0x7f1101a8;
        public static final int send_profile = 0x7f1101a9;
        public static final int settings = 0x7f1101ad;
        public static final int shadow = 0x7f1101af;
        public static final int share_more = 0x7f1101b2;
        public static final int share_your_design = 0x7f1101b3;
        public static final int social = 0x7f1101ba;
        public static final int special_offer = 0x7f1101bf;
        public static final int special_offer_desc = 0x7f1101c0;
        public static final int square_fit = 0x7f1101c1;
        public static final int take_photo = 0x7f1101d8;
        public static final int updateAppButtonNotNow = 0x7f1101dc;
        public static final int versionCode = 0x7f1101e1;
        public static final int versionName = 0x7f1101e2;
        public static final int yes = 0x7f1101e9;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f12000b;
        public static final int AppTheme_NoActionBar = 0x7f12000c;
        public static final int PopupMenu = 0x7f120149;
        public static final int customActionBar = 0x7f12048e;
        public static final int menu_item = 0x7f120490;
        public static final int menu_item_base = 0x7f120491;

        private style() {}
    }

    public static final class xml {
        public static final int provider_paths = 0x7f140003;

        private xml() {}
    }
}
