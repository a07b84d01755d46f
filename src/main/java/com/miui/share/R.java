package com.miui.share;

/**
 * The share library's resources, packaged with the app's resources at the ids pinned in
 * res/values/share.xml (past the last ids of com.xiaomi.vip.R).
 */
public final class R {
    public static final class anim {
        public static final int activity_open_enter = 2130968582;
        public static final int activity_open_exit = 2130968583;
        public static final int activity_close_enter = 2130968584;
        public static final int activity_close_exit = 2130968585;
    }

    public static final class id {
        public static final int endnote = 2131493081;
        public static final int share_gird = 2131493082;
    }

    public static final class layout {
        public static final int share_editor = 2130903165;
        public static final int edit_mode_title = 2130903166;
        public static final int share_chooser = 2130903167;
        public static final int share_list_item = 2130903168;
    }

    public static final class string {
        public static final int miuishare_publish = 2131230902;
        public static final int miuishare_share_editor_title = 2131230903;
        public static final int miuishare_no_network = 2131230904;
        public static final int miuishare_share_done = 2131230905;
        public static final int miuishare_title_share = 2131230906;
        public static final int miuishare_wechat_timeline_title = 2131230907;
        public static final int miuishare_weibo_title = 2131230908;
        public static final int miuishare_more = 2131230909;
    }
}
