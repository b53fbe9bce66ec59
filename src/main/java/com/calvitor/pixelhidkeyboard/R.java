package com.calvitor.pixelhidkeyboard;

public final class R {

    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {
        }

        public static int statusText = 0x7f0801b5;
        public static int resultText = 0x7f08016e;
        public static int micButton = 0x7f080110;
        public static int sendSwitch = 0x7f080191;
        public static int cbShortSilence = 0x7f08006a;
        public static int cbAutoPunctuation = 0x7f080067;
        public static int cbPreferOffline = 0x7f080069;
        public static int cbOnDevice = 0x7f080068;
        public static int settingsToggle = 0x7f080193;
        public static int settingsPanel = 0x7f080192;
        public static int pairIdText = 0x7f080159;
        public static int scanQrButton = 0x7f08017b;
        public static int scanQrButtonGuide = 0x7f08017c;
        public static int scanQrButtonSettings = 0x7f08017d;
        public static int scanGuideLayout = 0x7f08017a;
        public static int mainLayout = 0x7f0800f5;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int mic_button_bg = 0x7f0700b1;
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
    }

    public static final class anim {
        private anim() {
        }

        public static int pulse = 0x7f01002c;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f130001;
        public static int backup_rules = 0x7f130000;
    }

    public static final class color {
        private color() {
        }

        public static int white = 0x7f0502ea;
        public static int black = 0x7f050021;
        public static int passion_pink = 0x7f0502d2;
        public static int passion_pink_dark = 0x7f0502d3;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_PixelHidKeyboard = 0x7f110078;
        public static int Theme_PixelHidKeyboard = 0x7f110272;
    }
}
