package com.renrarel.screenlink;

public final class R {
    private R() {}
    public static final class color {
        public static int bad = 2130903044;
        public static int bg = 2130903045;
        public static int card = 2130903052;
        public static int line = 2130903066;
        public static int ok = 2130903069;
        public static int primary = 2130903070;
        public static int primary_dark = 2130903071;
        public static int primary_soft = 2130903072;
        public static int text = 2130903073;
        public static int text_soft = 2130903074;
        public static int warn = 2130903075;
        public static int white = 2130903076;
        private color() {}
    }
    public static final class dimen {
        public static int hero_size = 2130968588;
        public static int logo_size = 2130968592;
        public static int page_side = 2130968608;
        public static int title_size = 2130968610;
        private dimen() {}
    }
    public static final class drawable {
        public static int bg_card = 2131034116;
        public static int bg_step = 2131034117;
        public static int btn_primary = 2131034118;
        public static int btn_secondary = 2131034119;
        public static int dot = 2131034139;
        public static int ic_stat = 2131034148;
        public static int logo = 2131034149;
        private drawable() {}
    }
    public static final class id {
        public static int ad_bottom = 2131099686;
        public static int ad_status = 2131099687;
        public static int ad_top = 2131099688;
        public static int body = 2131099694;
        public static int btn_action = 2131099700;
        public static int btn_back = 2131099701;
        public static int btn_dev = 2131099702;
        public static int btn_guide = 2131099703;
        public static int btn_next = 2131099704;
        public static int btn_pc_download = 2131099705;
        public static int btn_pc_share = 2131099706;
        public static int btn_reward = 2131099707;
        public static int btn_send_files = 2131099708;
        public static int btn_skip = 2131099709;
        public static int btn_start = 2131099710;
        public static int btn_stop = 2131099711;
        public static int btn_video = 2131099712;
        public static int dots = 2131099717;
        public static int hero_logo = 2131099720;
        public static int hero_number = 2131099721;
        public static int link_privacy = 2131099734;
        public static int link_terms = 2131099735;
        public static int pager = 2131099744;
        public static int q_fast = 2131099748;
        public static int q_full = 2131099749;
        public static int q_hd = 2131099750;
        public static int quality = 2131099751;
        public static int status = 2131099757;
        public static int status_dot = 2131099758;
        public static int step_label = 2131099759;
        public static int title = 2131099776;
        public static int unlock_info = 2131099777;
        public static int unlock_progress = 2131099778;
        public static int unlock_state = 2131099779;
        public static int usb_state = 2131099780;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131230720;
        public static int activity_onboarding = 2131230721;
        public static int item_step = 2131230728;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        private mipmap() {}
    }
    public static final class string {
        public static int ad_app_open = 2131361792;
        public static int ad_banner = 2131361793;
        public static int ad_rewarded = 2131361794;
        public static int admob_app_id = 2131361795;
        public static int app_name = 2131361797;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131427328;
        public static int Body = 2131427329;
        public static int BtnPrimary = 2131427330;
        public static int BtnSecondary = 2131427331;
        public static int Card = 2131427332;
        public static int CardTitle = 2131427333;
        public static int Radio = 2131427334;
        private style() {}
    }
}
