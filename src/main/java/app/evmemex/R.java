package app.evmemex;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int card = 2131034157;
        public static int card_border = 2131034158;
        public static int chip_bg = 2131034159;
        public static int critical = 2131034160;
        public static int high = 2131034169;
        public static int low = 2131034172;
        public static int medium = 2131034185;
        public static int ok = 2131034188;
        public static int text_dim = 2131034209;
        public static int text_main = 2131034210;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165277;
    }

    public static final class id {
        private id() {}

        public static int consentCardCtn = 2131230791;
        public static int consentCheckEl = 2131230792;
        public static int copyCrashBtn = 2131230795;
        public static int crashBannerCtn = 2131230796;
        public static int dismissCrashBtn = 2131230803;
        public static int exportBtn = 2131230809;
        public static int filterAllBtn = 2131230810;
        public static int filterCriticalBtn = 2131230811;
        public static int filterHighBtn = 2131230812;
        public static int filterLowBtn = 2131230813;
        public static int filterMediumBtn = 2131230814;
        public static int filterOkBtn = 2131230815;
        public static int findingDetailEl = 2131230816;
        public static int findingExtraEl = 2131230817;
        public static int findingTitleEl = 2131230818;
        public static int findingsListEl = 2131230819;
        public static int headerSubtitleEl = 2131230823;
        public static int headerTitleEl = 2131230824;
        public static int historyBtn = 2131230826;
        public static int historyEmptyEl = 2131230827;
        public static int historyListEl = 2131230828;
        public static int historyMetaEl = 2131230829;
        public static int historyNameEl = 2131230830;
        public static int inventoryToggleEl = 2131230838;
        public static int notifyToggleEl = 2131230855;
        public static int runScanBtn = 2131230866;
        public static int scoreRingEl = 2131230867;
        public static int severityBadgeEl = 2131230883;
        public static int statusEl = 2131230894;
        public static int usageToggleEl = 2131230924;
        public static int verdictEl = 2131230926;
    }

    public static final class layout {
        private layout() {}

        public static int activity_history = 2131427356;
        public static int activity_main = 2131427357;
        public static int item_finding = 2131427361;
        public static int item_history = 2131427362;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int consent_accept = 2131558436;
        public static int consent_body = 2131558437;
        public static int consent_line = 2131558438;
        public static int consent_title = 2131558439;
        public static int copy_report = 2131558440;
        public static int crash_title = 2131558441;
        public static int dismiss = 2131558442;
        public static int export_report = 2131558443;
        public static int filter_all = 2131558444;
        public static int filter_critical = 2131558445;
        public static int filter_high = 2131558446;
        public static int filter_low = 2131558447;
        public static int filter_medium = 2131558448;
        public static int filter_ok = 2131558449;
        public static int header_subtitle = 2131558450;
        public static int header_title = 2131558451;
        public static int history = 2131558452;
        public static int history_empty = 2131558453;
        public static int history_title = 2131558454;
        public static int need_consent = 2131558455;
        public static int notify_channel_desc = 2131558456;
        public static int notify_channel_name = 2131558457;
        public static int notify_title = 2131558458;
        public static int run_scan = 2131558459;
        public static int score_default = 2131558460;
        public static int status_done = 2131558463;
        public static int status_idle = 2131558464;
        public static int status_loading = 2131558465;
        public static int status_scanning = 2131558466;
        public static int toggle_inventory = 2131558467;
        public static int toggle_notify = 2131558468;
        public static int toggle_usage = 2131558469;
        public static int verdict_idle = 2131558470;
    }

    public static final class style {
        private style() {}

        public static int Theme_Evmemex = 2131624202;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
    }
}
