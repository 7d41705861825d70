package garrano.apps.chameleon;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int streamtypes=0x7f070000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f050002;
        public static final int padding_medium=0x7f050001;
        public static final int padding_small=0x7f050000;
        public static final int widget_margin=0x7f050003;
    }
    public static final class drawable {
        public static final int action_settings=0x7f020000;
        public static final int action_settings_dark=0x7f020001;
        public static final int background=0x7f020002;
        public static final int ic_action_overflow_2=0x7f020003;
        public static final int ic_action_search=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_launcher_bw=0x7f020006;
        public static final int ic_launcher_hal=0x7f020007;
        public static final int ic_launcher_orange=0x7f020008;
        public static final int ic_launcher_white=0x7f020009;
        public static final int ic_stat_notifiction=0x7f02000a;
        public static final int web_hi_res_512=0x7f02000b;
        public static final int web_hi_res_512_hal=0x7f02000c;
        public static final int web_hi_res_512_orange=0x7f02000d;
        public static final int web_hi_res_512_white=0x7f02000e;
    }
    public static final class id {
        public static final int button_cancel=0x7f0a000c;
        public static final int button_default=0x7f0a000e;
        public static final int button_ok=0x7f0a000d;
        public static final int checkBox_alarm=0x7f0a0003;
        public static final int checkBox_dtmf=0x7f0a0004;
        public static final int checkBox_music=0x7f0a0005;
        public static final int checkBox_notification=0x7f0a0006;
        public static final int checkBox_ring=0x7f0a0007;
        public static final int checkBox_silentmode=0x7f0a000b;
        public static final int checkBox_system=0x7f0a0008;
        public static final int checkBox_voicecall=0x7f0a0009;
        public static final int main_start=0x7f0a0000;
        public static final int test_mode_dialog=0x7f0a0001;
        public static final int textView1=0x7f0a0002;
        public static final int textView2=0x7f0a000a;
        public static final int widget_settings=0x7f0a0010;
        public static final int widget_switcher=0x7f0a000f;
        public static final int menu_settings=0x7f0a0011;
    }
    public static final class layout {
        public static final int activity_chameleon_layout=0x7f030000;
        public static final int volumes_chooser=0x7f030001;
        public static final int widget_chameleon_layout=0x7f030002;
    }
    public static final class menu {
        public static final int activity_chameleon_layout=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
        public static final int title_activity_chameleon_=0x7f060003;
        public static final int streamtype_alarm=0x7f060004;
        public static final int streamtype_dtmf=0x7f060005;
        public static final int streamtype_music=0x7f060006;
        public static final int streamtype_notifaction=0x7f060007;
        public static final int streamtype_ring=0x7f060008;
        public static final int streamtype_system=0x7f060009;
        public static final int streamtype_voicecall=0x7f06000a;
        public static final int desc_volumes_chooser=0x7f06000b;
        public static final int desc_minmax_chooser=0x7f06000c;
        public static final int desc_max_th=0x7f06000d;
        public static final int desc_min_th=0x7f06000e;
        public static final int desc_default=0x7f06000f;
        public static final int desc_max_th2=0x7f060010;
        public static final int desc_min_th2=0x7f060011;
        public static final int desc_minmax_chooser2=0x7f060012;
        public static final int desc_allow_silent=0x7f060013;
        public static final int desc_allow_silent_cb1=0x7f060014;
        public static final int desc_allow_silent_cb2=0x7f060015;
        public static final int test_start=0x7f060016;
        public static final int test_end=0x7f060017;
        public static final int current_volume=0x7f060018;
        public static final int current_value=0x7f060019;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class xml {
        public static final int chameleon_widget_provider=0x7f040000;
    }
}
