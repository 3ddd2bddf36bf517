package kr.torrenix.chatwidget;

public final class R {
    private R() {} 
    public static final class drawable {
        private drawable() {}
        public static int art_alien = 2130968576;
        public static int art_ufo = 2130968577;
        public static int ic_gear = 2130968584;
        public static int ic_launcher = 2130968585;
        public static int ic_launcher_bg = 2130968586;
        public static int ic_launcher_fg = 2130968587;
        public static int ic_stat_widget = 2130968588;
    }
    
    public static final class font {
        private font() {}
        public static int black_han_sans = 2131034112;
        public static int space_mono_bold = 2131034113;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }
}
