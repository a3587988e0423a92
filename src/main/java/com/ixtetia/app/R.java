package com.ixtetia.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;
        public static int choose_file = 2131558436;
        public static int download_failed = 2131558438;
        public static int download_started = 2131558439;
        public static int error_message = 2131558440;
        public static int error_title = 2131558441;
        public static int hr_pick_title = 2131558445;
        public static int link_open_failed = 2131558446;
        public static int location_permission_denied = 2131558447;
        public static int permission_denied = 2131558448;
        public static int recording_channel = 2131558449;
        public static int recording_text = 2131558450;
        public static int recording_title = 2131558451;
        public static int retry = 2131558452;
        public static int share_title = 2131558454;

        private string() {}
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

    public static final class id {
        public static int bottomInsetBar = 2131230811;
        public static int customSplash = 2131230844;
        public static int customSplashLogo = 2131230845;
        public static int errorContainer = 2131230874;
        public static int progressBar = 2131230943;
        public static int retryButton = 2131230950;
        public static int root = 2131230955;
        public static int swipeRefresh = 2131231003;
        public static int topInsetBar = 2131231028;
        public static int webView = 2131231046;

        private id() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034169;
        public static int ptb_accent = 2131034192;
        public static int ptb_ink = 2131034193;
        public static int ptb_ink_deep = 2131034194;
        public static int ptb_muted = 2131034195;
        public static int ptb_paper = 2131034196;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131165279;
        public static int splash_icon_blank = 2131165294;
        public static int splash_logo = 2131165295;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755010;

        private xml() {}
    }

    public static final class style {
        public static int Theme_IxteTia = 2131624209;
        public static int Theme_IxteTia_Splash = 2131624210;

        private style() {}
    }
}
