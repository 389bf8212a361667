package com.sylelio.anhao;

public final class R {
    private R() {}

    public static final class color {
        public static int amber = 0x7f020000;
        public static int ink = 0x7f020005;
        public static int line = 0x7f020006;
        public static int mute = 0x7f020007;
        public static int paper = 0x7f02000a;
        public static int rose = 0x7f02000b;
        public static int stone = 0x7f02000c;
        public static int teal = 0x7f02000d;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int company_footer = 0x7f09000b;
        public static int connect = 0x7f09000c;
        public static int display_name_hint = 0x7f09000f;
        public static int display_name_label = 0x7f090010;
        public static int emoji = 0x7f090012;
        public static int file = 0x7f090013;
        public static int image = 0x7f090014;
        public static int leave_cancel = 0x7f090017;
        public static int leave_confirm = 0x7f090018;
        public static int leave_message = 0x7f090019;
        public static int leave_title = 0x7f09001a;
        public static int me = 0x7f090054;
        public static int passphrase_label = 0x7f090057;
        public static int peer = 0x7f090058;
        public static int tagline = 0x7f090062;
        public static int tip_video = 0x7f090064;
        public static int tip_voice = 0x7f090065;
        public static int unnamed = 0x7f090068;
        public static int video = 0x7f090069;
        public static int voice = 0x7f09006a;

        private string() {}
    }

    public static final class style {
        public static int Theme_Anhao = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {}
    }
}
