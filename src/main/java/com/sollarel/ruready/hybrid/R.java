package com.sollarel.ruready.hybrid;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903156;
        public static int keylines = 2130903220;
        public static int layout_anchor = 2130903228;
        public static int layout_anchorGravity = 2130903229;
        public static int layout_behavior = 2130903230;
        public static int layout_dodgeInsetEdges = 2130903231;
        public static int layout_insetEdge = 2130903232;
        public static int layout_keyline = 2130903233;
        public static int statusBarBackground = 2130903312;

        private attr() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034183;
        public static int ruready_brand_background = 2131034208;

        private color() {}
    }

    public static final class drawable {
        public static int ic_call_answer = 2131165296;
        public static int ic_call_camera = 2131165300;
        public static int ic_call_camera_off = 2131165301;
        public static int ic_call_coin = 2131165302;
        public static int ic_call_end = 2131165305;
        public static int ic_call_flip = 2131165306;
        public static int ic_call_mic = 2131165307;
        public static int ic_call_mic_off = 2131165308;
        public static int ic_call_report = 2131165309;
        public static int ic_call_speaker = 2131165310;
        public static int ic_launcher_background = 2131165311;
        public static int ic_launcher_foreground = 2131165312;
        public static int ic_stat_ruready = 2131165313;
        public static int ruready_brand_foreground = 2131165329;
        public static int ruready_coin = 2131165330;
        public static int ruready_icon = 2131165331;
        public static int ruready_logo = 2131165332;
        public static int ruready_splash_mark = 2131165333;
        public static int ruready_symbol = 2131165334;
        public static int splash = 2131165344;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131623997;
        public static int title_activity_main = 2131624000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
