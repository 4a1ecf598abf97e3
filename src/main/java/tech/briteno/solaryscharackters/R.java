package tech.briteno.solaryscharackters;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int purple_500 = 0x7f060059;
        public static int purple_700 = 0x7f06005a;
        public static int teal_200 = 0x7f060067;
        public static int teal_700 = 0x7f060068;
        public static int white = 0x7f06006d;
        public static int purple_200 = 0x7f060058;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f08007e;
        public static int ic_launcher_foreground = 0x7f08007f;
        public static int briteno_bg_character_mobile = 0x7f08008d;
        public static int briteno_bg_character_tablet = 0x7f08008e;
        public static int briteno_bg_creation_mobile = 0x7f08008f;
        public static int briteno_bg_creation_tablet = 0x7f080090;
        public static int briteno_bg_main_mobile = 0x7f080091;
        public static int briteno_bg_main_tablet = 0x7f080092;
        public static int briteno_class_druid = 0x7f080093;
        public static int briteno_class_mage = 0x7f080094;
        public static int briteno_class_priest = 0x7f080095;
        public static int briteno_class_ranger = 0x7f080096;
        public static int briteno_class_shaman = 0x7f080097;
        public static int briteno_class_warlock = 0x7f080098;
        public static int briteno_class_warrior = 0x7f080099;
        public static int briteno_engraving_corner = 0x7f08009a;
        public static int briteno_engraving_divider = 0x7f08009b;
        public static int briteno_icon_back = 0x7f08009c;
        public static int briteno_icon_character = 0x7f08009d;
        public static int briteno_icon_charisma = 0x7f08009e;
        public static int briteno_icon_constitution = 0x7f08009f;
        public static int briteno_icon_dexterity = 0x7f0800a0;
        public static int briteno_icon_hp = 0x7f0800a1;
        public static int briteno_icon_intelligence = 0x7f0800a2;
        public static int briteno_icon_strength = 0x7f0800a3;
        public static int briteno_icon_wisdom = 0x7f0800a4;
        public static int briteno_icon_xp = 0x7f0800a5;
        public static int briteno_launcher_monochrome = 0x7f0800a6;
        public static int briteno_launcher_original = 0x7f0800a7;
        public static int briteno_loading_character = 0x7f0800a8;
        public static int briteno_loading_recovery = 0x7f0800a9;
        public static int briteno_logo_horizontal = 0x7f0800aa;
        public static int briteno_logo_symbol = 0x7f0800ab;

        private drawable() {
        }
    }

    public static final class font {
        public static int briteno_sans = 0x7f090000;
        public static int briteno_sans_semibold = 0x7f090001;
        public static int briteno_serif = 0x7f090002;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int p52_test_ca = 0x7f0f0000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f100020;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BritenoCharackters = 0x7f11010f;

        private style() {
        }
    }

    public static final class xml {
        public static int alpha_network_security = 0x7f130000;
        public static int backup_rules = 0x7f130001;
        public static int data_extraction_rules = 0x7f130002;
        public static int local_test_network_security = 0x7f130003;
        public static int p52_test_network_security = 0x7f130004;
        public static int update_paths = 0x7f130005;

        private xml() {
        }
    }
}
