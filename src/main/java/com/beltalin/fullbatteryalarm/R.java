package com.beltalin.fullbatteryalarm;

public final class R {

    public static final class array {
        public static final int alarms = 2131099648;
        public static final int battery_levels = 2131099649;
        public static final int battery_values = 2131099650;
    }

    public static final class attr {
        public static final int backgroundColor = 2130771968;
        public static final int keywords = 2130771971;
        public static final int primaryTextColor = 2130771969;
        public static final int refreshInterval = 2130771972;
        public static final int secondaryTextColor = 2130771970;
    }

    public static final class drawable {
        public static final int icon = 2130837504;
    }

    public static final class id {
        public static final int about = 2131296268;
        public static final int ad = 2131296266;
        public static final int body0 = 2131296258;
        public static final int choosealarm = 2131296261;
        public static final int currentalarm = 2131296262;
        public static final int go = 2131296263;
        public static final int gopro = 2131296259;
        public static final int help = 2131296260;
        public static final int onoff = 2131296264;
        public static final int scrllvwNo1 = 2131296256;
        public static final int settings = 2131296267;
        public static final int status = 2131296265;
        public static final int title0 = 2131296257;
    }

    public static final class layout {
        public static final int about = 2130903040;
        public static final int help = 2130903041;
        public static final int main = 2130903042;
    }

    public static final class menu {
        public static final int menu = 2131230720;
    }

    public static final class raw {
        public static final int medic_autochargeready02 = 2131034112;
    }

    public static final class string {
        public static final int alarm_prompt = 2131165187;
        public static final int analyticsoff = 2131165197;
        public static final int analyticson = 2131165196;
        public static final int app_name = 2131165184;
        public static final int currentalarm = 2131165188;
        public static final int descript = 2131165194;
        public static final int help = 2131165195;
        public static final int info = 2131165185;
        public static final int multioff = 2131165193;
        public static final int multion = 2131165192;
        public static final int onoff = 2131165189;
        public static final int press = 2131165186;
        public static final int vibrateoff = 2131165191;
        public static final int vibrateon = 2131165190;
    }

    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = {R.attr.backgroundColor, R.attr.primaryTextColor, R.attr.secondaryTextColor, R.attr.keywords, R.attr.refreshInterval};
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    }

    public static final class xml {
        public static final int preferences = 2130968576;
    }
}
