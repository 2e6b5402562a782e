package ru.drarira.stblib;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int Devices_with_EXO = 2130903040;
        public static final int Devices_with_Media3 = 2130903041;
        public static final int Mobile_interface = 2130903042;
        public static final int STB_TV_interface = 2130903043;
        public static final int aresproxy = 2130903044;
        public static final int device_types = 2130903045;
        public static final int media3_okHttp_names = 2130903046;
        public static final int media3_okHttp_values = 2130903047;
        public static final int media3_render_modes = 2130903048;
        public static final int player_delay_values = 2130903049;
        public static final int player_names = 2130903050;
        public static final int vlc_render_modes = 2130903051;

        private array() {
        }
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int focus = 2131099696;
        public static final int transparent = 2131099799;
        public static final int white = 2131099800;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int settings_margin = 2131165575;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int _1ctv = 2131230720;
        public static final int ahome = 2131230800;
        public static final int alem = 2131230801;
        public static final int alpari = 2131230802;
        public static final int antilopa = 2131230803;
        public static final int arirang = 2131230804;
        public static final int astra = 2131230805;
        public static final int btn_save_and_exit_background = 2131230814;
        public static final int button_background = 2131230815;
        public static final int easytv = 2131230816;
        public static final int esee = 2131230817;
        public static final int forestnet = 2131230818;
        public static final int hitv = 2131230819;
        public static final int intertv = 2131230821;
        public static final int iptvcactus = 2131230822;
        public static final int drarira = 2131230823;
        public static final int kibernet = 2131230824;
        public static final int kootv = 2131230825;
        public static final int lightplus = 2131230876;
        public static final int likenet = 2131230877;
        public static final int likenethotel = 2131230878;
        public static final int merdana = 2131230879;
        public static final int mosturflot = 2131230880;
        public static final int myiptv = 2131230881;
        public static final int netx = 2131230882;
        public static final int seetv = 2131230896;
        public static final int shingal = 2131230897;
        public static final int skytel = 2131230898;
        public static final int t2tc = 2131230899;
        public static final int telatel = 2131230900;
        public static final int tkstv = 2131230902;
        public static final int trytek = 2131230905;
        public static final int tstv = 2131230906;
        public static final int tvincam = 2131230907;
        public static final int tvintel = 2131230908;
        public static final int tvsat = 2131230909;
        public static final int wwwtv = 2131230910;
        public static final int xantv = 2131230911;
        public static final int zalkind = 2131230912;
        public static final int znamya = 2131230913;
        public static final int zsttk = 2131230914;

        private drawable() {
        }
    }

    public static final class id {
        public static final int MainRelativeLayout = 2131361800;
        public static final int SettingsFrameLayout = 2131361803;
        public static final int dialog_message = 2131361937;
        public static final int dialog_title = 2131361938;
        public static final int mainview = 2131362048;
        public static final int negative_button = 2131362065;
        public static final int positive_button = 2131362087;
        public static final int save_button_text = 2131362105;
        public static final int settingButton = 2131362131;
        public static final int splashscreen = 2131362141;
        public static final int surfaceView = 2131362151;
        public static final int surfaceView2 = 2131362152;
        public static final int update_progressBar = 2131362198;
        public static final int update_textView = 2131362199;
        public static final int volumeBar = 2131362208;
        public static final int volumeTextView = 2131362209;
        public static final int webView = 2131362210;
        public static final int webview_placeholder = 2131362211;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131558428;
        public static final int btn_save_and_exit = 2131558429;
        public static final int custom_alert_dialog = 2131558430;
        public static final int settings_activity = 2131558538;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int _1ctv = 2131623936;
        public static final int _1ctv_round = 2131623937;
        public static final int ahome = 2131623938;
        public static final int ahome_round = 2131623939;
        public static final int alem = 2131623940;
        public static final int alem_round = 2131623941;
        public static final int alpari = 2131623942;
        public static final int alpari_round = 2131623943;
        public static final int antilopa = 2131623944;
        public static final int antilopa_round = 2131623945;
        public static final int arirang = 2131623946;
        public static final int arirang_round = 2131623947;
        public static final int astra = 2131623948;
        public static final int astra_round = 2131623949;
        public static final int easytv = 2131623950;
        public static final int easytv_round = 2131623951;
        public static final int esee = 2131623952;
        public static final int esee_round = 2131623953;
        public static final int forestnet = 2131623954;
        public static final int forestnet_round = 2131623955;
        public static final int hitv = 2131623956;
        public static final int hitv_round = 2131623957;
        public static final int intertv = 2131623958;
        public static final int intertv_round = 2131623959;
        public static final int iptvcactus = 2131623960;
        public static final int iptvcactus_round = 2131623961;
        public static final int drarira = 2131623962;
        public static final int drarira_round = 2131623963;
        public static final int kibernet = 2131623964;
        public static final int kibernet_round = 2131623965;
        public static final int kootv = 2131623966;
        public static final int kootv_round = 2131623967;
        public static final int lightplus = 2131623968;
        public static final int lightplus_round = 2131623969;
        public static final int likenet = 2131623970;
        public static final int likenet_round = 2131623971;
        public static final int likenethotel = 2131623972;
        public static final int likenethotel_round = 2131623973;
        public static final int merdana = 2131623974;
        public static final int merdana_round = 2131623975;
        public static final int mosturflot = 2131623976;
        public static final int mosturflot_round = 2131623977;
        public static final int myiptv = 2131623978;
        public static final int myiptv_round = 2131623979;
        public static final int netx = 2131623980;
        public static final int netx_round = 2131623981;
        public static final int seetv = 2131623982;
        public static final int seetv_round = 2131623983;
        public static final int shingal = 2131623984;
        public static final int shingal_round = 2131623985;
        public static final int skytel = 2131623986;
        public static final int skytel_round = 2131623987;
        public static final int t2tc = 2131623988;
        public static final int t2tc_round = 2131623989;
        public static final int telatel = 2131623990;
        public static final int telatel_round = 2131623991;
        public static final int tkstv = 2131623992;
        public static final int tkstv_round = 2131623993;
        public static final int trytek = 2131623994;
        public static final int trytek_round = 2131623995;
        public static final int tstv = 2131623996;
        public static final int tstv_round = 2131623997;
        public static final int tvincam = 2131623998;
        public static final int tvincam_round = 2131623999;
        public static final int tvintel = 2131624000;
        public static final int tvintel_round = 2131624001;
        public static final int tvsat = 2131624002;
        public static final int tvsat_round = 2131624003;
        public static final int wwwtv = 2131624004;
        public static final int wwwtv_round = 2131624005;
        public static final int xantv = 2131624006;
        public static final int xantv_round = 2131624007;
        public static final int zalkind = 2131624008;
        public static final int zalkind_round = 2131624009;
        public static final int znamya = 2131624010;
        public static final int znamya_round = 2131624011;
        public static final int zsttk = 2131624012;
        public static final int zsttk_round = 2131624013;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int _1ctv_exclusive = 2131755008;
        public static final int action_settings = 2131755036;
        public static final int additional_settings_category = 2131755037;
        public static final int additional_summary_current = 2131755038;
        public static final int alert_dialog_apply = 2131755039;
        public static final int alert_dialog_apply_settings_title = 2131755040;
        public static final int alert_dialog_cancel = 2131755041;
        public static final int alert_dialog_continue = 2131755042;
        public static final int alert_dialog_no = 2131755043;
        public static final int alert_dialog_stop_loading_no = 2131755044;
        public static final int alert_dialog_stop_loading_title = 2131755045;
        public static final int alert_dialog_stop_loading_yes = 2131755046;
        public static final int alert_dialog_yes = 2131755047;
        public static final int alert_password_text = 2131755048;
        public static final int all_information_button_summary = 2131755049;
        public static final int all_information_button_title = 2131755050;
        public static final int apk_type_launcher = 2131755052;
        public static final int app_name = 2131755053;
        public static final int app_settings_password_button_dialog_title = 2131755054;
        public static final int app_settings_password_button_summary = 2131755055;
        public static final int app_settings_password_button_title = 2131755056;
        public static final int app_settings_password_default = 2131755057;
        public static final int app_settings_password_pref_summary = 2131755058;
        public static final int app_settings_password_pref_title = 2131755059;
        public static final int aresproxy_checkbox = 2131755060;
        public static final int aresproxy_pref_summary = 2131755061;
        public static final int aresproxy_pref_title = 2131755062;
        public static final int aresproxy_version = 2131755063;
        public static final int auto_player_pref_summary = 2131755064;
        public static final int auto_player_pref_title = 2131755065;
        public static final int autostart_pref_summary = 2131755066;
        public static final int autostart_pref_title = 2131755067;
        public static final int autoupdate_pref_summary = 2131755068;
        public static final int autoupdate_pref_title = 2131755069;
        public static final int btn_save_and_exit = 2131755070;
        public static final int change_orientation_pref_summary = 2131755073;
        public static final int change_orientation_pref_title = 2131755074;
        public static final int check_box_auto_player = 2131755075;
        public static final int check_box_checkFreez = 2131755076;
        public static final int check_freez_pref_summary = 2131755077;
        public static final int check_freez_pref_title = 2131755078;
        public static final int check_update_button_summary = 2131755079;
        public static final int check_update_button_title = 2131755080;
        public static final int create_shortcut_pref_dialog_apply = 2131755082;
        public static final int create_shortcut_pref_dialog_title = 2131755083;
        public static final int create_shortcut_pref_info_dialog_status = 2131755084;
        public static final int create_shortcut_pref_info_dialog_title = 2131755085;
        public static final int create_shortcut_pref_summary = 2131755086;
        public static final int create_shortcut_pref_title = 2131755087;
        public static final int debug_mac_button_dialog_title = 2131755088;
        public static final int debug_mac_button_summary = 2131755089;
        public static final int debug_mac_button_title = 2131755090;
        public static final int debug_mac_default_button_summary = 2131755091;
        public static final int debug_mac_default_button_title = 2131755092;
        public static final int debug_mac_failed_toast_message = 2131755093;
        public static final int default_portal_url = 2131755094;
        public static final int device_category_title = 2131755095;
        public static final int device_settings_button_summary = 2131755096;
        public static final int device_settings_button_title = 2131755097;
        public static final int device_type_pref_dialog_title = 2131755098;
        public static final int device_type_pref_summary = 2131755099;
        public static final int device_type_pref_title = 2131755100;
        public static final int easytv_exclusive = 2131755101;
        public static final int enable_app_settings_password_default = 2131755102;
        public static final int enable_aresButton = 2131755103;
        public static final int enable_auto_player = 2131755104;
        public static final int enable_auto_start = 2131755105;
        public static final int enable_auto_update = 2131755106;
        public static final int enable_check_freez = 2131755107;
        public static final int enable_check_freez_dialog_summary = 2131755108;
        public static final int enable_check_freez_pref_title = 2131755109;
        public static final int enable_debug_pref_summary = 2131755110;
        public static final int enable_debug_pref_title = 2131755111;
        public static final int enable_demo_mode = 2131755112;
        public static final int enable_demo_mode_dialog_summary = 2131755113;
        public static final int enable_demo_mode_pref_summary = 2131755114;
        public static final int enable_demo_mode_pref_title = 2131755115;
        public static final int enable_device_settings_password = 2131755116;
        public static final int enable_edit_portal_url = 2131755117;
        public static final int enable_launcher_focus_pref_summary = 2131755118;
        public static final int enable_launcher_focus_pref_title = 2131755119;
        public static final int enable_multi_portal = 2131755120;
        public static final int enable_portrait_orientation_pref_summary = 2131755121;
        public static final int enable_portrait_orientation_pref_title = 2131755122;
        public static final int enable_update = 2131755123;
        public static final int enable_volume_checkbox = 2131755124;
        public static final int error_log_reader_dialog_summary_401 = 2131755125;
        public static final int error_log_reader_dialog_summary_404 = 2131755126;
        public static final int error_log_reader_dialog_summary_503 = 2131755127;
        public static final int error_log_reader_dialog_summary_510 = 2131755128;
        public static final int error_log_reader_dialog_title = 2131755129;
        public static final int exo_advanced_category_title = 2131755130;
        public static final int exo_dropped_frames_freez_pref_summary = 2131755140;
        public static final int exo_dropped_frames_freez_pref_title = 2131755141;
        public static final int exo_multimedia_tunneling_pref_summary = 2131755142;
        public static final int exo_multimedia_tunneling_pref_title = 2131755143;
        public static final int exo_oom_check_pref_summary = 2131755144;
        public static final int exo_oom_check_pref_title = 2131755145;
        public static final int exo_options_optimization_pref_summary = 2131755146;
        public static final int exo_options_optimization_pref_title = 2131755147;
        public static final int hide_OK_settings = 2131755149;
        public static final int hotel_exclusive = 2131755150;
        public static final int ijk_advanced_category_title = 2131755151;
        public static final int ijk_buffer_freez_pref_summary = 2131755152;
        public static final int ijk_buffer_freez_pref_title = 2131755153;
        public static final int ijk_select_track_pref_summary = 2131755154;
        public static final int ijk_select_track_pref_title = 2131755155;
        public static final int ijk_start_pos_pref_summary = 2131755156;
        public static final int ijk_start_pos_pref_title = 2131755157;
        public static final int interface_type = 2131755159;
        public static final int media3_advanced_category_title = 2131755198;
        public static final int media3_codecs_check_pref_summary = 2131755199;
        public static final int media3_codecs_check_pref_title = 2131755200;
        public static final int media3_dns_ip_pref_dialog_title = 2131755201;
        public static final int media3_dns_ip_pref_summary = 2131755202;
        public static final int media3_dns_ip_pref_title = 2131755203;
        public static final int media3_dropped_frames_freez_pref_summary = 2131755204;
        public static final int media3_dropped_frames_freez_pref_title = 2131755205;
        public static final int media3_multimedia_tunneling_pref_summary = 2131755206;
        public static final int media3_multimedia_tunneling_pref_title = 2131755207;
        public static final int media3_okHttp_pref_dialog_title = 2131755208;
        public static final int media3_okHttp_pref_summary = 2131755209;
        public static final int media3_okHttp_pref_title = 2131755210;
        public static final int media3_oom_check_pref_summary = 2131755211;
        public static final int media3_oom_check_pref_title = 2131755212;
        public static final int multiportal_url_dialog_title = 2131755213;
        public static final int multiportal_url_pref_summary = 2131755214;
        public static final int multiportal_url_pref_title = 2131755215;
        public static final int multiportal_url_update_summary = 2131755216;
        public static final int multiportal_url_update_title = 2131755217;
        public static final int name_audio_language = 2131755218;
        public static final int notification_error_ssl_cert_message = 2131755220;
        public static final int notification_error_ssl_date_invalid = 2131755221;
        public static final int notification_error_ssl_defaul = 2131755222;
        public static final int notification_error_ssl_expired = 2131755223;
        public static final int notification_error_ssl_idmismatch = 2131755224;
        public static final int notification_error_ssl_invalid = 2131755225;
        public static final int notification_error_ssl_not_yet_valid = 2131755226;
        public static final int notification_error_ssl_untrusted = 2131755227;
        public static final int package_name_alem = 2131755229;
        public static final int package_name_arirang = 2131755230;
        public static final int permission_dialog_okay = 2131755231;
        public static final int permission_dialog_package_install = 2131755232;
        public static final int permission_dialog_storage = 2131755233;
        public static final int permission_dialog_system_aler_window = 2131755234;
        public static final int permission_dialog_title = 2131755235;
        public static final int player_category_title = 2131755236;
        public static final int player_check_freez_system_pref_summary = 2131755237;
        public static final int player_check_freez_system_pref_title = 2131755238;
        public static final int player_init_delay_pref_dialog_title = 2131755239;
        public static final int player_init_delay_pref_summary = 2131755240;
        public static final int player_init_delay_pref_title = 2131755241;
        public static final int player_reload_seek_pref_summary = 2131755242;
        public static final int player_reload_seek_pref_title = 2131755243;
        public static final int player_restore_pause_pref_summary = 2131755244;
        public static final int player_restore_pause_pref_title = 2131755245;
        public static final int player_type = 2131755246;
        public static final int player_type_pref_dialog_title = 2131755247;
        public static final int player_type_pref_summary = 2131755248;
        public static final int player_type_pref_title = 2131755249;
        public static final int portal_category_title = 2131755250;
        public static final int portal_default_button_summary = 2131755251;
        public static final int portal_default_button_title = 2131755252;
        public static final int portal_default_dialog_summary = 2131755253;
        public static final int portal_url_pref_dialog_title = 2131755254;
        public static final int portal_url_pref_summary = 2131755255;
        public static final int portal_url_pref_title = 2131755256;
        public static final int remove_app_settings_password = 2131755258;
        public static final int remove_demo_mode_from_settings = 2131755259;
        public static final int remove_device_settings = 2131755260;
        public static final int render_mode_pref_dialog_title = 2131755261;
        public static final int render_mode_pref_summary = 2131755262;
        public static final int render_mode_pref_title = 2131755263;
        public static final int setting_value_checkbox = 2131755265;
        public static final int settings_apply = 2131755266;
        public static final int settings_autostart_OFF = 2131755267;
        public static final int settings_autostart_ON = 2131755268;
        public static final int settings_autoupdate_OFF = 2131755269;
        public static final int settings_autoupdate_ON = 2131755270;
        public static final int settings_iface_type = 2131755271;
        public static final int settings_multicast = 2131755272;
        public static final int settings_notsaved = 2131755273;
        public static final int settings_portal_url = 2131755274;
        public static final int settings_revert_stdurl = 2131755275;
        public static final int settings_saved = 2131755276;
        public static final int settings_use_player = 2131755277;
        public static final int settings_use_player_summary = 2131755278;
        public static final int skytel_exclusive = 2131755279;
        public static final int splash_check_updates = 2131755280;
        public static final int splash_connect_error = 2131755281;
        public static final int splash_error_code = 2131755282;
        public static final int splash_error_description = 2131755283;
        public static final int splash_internet_message = 2131755284;
        public static final int splash_loading = 2131755285;
        public static final int splash_message = 2131755286;
        public static final int splash_press_ok_for_settings = 2131755287;
        public static final int splash_server_message = 2131755288;
        public static final int splash_settings_button = 2131755289;
        public static final int success_log_reader_dialog_title = 2131755291;
        public static final int talkback_start_text = 2131755293;
        public static final int toast_incorrect_password = 2131755294;
        public static final int update_category_title = 2131755295;
        public static final int update_dialog_error_description = 2131755296;
        public static final int update_dialog_error_title = 2131755297;
        public static final int update_multi_portals = 2131755298;
        public static final int url_update_config = 2131755299;
        public static final int vlc_advanced_category_title = 2131755302;
        public static final int vlc_buffer_freez_pref_summary = 2131755303;
        public static final int vlc_buffer_freez_pref_title = 2131755304;
        public static final int volume_pref_summary = 2131755305;
        public static final int volume_pref_title = 2131755306;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131820549;
        public static final int SettingsTheme = 2131820779;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2132017152;
        public static final int progress_bar_vertical = 2132017153;
        public static final int provider_paths = 2132017154;
        public static final int settings_screen = 2132017155;

        private xml() {
        }
    }
}
