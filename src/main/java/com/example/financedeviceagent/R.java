package com.example.financedeviceagent;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503c0;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;

        private drawable() {}
    }

    public static final class id {
        public static int btnClearLogs = 0x7f080069;
        public static int btnRefreshLogs = 0x7f08006a;
        public static int countdownText = 0x7f08008c;
        public static int descriptionText = 0x7f08009a;
        public static int iconText = 0x7f0800e8;
        public static int logTextView = 0x7f080103;
        public static int main = 0x7f080105;
        public static int statusText = 0x7f0801ca;
        public static int titleText = 0x7f0801f1;

        private id() {}
    }

    public static final class layout {
        public static int activity_lock = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_my_device_admin_receiver = 0x7f0b001e;
        public static int activity_warning = 0x7f0b001f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_FinanceDeviceAgent = 0x7f100058;
        public static int Theme_FinanceDeviceAgent = 0x7f1002ae;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int device_admin_receiver = 0x7f120002;

        private xml() {}
    }
}
