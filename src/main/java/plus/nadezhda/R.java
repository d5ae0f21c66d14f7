package plus.nadezhda;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }
        public static int apple_bg_dark = 0x7f020002;
        public static int apple_bg_light = 0x7f020003;
        public static int apple_blue = 0x7f020004;
        public static int apple_label_dark = 0x7f020005;
        public static int apple_secondary_dark = 0x7f020006;
        public static int apple_separator_dark = 0x7f020007;
        public static int apple_surface_dark = 0x7f020008;
    }

    public static final class drawable {

        private drawable() {
        }
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {

        private mipmap() {
        }
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {

        private string() {
        }
        public static int about = 0x7f090000;
        public static int address_hint = 0x7f090001;
        public static int app_name = 0x7f090003;
        public static int app_name_en = 0x7f090004;
        public static int close_tab = 0x7f09000e;
        public static int core_fallback = 0x7f09000f;
        public static int core_native = 0x7f090010;
        public static int core_status = 0x7f090011;
        public static int fingerprint_profile = 0x7f090015;
        public static int level_balanced = 0x7f090018;
        public static int level_paranoid = 0x7f090019;
        public static int level_private = 0x7f09001a;
        public static int level_speed = 0x7f09001b;
        public static int new_tab = 0x7f090056;
        public static int privacy_level = 0x7f090058;
        public static int search_engine = 0x7f09005b;
        public static int session_id = 0x7f09005d;
        public static int settings = 0x7f09005e;
        public static int tabs = 0x7f090065;
        public static int trackers_blocked = 0x7f090069;
    }

    public static final class style {

        private style() {
        }
        public static int Theme_NadezhdaPlus = 0x7f0a000a;
    }

    public static final class xml {

        private xml() {
        }
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
