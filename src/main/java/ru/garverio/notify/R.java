package ru.garverio.notify;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;
        public static int channel_name = 2131558437;
        public static int channel_desc = 2131558436;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755008;
        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        private style() {}
    }
}
