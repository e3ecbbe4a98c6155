package tw.com.selsalix;

public final class R {
    public static final class anim {
        public static final int push_left_in=0x7f040000;
        public static final int push_left_out=0x7f040001;
        public static final int push_right_in=0x7f040002;
        public static final int push_right_out=0x7f040003;
    }
    public static final class array {
        public static final int channels=0x7f050002;
        public static final int main=0x7f050000;
        public static final int ptz=0x7f050003;
        public static final int resolutions=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_add=0x7f020000;
        public static final int btn_audio=0x7f020001;
        public static final int btn_audio_disable=0x7f020002;
        public static final int btn_audio_running=0x7f020003;
        public static final int btn_channel=0x7f020004;
        public static final int btn_channel_disable=0x7f020005;
        public static final int btn_connect=0x7f020006;
        public static final int btn_connect_running=0x7f020007;
        public static final int btn_fit_screen=0x7f020008;
        public static final int btn_ptz=0x7f020009;
        public static final int btn_ptz_disable=0x7f02000a;
        public static final int btn_resolution=0x7f02000b;
        public static final int btn_resolution_disable=0x7f02000c;
        public static final int btn_setting=0x7f02000d;
        public static final int btn_site=0x7f02000e;
        public static final int btn_snapshot=0x7f02000f;
        public static final int btn_zoom_in=0x7f020010;
        public static final int btn_zoom_out=0x7f020011;
        public static final int dir=0x7f020012;
        public static final int ic_menu_3d_globe=0x7f020013;
        public static final int picture_frame=0x7f020014;
        public static final int program=0x7f020015;
        public static final int ptz_center=0x7f020016;
        public static final int ptz_down=0x7f020017;
        public static final int ptz_left=0x7f020018;
        public static final int ptz_left_down=0x7f020019;
        public static final int ptz_left_up=0x7f02001a;
        public static final int ptz_right=0x7f02001b;
        public static final int ptz_right_down=0x7f02001c;
        public static final int ptz_right_up=0x7f02001d;
        public static final int ptz_up=0x7f02001e;
        public static final int scrollbar_horizontal_thumb=0x7f02001f;
        public static final int scrollbar_horizontal_track=0x7f020020;
        public static final int tab_photo=0x7f020021;
        public static final int tab_setting=0x7f020022;
        public static final int tab_site=0x7f020023;
        public static final int toolbar=0x7f020024;
    }
    public static final class id {
        public static final int btn_audio=0x7f06001c;
        public static final int btn_channel=0x7f06001a;
        public static final int btn_fit_screen=0x7f06001e;
        public static final int btn_ptz=0x7f06001d;
        public static final int btn_resolution=0x7f060019;
        public static final int btn_site=0x7f060018;
        public static final int btn_snapshot=0x7f06001f;
        public static final int btn_video=0x7f06001b;
        public static final int directory_browser_discard=0x7f060001;
        public static final int directory_browser_path_title=0x7f060002;
        public static final int directory_browser_path_value=0x7f060003;
        public static final int directory_browser_save=0x7f060000;
        public static final int image_viewer=0x7f060004;
        public static final int image_viewer_message=0x7f060005;
        public static final int live_layout=0x7f060006;
        public static final int live_message=0x7f060008;
        public static final int live_view=0x7f060009;
        public static final int live_view_top=0x7f060007;
        public static final int main_toolbar=0x7f06000a;
        public static final int picture_viewer_gallery=0x7f060020;
        public static final int picture_viewer_message=0x7f060021;
        public static final int ptz_center=0x7f060011;
        public static final int ptz_down=0x7f060014;
        public static final int ptz_left=0x7f060010;
        public static final int ptz_left_down=0x7f060013;
        public static final int ptz_left_up=0x7f06000c;
        public static final int ptz_right=0x7f060012;
        public static final int ptz_right_down=0x7f060015;
        public static final int ptz_right_up=0x7f06000e;
        public static final int ptz_toolbar=0x7f06000b;
        public static final int ptz_up=0x7f06000d;
        public static final int ptz_zoom_in=0x7f06000f;
        public static final int ptz_zoom_out=0x7f060016;
        public static final int scroll_toolbar=0x7f060017;
        public static final int site_setting_account=0x7f060031;
        public static final int site_setting_account_edit=0x7f060032;
        public static final int site_setting_channel=0x7f060037;
        public static final int site_setting_channel_spinner=0x7f060038;
        public static final int site_setting_discard=0x7f06003a;
        public static final int site_setting_ip=0x7f06002d;
        public static final int site_setting_ip_edit=0x7f06002e;
        public static final int site_setting_name=0x7f06002b;
        public static final int site_setting_name_edit=0x7f06002c;
        public static final int site_setting_password=0x7f060033;
        public static final int site_setting_password_edit=0x7f060034;
        public static final int site_setting_port=0x7f06002f;
        public static final int site_setting_port_edit=0x7f060030;
        public static final int site_setting_resolution=0x7f060035;
        public static final int site_setting_resolution_spinner=0x7f060036;
        public static final int site_setting_save=0x7f060039;
        public static final int setting_language=0x7f060026;
        public static final int setting_language_button=0x7f060029;
        public static final int setting_language_title=0x7f060027;
        public static final int setting_language_value=0x7f060028;
        public static final int setting_path_button=0x7f060025;
        public static final int setting_snapshot=0x7f060022;
        public static final int setting_snapshot_title=0x7f060023;
        public static final int setting_snapshot_value=0x7f060024;
        public static final int site_list_add=0x7f06002a;
    }
    public static final class layout {
        public static final int directory_browser=0x7f030000;
        public static final int image_viewer=0x7f030001;
        public static final int live=0x7f030002;
        public static final int picture_viewer=0x7f030003;
        public static final int setting=0x7f030004;
        public static final int site_list=0x7f030005;
        public static final int site_setting=0x7f030006;
    }
    public static final class string {
        public static final int alert_dialog_cancel=0x7f05001d;
        public static final int app_name=0x7f050000;
        public static final int directory_browser_path_title=0x7f05000f;
        public static final int menu_add=0x7f050006;
        public static final int menu_back=0x7f050017;
        public static final int menu_channel=0x7f050014;
        public static final int menu_connect=0x7f050010;
        public static final int menu_delete=0x7f050005;
        public static final int menu_discard=0x7f05000a;
        public static final int menu_disconnect=0x7f050011;
        public static final int menu_edit=0x7f050007;
        public static final int menu_ptz=0x7f050015;
        public static final int menu_resolution=0x7f050013;
        public static final int menu_save=0x7f050009;
        public static final int menu_site=0x7f050012;
        public static final int menu_snapshot=0x7f050016;
        public static final int menu_update=0x7f050008;
        public static final int msg_connect=0x7f050019;
        public static final int msg_connecting=0x7f05001a;
        public static final int msg_disconnect=0x7f05001c;
        public static final int msg_init=0x7f050018;
        public static final int msg_retry=0x7f05001b;
        public static final int setting_language=0x7f05000d;
        public static final int setting_language_title=0x7f05000e;
        public static final int setting_snapshot=0x7f05000b;
        public static final int setting_snapshot_title=0x7f05000c;
        public static final int site_setting_account=0x7f050021;
        public static final int site_setting_channel=0x7f050024;
        public static final int site_setting_ip=0x7f05001f;
        public static final int site_setting_name=0x7f05001e;
        public static final int site_setting_password=0x7f050022;
        public static final int site_setting_port=0x7f050020;
        public static final int site_setting_resolution=0x7f050023;
        public static final int splash_firmware_version=0x7f050003;
        public static final int splash_free_memory=0x7f050001;
        public static final int splash_split_string=0x7f050004;
        public static final int splash_total_memory=0x7f050002;
    }
    public static final class styleable {
        public static final int[] Gallery = { 0x0101004c };
        public static final int Gallery_android_galleryItemBackground = 0;
    };
}
