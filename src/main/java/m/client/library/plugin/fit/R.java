package m.client.library.plugin.fit;

/**
 * <p>
 *     Feature FIT Plug-in 호출 기능 구현을 위한 리소스 접근 클래스
 * </p>
 */
public final class R {

     public static final class color {
     	public static final int mp_plugin_fit_white=0x7f050000;
     	public static final int mp_plugin_fit_black=0x7f050001;
     	public static final int mp_plugin_fit_bluetooth_title=0x7f050002;
     	public static final int mp_plugin_fit_text_bt=0x7f050003;
     	public static final int mp_plugin_fit_button_color=0x7f050004;
     	public static final int mp_plugin_fit_pressed1=0x7f050005;
     	public static final int mp_plugin_fit_pressed2=0x7f050006;
     	public static final int mp_plugin_fit_focused1=0x7f050007;
     	public static final int mp_plugin_fit_focused2=0x7f050008;
     	public static final int mp_plugin_fit_default1=0x7f050009;
     	public static final int mp_plugin_fit_default2=0x7f05000a;
     	public static final int mp_plugin_fit_stroke=0x7f05000b;
     }

     public static final class drawable {
     	public static final int fit_button_selector=0x7f020023;
     	public static final int fit_dialog_bottom=0x7f020024;
     	public static final int fit_dialog_top=0x7f020025;
     	public static final int ic_launcher=0x7f02002a;
     }

     public static final class layout {
     	public static final int activity_main=0x7f030001;
     	public static final int fit_bluetooth_select_dialog=0x7f03000b;
     	public static final int fit_button_array_view=0x7f03000c;
     }

     public static final class string {
     	public static final int mp_plugin_fit_app_name=0x7f070000;
     	public static final int mp_plugin_fit_str_bluetoothDialog_title=0x7f070001;
     	public static final int mp_plugin_fit_str_close=0x7f070002;
     	public static final int mp_plugin_fit_search=0x7f070003;
     	public static final int mp_plugin_fit_stop=0x7f070004;
     	public static final int mp_plugin_fit_searching=0x7f070005;
     	public static final int mp_plugin_fit_avaibableDevice=0x7f070006;
     	public static final int mp_plugin_fit_pairedDevice=0x7f070007;
     	public static final int mp_plugin_fit_str_connection_complate=0x7f070008;
     	public static final int mp_plugin_fit_str_warning=0x7f070009;
     	public static final int mp_plugin_fit_str_yes_ko=0x7f07000a;
     	public static final int mp_plugin_fit_str_no_ko=0x7f07000b;
     	public static final int mp_plugin_fit_str_bt_device_not_selected=0x7f07000c;
     	public static final int mp_plugin_fit_str_devicenotconnected=0x7f07000d;
     	public static final int mp_plugin_fit_str_device_connecting=0x7f07000e;
     	public static final int mp_plugin_fit_str_device_not_connected=0x7f07000f;
     	public static final int mp_plugin_fit_str_device_unpair=0x7f070010;
     	public static final int mp_plugin_fit_str_device_not_unpair=0x7f070011;
     	public static final int mp_plugin_fit_str_device_off_gps=0x7f070012;
     }

     public static final class dimen {
     	public static final int mp_plugin_fit_padding_small=0x7f060000;
     	public static final int mp_plugin_fit_padding_medium=0x7f060001;
     	public static final int mp_plugin_fit_padding_large=0x7f060002;
     	public static final int mp_plugin_fit_margin_small=0x7f060003;
     	public static final int mp_plugin_fit_margin_medium=0x7f060004;
     	public static final int mp_plugin_fit_margin_large=0x7f060005;
     	public static final int mp_plugin_fit_text_small=0x7f060006;
     	public static final int mp_plugin_fit_text_medium=0x7f060007;
     	public static final int mp_plugin_fit_text_large=0x7f060008;
     	public static final int mp_plugin_fit_text_btsize=0x7f060009;
     	public static final int mp_plugin_fit_text_title=0x7f06000a;
     	public static final int mp_plugin_fit_separator_height=0x7f06000b;
     }

     public static final class id {
     	public static final int search_progress_container=0x7f0a001f;
     	public static final int text_close=0x7f0a001e;
     	public static final int text_search_progress=0x7f0a0020;
     	public static final int list_searchedDevices=0x7f0a0021;
     	public static final int btn_search1=0x7f0a0022;
     	public static final int list_with_button_text_name=0x7f0a0023;
     	public static final int list_with_button_text_address=0x7f0a0024;
     	public static final int list_with_button_button=0x7f0a0025;
     	public static final int start=0x7f0a0000;
     	public static final int stop=0x7f0a0001;
     	
     }

     public static final class style {
     	public static final int AppBaseTheme=0x7f080000;
     	public static final int AppTheme=0x7f080001;
     }
}
