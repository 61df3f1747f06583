package com.welvarel.app;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034225;
        public static int white = 2131034918;
        public static int purple_200 = 2131034893;
        public static int purple_500 = 2131034894;
        public static int purple_700 = 2131034895;
        public static int black = 2131034146;
        public static int teal_200 = 2131034914;
        public static int teal_700 = 2131034915;
        public static int gold = 2131034218;
        public static int gold_soft = 2131034222;
        public static int pink = 2131034884;
        public static int royal_red = 2131034903;
        public static int royal_dark_red = 2131034900;
        public static int royal_gold = 2131034901;
        public static int royal_gold_dark = 2131034902;
        public static int gold_bright = 2131034219;
        public static int gold_dark = 2131034220;
        public static int gold_deep = 2131034221;
        public static int result_black = 2131034896;
        public static int result_gold = 2131034897;
        public static int kalyan_red = 2131034227;
        public static int kalyan_brown = 2131034226;
        public static int amount_green = 2131034139;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int google_app_id = 2131755081;
        public static int google_api_key = 2131755080;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;
        public static int google_crash_reporting_api_key = 2131755082;
    }

    public static final class style {
        private style() {}
        public static int Theme_App = 2131821067;
        public static int Theme_BABA24 = 2131821090;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int logo = 2131165364;
        public static int logo_1 = 2131165365;
        public static int status_gradient = 2131165438;
        public static int bg_win_badge = 2131165308;
        public static int bg_chat_user = 2131165307;
        public static int bg_chat_admin = 2131165306;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951618;
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int live_chat_item = 2131427378;
        public static int admin_notification = 2131427357;
        public static int wining_notification = 2131427440;
        public static int deposit_withdrawal = 2131427359;
        public static int gali_result_notification = 2131427375;
    }

    public static final class raw {
        private raw() {}
        public static int done = 2131689473;
        public static int message = 2131689475;
        public static int notification = 2131689476;
        public static int closed = 2131689472;
        public static int splash_bg = 2131689477;
    }

    public static final class id {
        private id() {}
        public static int webView = 2131231237;
        public static int swipeContainer = 2131231164;
        public static int navigationBarBackground = 2131231034;
        public static int statusBarBackground = 2131231158;
        public static int layout_admin = 2131230963;
        public static int admin_title = 2131230796;
        public static int admin_message = 2131230795;
        public static int notif_icon = 2131231050;
        public static int admin_image = 2131230793;
        public static int admin_link_btn = 2131230794;
        public static int text_support_title = 2131231191;
        public static int text_msg_user = 2131231190;
        public static int text_msg_admin = 2131231189;
        public static int text_time_user = 2131231193;
        public static int text_time_admin = 2131231192;
        public static int trans_title = 2131231211;
        public static int trans_message = 2131231209;
        public static int trans_amount = 2131231208;
        public static int trans_root = 2131231210;
        public static int market = 2131230974;
        public static int jodi = 2131230958;
        public static int win_notif_amount = 2131231240;
        public static int win_notif_market = 2131231241;
        public static int win_notif_message = 2131231242;
        public static int btn_close = 2131230824;
    }
}
