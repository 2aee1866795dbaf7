package id.lanletec.bridge;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int lanletec_background = 0x7F050021;
        public static int lanletec_border = 0x7F050022;
        public static int lanletec_danger = 0x7F050023;
        public static int lanletec_danger_dark = 0x7F050024;
        public static int lanletec_muted = 0x7F050025;
        public static int lanletec_navy = 0x7F050026;
        public static int lanletec_primary = 0x7F050027;
        public static int lanletec_primary_dark = 0x7F050028;
        public static int lanletec_primary_soft = 0x7F050029;
        public static int lanletec_success = 0x7F05002A;
        public static int lanletec_success_dark = 0x7F05002B;
        public static int lanletec_surface = 0x7F05002C;
        public static int lanletec_warning = 0x7F05002D;
        public static int lanletec_warning_dark = 0x7F05002E;
        public static int basunipay_icon_background = 0x7F05002F;
    }

    public static final class dimen {
        private dimen() {}

        public static int bottom_nav_height = 0x7F060052;
        public static int bottom_nav_horizontal_padding = 0x7F060053;
        public static int bottom_nav_icon_size = 0x7F060054;
        public static int bottom_nav_label_text = 0x7F060055;
        public static int bottom_nav_pair_radius = 0x7F060056;
        public static int bottom_nav_pair_size = 0x7F060057;
        public static int check_button_height = 0x7F06005B;
        public static int check_button_width = 0x7F06005C;
        public static int check_icon_size = 0x7F06005D;
        public static int header_height = 0x7F06009C;
        public static int header_logo_size = 0x7F06009D;
        public static int header_padding_end = 0x7F06009E;
        public static int header_padding_start = 0x7F06009F;
        public static int header_settings_size = 0x7F0600A0;
        public static int header_subtitle_text = 0x7F0600A1;
        public static int header_title_gap = 0x7F0600A2;
        public static int header_title_text = 0x7F0600A3;
        public static int header_version_gap = 0x7F0600A4;
        public static int home_top_padding = 0x7F0600AC;
        public static int pair_button_height = 0x7F06032E;
        public static int pair_card_padding = 0x7F06032F;
        public static int pair_desc_text = 0x7F060330;
        public static int pair_field_height = 0x7F060331;
        public static int pair_header_icon_size = 0x7F060332;
        public static int pair_scan_height = 0x7F060333;
        public static int pair_scan_width = 0x7F060334;
        public static int pair_title_max_text = 0x7F060335;
        public static int pair_title_min_text = 0x7F060336;
        public static int screen_horizontal_padding = 0x7F060337;
        public static int stats_card_height = 0x7F060338;
        public static int stats_horizontal_padding = 0x7F060339;
        public static int stats_icon_size = 0x7F06033A;
        public static int status_body_margin_top = 0x7F06033B;
        public static int status_card_min_height = 0x7F06033C;
        public static int status_card_padding = 0x7F06033D;
        public static int status_illustration_size = 0x7F06033E;
        public static int status_text_end_reserve = 0x7F06033F;
        public static int status_title_gap = 0x7F060340;
        public static int status_title_text = 0x7F060341;
    }

    public static final class drawable {
        private drawable() {}

        public static int basunipay_bridge_wordmark = 0x7F070079;
        public static int basunipay_icon_foreground = 0x7F07007A;
        public static int basunipay_launch_screen = 0x7F07007B;
        public static int basunipay_splash_mark = 0x7F07007C;
        public static int bg_icon_soft = 0x7F07007D;
        public static int bg_muted_pill = 0x7F07007E;
        public static int bg_pill_danger = 0x7F07007F;
        public static int bg_pill_neutral = 0x7F070080;
        public static int bg_pill_success = 0x7F070081;
        public static int bg_pill_warning = 0x7F070082;
        public static int bg_status_dot_danger = 0x7F070083;
        public static int bg_status_dot_success = 0x7F070084;
        public static int bg_status_dot_warning = 0x7F070085;
        public static int bg_status_pill = 0x7F070086;
        public static int ic_alert = 0x7F0700A9;
        public static int ic_arrow_right_white = 0x7F0700AB;
        public static int ic_lanletec_logo = 0x7F0700AC;
        public static int ic_battery = 0x7F0700AD;
        public static int ic_chevron_right = 0x7F0700B4;
        public static int ic_clock = 0x7F0700B6;
        public static int ic_copy = 0x7F0700B8;
        public static int ic_device = 0x7F0700B9;
        public static int ic_home = 0x7F0700BA;
        public static int ic_launcher_foreground = 0x7F0700BC;
        public static int ic_link = 0x7F0700BD;
        public static int ic_link_chain_primary = 0x7F0700BE;
        public static int ic_link_chain_white = 0x7F0700BF;
        public static int ic_link_white = 0x7F0700C0;
        public static int ic_logs = 0x7F0700C1;
        public static int ic_notifications = 0x7F0700C9;
        public static int ic_plus_white = 0x7F0700CA;
        public static int ic_provider = 0x7F0700CB;
        public static int ic_qr = 0x7F0700CC;
        public static int ic_qr_scan_white = 0x7F0700CD;
        public static int ic_settings = 0x7F0700CF;
        public static int ic_shield = 0x7F0700D0;
        public static int ic_sync = 0x7F0700D1;
        public static int ic_transactions = 0x7F0700D2;
        public static int ill_phone_link = 0x7F0700D3;
        public static int status_dot_offline = 0x7F07011D;
        public static int status_dot_online = 0x7F07011E;
    }

    public static final class id {
        private id() {}

        public static int contentFrame = 0x7F080070;
        public static int headerBrandWordmark = 0x7F0800BB;
        public static int headerSettingsButton = 0x7F0800BC;
        public static int headerStatusBadge = 0x7F0800BD;
        public static int homeBackgroundButton = 0x7F0800C3;
        public static int homeBackgroundStatus = 0x7F0800C4;
        public static int homeBatteryButton = 0x7F0800C5;
        public static int homeBatteryStatus = 0x7F0800C6;
        public static int homeConnectionTitle = 0x7F0800C7;
        public static int homeDevice = 0x7F0800C8;
        public static int homeLastSync = 0x7F0800C9;
        public static int homeMerchant = 0x7F0800CA;
        public static int homeNotificationButton = 0x7F0800CB;
        public static int homeNotificationStatus = 0x7F0800CC;
        public static int homeScroll = 0x7F0800CD;
        public static int homeStatusBadge = 0x7F0800CE;
        public static int homeStatusDot = 0x7F0800CF;
        public static int logClearButton = 0x7F0800EB;
        public static int logEmpty = 0x7F0800EC;
        public static int logList = 0x7F0800ED;
        public static int logRefreshButton = 0x7F0800EE;
        public static int navHome = 0x7F08012A;
        public static int navHomeIcon = 0x7F08012B;
        public static int navHomeText = 0x7F08012C;
        public static int navLogs = 0x7F08012D;
        public static int navLogsIcon = 0x7F08012E;
        public static int navLogsText = 0x7F08012F;
        public static int navPairing = 0x7F080130;
        public static int navPairingButton = 0x7F080131;
        public static int navPairingText = 0x7F080132;
        public static int navSettings = 0x7F080133;
        public static int navSettingsIcon = 0x7F080134;
        public static int navSettingsText = 0x7F080135;
        public static int navTransactions = 0x7F080136;
        public static int navTransactionsIcon = 0x7F080137;
        public static int navTransactionsText = 0x7F080138;
        public static int pageHome = 0x7F08015A;
        public static int pageLogs = 0x7F08015B;
        public static int pagePairing = 0x7F08015C;
        public static int pageSettings = 0x7F08015D;
        public static int pageTransactions = 0x7F08015E;
        public static int pairButton = 0x7F08015F;
        public static int pairInput = 0x7F080160;
        public static int pairInputLayout = 0x7F080161;
        public static int pairingStatusBadge = 0x7F080162;
        public static int pairingStatusDetail = 0x7F080163;
        public static int pairingStatusTitle = 0x7F080164;
        public static int scanQrButton = 0x7F080184;
        public static int serverInput = 0x7F080198;
        public static int serverInputLayout = 0x7F080199;
        public static int settingsAppButton = 0x7F08019A;
        public static int settingsBatteryButton = 0x7F08019B;
        public static int settingsBatteryStatus = 0x7F08019C;
        public static int settingsDeviceId = 0x7F08019D;
        public static int settingsDeviceInfo = 0x7F08019E;
        public static int settingsDisconnectButton = 0x7F08019F;
        public static int settingsMerchant = 0x7F0801A0;
        public static int settingsNotificationButton = 0x7F0801A1;
        public static int settingsNotificationStatus = 0x7F0801A2;
        public static int settingsServer = 0x7F0801A3;
        public static int settingsSyncButton = 0x7F0801A4;
        public static int settingsVersion = 0x7F0801A5;
        public static int statLastSync = 0x7F0801C0;
        public static int statNotificationCount = 0x7F0801C1;
        public static int statProviderCount = 0x7F0801C2;
        public static int transactionEmpty = 0x7F0801EF;
        public static int transactionLastPackage = 0x7F0801F0;
        public static int transactionList = 0x7F0801F1;
        public static int transactionNotificationCount = 0x7F0801F2;
        public static int transactionRefreshButton = 0x7F0801F3;
        public static int versionText = 0x7F080204;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7F0B001C;
        public static int page_home = 0x7F0B0068;
        public static int page_logs = 0x7F0B0069;
        public static int page_pairing = 0x7F0B006A;
        public static int page_settings = 0x7F0B006B;
        public static int page_transactions = 0x7F0B006C;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F0D0000;
        public static int ic_launcher_round = 0x7F0D0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F0F001C;
        public static int subtitle = 0x7F0F00B9;
    }

    public static final class style {
        private style() {}

        public static int Theme_LanletecBridge = 0x7F100221;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7F120000;
    }
}
