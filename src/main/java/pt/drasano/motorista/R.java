package pt.drasano.motorista;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 0x7f060021;
        public static int brand_dark = 0x7f060022;
        public static int icon_bg = 0x7f060061;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080091;
        public static int ic_launcher_foreground = 0x7f080092;
        private drawable() {}
    }

    public static final class id {
        public static int account_card = 0x7f090030;
        public static int account_detail = 0x7f090031;
        public static int account_status = 0x7f090032;
        public static int account_title = 0x7f090033;
        public static int action_settings = 0x7f090044;
        public static int apps_status = 0x7f090050;
        public static int btn_costs = 0x7f09005f;
        public static int btn_enable_service = 0x7f090060;
        public static int btn_forgot = 0x7f090061;
        public static int btn_login = 0x7f090062;
        public static int btn_logout = 0x7f090063;
        public static int btn_privacy = 0x7f090064;
        public static int btn_save = 0x7f090065;
        public static int btn_signup = 0x7f090066;
        public static int btn_site = 0x7f090067;
        public static int btn_switch = 0x7f090068;
        public static int btn_sync = 0x7f090069;
        public static int btn_terms = 0x7f09006a;
        public static int btn_test = 0x7f09006b;
        public static int btn_update = 0x7f09006c;
        public static int check_consent = 0x7f090076;
        public static int config_summary = 0x7f090081;
        public static int costs_card = 0x7f090089;
        public static int example = 0x7f0900b5;
        public static int example_title = 0x7f0900b6;
        public static int form = 0x7f0900c8;
        public static int input_email = 0x7f0900e1;
        public static int input_name = 0x7f0900e2;
        public static int input_password = 0x7f0900e3;
        public static int input_server = 0x7f0900e4;
        public static int layout_name = 0x7f0900ed;
        public static int layout_password = 0x7f0900ee;
        public static int layout_server = 0x7f0900ef;
        public static int notice = 0x7f090140;
        public static int recent_empty = 0x7f09016c;
        public static int recent_list = 0x7f09016d;
        public static int restricted_hint = 0x7f090171;
        public static int service_status = 0x7f090193;
        public static int settings_container = 0x7f090194;
        public static int stats_card = 0x7f0901b2;
        public static int stats_text = 0x7f0901b3;
        public static int stats_title = 0x7f0901b4;
        public static int text_login_terms = 0x7f0901d2;
        public static int text_privacy = 0x7f0901d3;
        public static int toolbar = 0x7f0901df;
        public static int update_card = 0x7f0901f2;
        public static int update_text = 0x7f0901f3;
        private id() {}
    }

    public static final class string {
        public static int accessibility_description = 0x7f11001b;
        public static int accessibility_label = 0x7f11001c;
        public static int accessibility_summary = 0x7f11001d;
        public static int app_name = 0x7f11001f;
        public static int settings = 0x7f1100ab;
        private string() {}
    }

    public static final class array {
        public static int overlay_seconds_labels = 0x7f030000;
        public static int overlay_seconds_values = 0x7f030001;
        private array() {}
    }

    public static final class layout {
        public static int activity_costs = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int activity_settings = 0x7f0c001e;
        public static int dialog_account = 0x7f0c002f;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_DrasaNo = 0x7f120294;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f140000;
        public static int network_security_config = 0x7f140001;
        public static int preferences = 0x7f140002;
        private xml() {}
    }

    public static final class menu {
        public static int main = 0x7f0e0000;
        private menu() {}
    }
}
