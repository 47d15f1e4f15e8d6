package com.belrovex;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class xml {
        public static int accessibility_config = 0x7f100000;
        private xml() {}
    }

    public static final class id {
        public static int status_text = 0x7f080097;
        public static int hint_text = 0x7f08005b;
        public static int version_text = 0x7f0800b7;
        public static int a11y_button = 0x7f080006;
        public static int test_button = 0x7f0800a8;
        public static int continue_button = 0x7f08004a;
        public static int skip_button = 0x7f080090;
        public static int samsung_button = 0x7f08007c;
        public static int log_text = 0x7f080068;
        public static int copy_log_button = 0x7f08004b;
        public static int record_button = 0x7f080078;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d0021;
        public static int accessibility_description = 0x7f0d001b;
        public static int notif_watcher_title = 0x7f0d0031;
        public static int notif_watcher_text = 0x7f0d0030;
        public static int notif_saved_channel = 0x7f0d002e;
        public static int notif_saved_title = 0x7f0d002f;
        public static int action_share = 0x7f0d001d;
        public static int action_view = 0x7f0d001f;
        public static int action_stop = 0x7f0d001e;
        public static int action_recrop = 0x7f0d001c;
        public static int notif_record_channel = 0x7f0d002a;
        public static int notif_record_text = 0x7f0d002c;
        public static int notif_record_title = 0x7f0d002d;
        public static int notif_record_saved = 0x7f0d002b;
        public static int notif_channel_name = 0x7f0d0029;
        private string() {}
    }

    public static final class color {
        public static int snap_hint_yellow = 0x7f050054;
        public static int selection_blue = 0x7f050053;
        public static int confirm_green = 0x7f05002c;
        public static int cancel_red = 0x7f05002b;
        public static int toolbar_bg = 0x7f05005b;
        private color() {}
    }
}
