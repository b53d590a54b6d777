package com.renmeto.smartroad;

public final class R {

    public static final class color {
        public static int black=0x7f050021;
        public static int ic_launcher_background=0x7f05005e;
        public static int white=0x7f05027f;
        private color() {}
    }

    public static final class dimen {
        public static int fab_margin=0x7f060090;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground=0x7f07008a;
        public static int icon=0x7f070093;
        private drawable() {}
    }

    public static final class id {
        public static int action_settings=0x7f080043;
        public static int toolbar=0x7f0801cb;
        public static int webview=0x7f0801e5;
        private id() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0b001c;
        private layout() {}
    }

    public static final class menu {
        public static int menu_main=0x7f0d0000;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_round=0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static int action_settings=0x7f10001b;
        public static int app_name=0x7f10001d;
        public static int first_fragment_label=0x7f10002e;
        public static int lorem_ipsum=0x7f100032;
        public static int next=0x7f100092;
        public static int previous=0x7f100098;
        public static int second_fragment_label=0x7f10009d;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_SmartRoad=0x7f110072;
        public static int Theme_SmartRoad=0x7f110263;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules=0x7f130000;
        public static int data_extraction_rules=0x7f130001;
        private xml() {}
    }

    private R() {}
}
