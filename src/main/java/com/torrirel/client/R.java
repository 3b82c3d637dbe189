package com.torrirel.client;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int class_dk = 0x7f010000;
        public static int class_dw = 0x7f010001;
        public static int class_fe = 0x7f010002;
        public static int class_mg = 0x7f010003;
        public static int login_logo = 0x7f010004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_launcher_round = 0x7f020003;
    }

    public static final class raw {
        private raw() {}
        public static int login_background = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }
}
