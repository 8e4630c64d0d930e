package com.brisavel.removebackground;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int baseline_access_time_24 = 2131165319;
        public static final int baseline_arrow_back_24 = 2131165320;
        public static final int baseline_auto_fix_high_24 = 2131165321;
        public static final int ic_baseline_pinch_24 = 2131165402;
        public static final int ic_baseline_redo_24 = 2131165403;
        public static final int ic_baseline_undo_24 = 2131165406;
        private drawable() {}
    }

    public static final class id {
        public static final int adView = 2131230798;
        public static final int ai_button = 2131230802;
        public static final int brush = 2131230859;
        public static final int button_draw = 2131230880;
        public static final int button_erase = 2131230882;
        public static final int button_move = 2131230884;
        public static final int button_redo = 2131230885;
        public static final int button_undo = 2131230895;
        public static final int control = 2131230931;
        public static final int control2 = 2131230932;
        public static final int done_button = 2131230974;
        public static final int icon_vip = 2131231067;
        public static final int main = 2131231130;
        public static final int menu_clear = 2131231163;
        public static final int menu_done = 2131231166;
        public static final int preview = 2131231307;
        public static final int restore_button = 2131231349;
        public static final int root = 2131231355;
        public static final int save_button = 2131231363;
        public static final int size = 2131231404;
        public static final int size_text = 2131231405;
        public static final int toolbar = 2131231491;
        private id() {}
    }

    public static final class layout {
        public static final int activity_still_image = 2131427357;
        public static final int menu_ai_layout = 2131427432;
        public static final int menu_done_layout = 2131427433;
        public static final int menu_restore_layout = 2131427434;
        public static final int menu_save_layout = 2131427435;
        private layout() {}
    }

    public static final class menu {
        public static final int background_remove_list_actions = 2131558401;
        private menu() {}
    }

    public static final class mipmap {
        public static final int transparent = 2131623944;
        private mipmap() {}
    }

    public static final class string {
        public static final int ai_message = 2131820576;
        public static final int ai_rewarded_message = 2131820577;
        public static final int erase = 2131820672;
        public static final int filter_restore = 2131820691;
        public static final int filter_save = 2131820692;
        public static final int outpainting = 2131820892;
        public static final int processing = 2131820921;
        public static final int redo = 2131820936;
        public static final int remove_background = 2131820938;
        public static final int remove_background_advanced = 2131820939;
        public static final int repair = 2131820940;
        public static final int size = 2131820983;
        public static final int undo = 2131821018;
        public static final int zoom = 2131821034;
        private string() {}
    }
}
