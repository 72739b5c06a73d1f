package com.lorrilio.genel2;

public final class R {
    private R() {}
    public static final class drawable {
        public static int golden_logo = 2131165290;
        public static int savoy_install_icon = 2131165316;
        public static int startup_background = 2131165317;
        public static int launcher_foreground = 2131165301;
        public static int launcher_legacy = 2131165302;
        public static int ic_notification = 2131165299;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int project_id = 2131624007;
        public static int gcm_defaultSenderId = 2131623995;
        public static int google_app_id = 2131623997;
        public static int google_api_key = 2131623996;
        public static int app_name = 2131623964;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int LaunchTheme = 2131689638;
        private style() {}
    }
}
