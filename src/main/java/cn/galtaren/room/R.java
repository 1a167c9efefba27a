package cn.galtaren.room;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int connection_error = 0x7f020001;
        public static final int link_error = 0x7f020002;
        public static final int retry = 0x7f020003;
        public static final int return_to_lobby = 0x7f020004;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class style {
        public static final int TrialTheme = 0x7f030000;
    }
}
