package com.melsanex.mandalakit;

public final class R {
    public static final class anim {
        public static int fadein = 2130771968;
        public static int fadeout = 2130771969;
        private anim() {
        }
    }
    public static final class color {
        public static int colorAccent = 2130968584;
        public static int colorPrimary = 2130968585;
        public static int colorPrimaryDark = 2130968586;
        public static int colorWhite = 2130968587;
        private color() {
        }
    }
    public static final class dimen {
        public static int activity_horizontal_margin = 2131034112;
        public static int activity_vertical_margin = 2131034113;
        private dimen() {
        }
    }
    public static final class drawable {
        public static int splash = 2131099692;
        private drawable() {
        }
    }
    public static final class id {
        public static int activity_main = 2131165222;
        public static int buy_premium = 2131165223;
        private id() {
        }
    }
    public static final class layout {
        public static int activity_main = 2131296256;
        public static int splash = 2131296268;
        private layout() {
        }
    }
    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {
        }
    }
    public static final class string {
        public static int app_name = 2131492865;
        public static int dialogOkButton = 2131492892;
        public static int dialogPleaseWait = 2131492893;
        public static int errorPurchasing = 2131492894;
        public static int noAppAlert = 2131492901;
        public static int saveImageFail = 2131492920;
        public static int saveImageOk = 2131492921;
        private string() {
        }
    }
    public static final class style {
        public static int DialogFadeOut = 2131558400;
        public static int MandalaKitTheme = 2131558401;
        private style() {
        }
    }
    public static final class xml {
        public static int file_paths = 2131689473;
        public static int network_security_config = 2131689475;
        private xml() {
        }
    }
}
