package dev.ota.blocker;

/**
 * Resource identifiers used by this module.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int module_description = 0x7f09004a;
        public static int app_name = 0x7f090001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;
    }

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f020004;
    }
}
