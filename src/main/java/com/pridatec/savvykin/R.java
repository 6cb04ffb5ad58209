package com.pridatec.savvykin;

public final class R {
    private R() {}

    public static final class color {
        public static int savvy_moss = 0x7f020011;
        public static int white = 0x7f020012;

        private color() {}
    }

    public static final class drawable {
        public static int gbd_original_logo = 0x7f040013;
        public static int ic_launcher = 0x7f04001c;
        public static int ic_launcher_background = 0x7f04001d;
        public static int ic_launcher_clear = 0x7f04001e;
        public static int ic_launcher_foreground = 0x7f04001f;
        public static int justmypick_mark = 0x7f040020;
        public static int product_bounty_6 = 0x7f04002e;
        public static int product_brawny_2 = 0x7f04002f;
        public static int product_brawny_4 = 0x7f040030;
        public static int product_brawny_6 = 0x7f040031;
        public static int product_cheerios_18 = 0x7f040032;
        public static int product_clorox_wipes_300 = 0x7f040033;
        public static int product_coca_cola_12 = 0x7f040034;
        public static int product_coffee_12 = 0x7f040035;
        public static int product_colgate_total_2 = 0x7f040036;
        public static int product_dawn_ultra_7 = 0x7f040037;
        public static int product_dove_body_wash_20 = 0x7f040038;
        public static int product_eggs_dozen = 0x7f040039;
        public static int product_kirkland_12 = 0x7f04003a;
        public static int product_lays_classic_8 = 0x7f04003b;
        public static int product_milk_gallon = 0x7f04003c;
        public static int product_pampers_swaddlers_104 = 0x7f04003d;
        public static int product_pepsi_12 = 0x7f04003e;
        public static int product_quaker_oats_42 = 0x7f04003f;
        public static int product_sparkle_6 = 0x7f040040;
        public static int product_tyson_chicken_40 = 0x7f040041;
        public static int product_viva_6 = 0x7f040042;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class raw {
        public static int cart_race_engine = 0x7f090000;
        public static int money_sound_effect = 0x7f090003;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_JustMyPick = 0x7f0b0005;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0002;

        private xml() {}
    }
}
