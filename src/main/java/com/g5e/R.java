package com.g5e;

public final class R {
    public static final class drawable {
        public static final int logo = 2130837533;
    }

    public static final class id {
        public static final int appIcon = 2131034118;
        public static final int description = 2131034124;
        public static final int notificationLayout = 2131034117;
        public static final int progress_bar = 2131034123;
        public static final int progress_bar_frame = 2131034122;
        public static final int progress_text = 2131034119;
        public static final int time_remaining = 2131034121;
        public static final int title = 2131034120;
    }

    public static final class layout {
        public static final int status_bar_ongoing_event_progress_bar = 2130903040;
    }

    public static final class string {
        public static final int notification_download_complete = 2131099674;
        public static final int notification_download_failed = 2131099675;
        public static final int notification_time_remaining = 2131099676;
        public static final int state_completed = 2131099682;
        public static final int state_connecting = 2131099680;
        public static final int state_downloading = 2131099681;
        public static final int state_failed = 2131099694;
        public static final int state_failed_cancelled = 2131099693;
        public static final int state_failed_fetching_url = 2131099691;
        public static final int state_failed_sdcard_full = 2131099692;
        public static final int state_failed_unlicensed = 2131099690;
        public static final int state_fetching_url = 2131099679;
        public static final int state_idle = 2131099678;
        public static final int state_paused_by_request = 2131099685;
        public static final int state_paused_network_setup_failure = 2131099684;
        public static final int state_paused_network_unavailable = 2131099683;
        public static final int state_paused_roaming = 2131099688;
        public static final int state_paused_sdcard_unavailable = 2131099689;
        public static final int state_paused_wifi_disabled = 2131099687;
        public static final int state_paused_wifi_unavailable = 2131099686;
        public static final int state_unknown = 2131099677;
        public static final int text_button_cancel = 2131099701;
        public static final int text_button_no = 2131099700;
        public static final int text_button_resume_cellular = 2131099696;
        public static final int text_button_wifi_settings = 2131099697;
        public static final int text_button_yes = 2131099699;
        public static final int text_close = 2131099698;
        public static final int text_paused_cellular = 2131099695;
    }

    public static final class style {
        public static final int ButtonBackground = 2131230723;
        public static final int NotificationText = 2131230720;
        public static final int NotificationTextSecondary = 2131230724;
        public static final int NotificationTextShadow = 2131230721;
        public static final int NotificationTitle = 2131230722;
    }
}
