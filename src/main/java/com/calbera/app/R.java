package com.calbera.app;

public final class R
{
    private R() {}

    public static final class string
    {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int notification_channel_name = 0x7f09004c;
        public static int notification_channel_description = 0x7f09004b;
    }

    public static final class drawable
    {
        private drawable() {}

        public static int ic_app_icon = 0x7f050001;
        public static int ic_notification = 0x7f050008;
    }

    public static final class style
    {
        private style() {}

        public static int Theme_CalbeRa = 0x7f0a000a;
    }

    public static final class xml
    {
        private xml() {}

        public static int file_paths = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0000;
    }
}
