package com.ralvinix.zexemulator;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class drawable {
        // branding
        public static final int ic_launcher = 0x7f01000b;
        public static final int zex_mark = 0x7f01001b;
        public static final int zex_studio = 0x7f01001c;
        public static final int zex_built = 0x7f010019;
        public static final int zex_zex = 0x7f01001d;
        public static final int zex_div = 0x7f01001a;
        // glyphs
        public static final int ic_play = 0x7f01000f;
        public static final int ic_pause = 0x7f01000e;
        public static final int ic_stop = 0x7f010015;
        public static final int ic_back = 0x7f010001;
        public static final int ic_check = 0x7f010002;
        public static final int ic_visibility = 0x7f010016;
        public static final int ic_close = 0x7f010003;
        public static final int ic_add = 0x7f010000;
        public static final int ic_warning = 0x7f010018;
        public static final int ic_info = 0x7f01000a;
        public static final int ic_volume = 0x7f010017;
        public static final int ic_image = 0x7f010009;
        public static final int ic_folder = 0x7f010007;
        public static final int ic_create_folder = 0x7f010004;
        public static final int ic_gamepad = 0x7f010008;
        public static final int ic_memory = 0x7f01000c;
        public static final int ic_save = 0x7f010011;
        public static final int ic_delete = 0x7f010005;
        public static final int ic_refresh = 0x7f010010;
        public static final int ic_menu = 0x7f01000d;
        public static final int ic_settings = 0x7f010013;
        public static final int ic_download = 0x7f010006;
        public static final int ic_search = 0x7f010012;
        public static final int ic_sort = 0x7f010014;
    }
}
