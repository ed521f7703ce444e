package com.google.android.gms;

public final class R {

    public static final class styleable {

        public static final int AssetThumbnailWidget_thumbnailShadow = 0;
        public static final int ColumnProgressView_columnPastDiamondImage = 1;
        public static final int ColumnProgressView_columnPastDotImage = 2;
        public static final int ColumnProgressView_currentColumnDiamondImage = 3;
        public static final int ColumnProgressView_currentColumnDotImage = 4;
        public static final int ColumnProgressView_dotImage = 0;
        public static final int ColumnProgressView_internalPadding = 6;
        public static final int ColumnProgressView_text = 7;
        public static final int ColumnProgressView_textCounterAppearance = 5;
        public static final int FixRatioLayout_ratio = 0;
        public static final int FloorPlanView_pathColor = 3;
        public static final int FloorPlanView_roomColor = 0;
        public static final int FloorPlanView_selectedRoomColor = 1;
        public static final int FloorPlanView_stopMarker = 5;
        public static final int FloorPlanView_userLocation = 4;
        public static final int FloorPlanView_wallColor = 2;
        public static final int FutureImageView_broken = 1;
        public static final int FutureImageView_crop = 3;
        public static final int FutureImageView_image = 0;
        public static final int FutureImageView_loadingView = 2;
        public static final int LinkButton_linkIcon = 1;
        public static final int LinkButton_linkTitle = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;

        public static final int[] AssetThumbnailWidget = {
                0x7f01001b
        };
        public static final int[] ColumnProgressView = {
                0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022, 0x7f010023
        };
        public static final int[] FixRatioLayout = {
                0x7f010024
        };
        public static final int[] FloorPlanView = {
                0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
                0x7f010014
        };
        public static final int[] FutureImageView = {
                0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018
        };
        public static final int[] LinkButton = {
                0x7f010019, 0x7f01001a
        };
        public static final int[] MapAttrs = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
                0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d
        };
    }

    public static final class xml {

        public static final int about = 0x7f050000;
        public static final int preferences = 0x7f050001;
        public static final int searchable = 0x7f050002;
    }

    public static final class style {

        public static final int AppBaseTheme = 0x7f0a000d;
        public static final int AppTheme = 0x7f0a0010;
        public static final int BlackActionButtonOverflow = 0x7f0a0015;
        public static final int CiActionBar = 0x7f0a0012;
        public static final int CiDropDownStyle = 0x7f0a0014;
        public static final int CiProgressBar = 0x7f0a0017;
        public static final int CiTransparentActionBar = 0x7f0a0013;
        public static final int Condensed = 0x7f0a000f;
        public static final int FullscreenTheme = 0x7f0a0011;
        public static final int Light = 0x7f0a000e;
        public static final int NotQuantumTitle = 0x7f0a0026;
        public static final int QuantumBody1 = 0x7f0a0020;
        public static final int QuantumBody1Light = 0x7f0a0021;
        public static final int QuantumButton = 0x7f0a0022;
        public static final int QuantumButtonLight = 0x7f0a0023;
        public static final int QuantumCaption = 0x7f0a0024;
        public static final int QuantumCaptionLight = 0x7f0a0025;
        public static final int QuantumDisplay1 = 0x7f0a0018;
        public static final int QuantumDisplay1Light = 0x7f0a0019;
        public static final int QuantumHeadline = 0x7f0a001a;
        public static final int QuantumHeadlineLight = 0x7f0a001b;
        public static final int QuantumSubhead = 0x7f0a001e;
        public static final int QuantumSubheadLight = 0x7f0a001f;
        public static final int QuantumTitle = 0x7f0a001c;
        public static final int QuantumTitleLight = 0x7f0a001d;
        public static final int TextAppearance = 0x7f0a0009;
        public static final int TextAppearance_Base = 0x7f0a000a;
        public static final int Theme = 0x7f0a000b;
        public static final int Theme_Base = 0x7f0a000c;
        public static final int TutorialText = 0x7f0a0028;
        public static final int TutorialTitle = 0x7f0a0027;
        public static final int WhiteActionButtonOverflow = 0x7f0a0016;
        public static final int Widget = 0x7f0a0004;
        public static final int Widget_Base = 0x7f0a0005;
        public static final int Widget_Base_DropDownItem = 0x7f0a0006;
        public static final int Widget_Light = 0x7f0a0007;
        public static final int Widget_Light_Base = 0x7f0a0008;
        public static final int gf_ListItem = 0x7f0a0003;
        public static final int gf_PageHeader = 0x7f0a0000;
        public static final int gf_SectionHeader = 0x7f0a0001;
        public static final int gf_Separator = 0x7f0a0002;
    }

    public static final class string {

        public static final int RETRY = 0x7f090078;
        public static final int about = 0x7f09006e;
        public static final int accessibility_asset_image = 0x7f0900d3;
        public static final int accessibility_asset_street_view = 0x7f0900d4;
        public static final int accessibility_audio_caption = 0x7f0900d5;
        public static final int accessibility_contains_audio = 0x7f0900ce;
        public static final int accessibility_contains_video = 0x7f0900cf;
        public static final int accessibility_exhibit_list_item_cardboard_icon = 0x7f0900dc;
        public static final int accessibility_exhibit_list_item_info_icon = 0x7f0900db;
        public static final int accessibility_full_screen_image = 0x7f0900d0;
        public static final int accessibility_full_screen_street_view = 0x7f0900d1;
        public static final int accessibility_hide_info_button = 0x7f0900de;
        public static final int accessibility_image_missing = 0x7f0900da;
        public static final int accessibility_pause_audio_item = 0x7f0900d7;
        public static final int accessibility_play_audio_item = 0x7f0900d6;
        public static final int accessibility_select_audio_output = 0x7f0900d8;
        public static final int accessibility_show_info_button = 0x7f0900dd;
        public static final int accessibility_text_caption = 0x7f0900d2;
        public static final int accessibility_you_tube_item = 0x7f0900d9;
        public static final int accessiblity_partner_address_item = 0x7f0900e0;
        public static final int accessiblity_partner_opening_times_item = 0x7f0900df;
        public static final int accessiblity_partner_phone_number_item = 0x7f0900e1;
        public static final int accessiblity_partner_web_page_link_item = 0x7f0900e2;
        public static final int account_registration_error = 0x7f090073;
        public static final int app_is_offline = 0x7f090077;
        public static final int app_name = 0x7f090064;
        public static final int application_channel = 0x7f09006b;
        public static final int asset_description_title = 0x7f090084;
        public static final int audio_played_and_total = 0x7f0900cc;
        public static final int auth_client_needs_enabling_title;
        public static final int auth_client_needs_installation_title;
        public static final int auth_client_needs_update_title;
        public static final int auth_client_play_services_err_notification_msg;
        public static final int auth_client_requested_by_msg;
        public static final int auth_client_using_bad_version_title;
        public static final int author_separator = 0x7f09008a;
        public static final int call = 0x7f09009d;
        public static final int cant_play_audio = 0x7f0900b9;
        public static final int cant_share = 0x7f0900b8;
        public static final int cardboard_error_title = 0x7f090060;
        public static final int cardboard_exhibit_list_name = 0x7f090061;
        public static final int cardboard_exhibit_notice = 0x7f0900e5;
        public static final int cardboard_exit_exhibit_list = 0x7f0900e6;
        public static final int cardboard_get_viewer = 0x7f0900e7;
        public static final int cardboard_gp_demo_name = 0x7f090062;
        public static final int cardboard_loading_message = 0x7f0900ee;
        public static final int cardboard_tour_unsupported = 0x7f090063;
        public static final int cardboard_tutorial_1 = 0x7f0900e9;
        public static final int cardboard_tutorial_1_0 = 0x7f0900e8;
        public static final int cardboard_tutorial_2_0 = 0x7f0900ea;
        public static final int cardboard_tutorial_2_1 = 0x7f0900eb;
        public static final int cardboard_tutorial_2_2 = 0x7f0900ec;
        public static final int cardboard_tutorial_3 = 0x7f0900ed;
        public static final int cell_grid_header = 0x7f090097;
        public static final int channel_key = 0x7f09006c;
        public static final int col_indicator = 0x7f0900cb;
        public static final int common_google_play_services_enable_button;
        public static final int common_google_play_services_enable_text;
        public static final int common_google_play_services_enable_title;
        public static final int common_google_play_services_install_button;
        public static final int common_google_play_services_install_text_phone;
        public static final int common_google_play_services_install_text_tablet;
        public static final int common_google_play_services_install_title;
        public static final int common_google_play_services_invalid_account_text;
        public static final int common_google_play_services_invalid_account_title;
        public static final int common_google_play_services_network_error_text;
        public static final int common_google_play_services_network_error_title;
        public static final int common_google_play_services_unknown_issue;
        public static final int common_google_play_services_unsupported_text;
        public static final int common_google_play_services_unsupported_title;
        public static final int common_google_play_services_update_button;
        public static final int common_google_play_services_update_text;
        public static final int common_google_play_services_update_title;
        public static final int common_signin_button_text;
        public static final int common_signin_button_text_long;
        public static final int count_time_separator = 0x7f090094;
        public static final int created_by_google = 0x7f0900bf;
        public static final int credits_header = 0x7f0900a6;
        public static final int currently_playing_button = 0x7f090088;
        public static final int currently_playing_title = 0x7f090089;
        public static final int data_error_message = 0x7f0900b2;
        public static final int date_and_author = 0x7f09008b;
        public static final int debug_channel_name = 0x7f0900ca;
        public static final int debug_clear_cache = 0x7f0900c7;
        public static final int debug_clear_cache_confirm_message = 0x7f0900c9;
        public static final int debug_clear_cache_in_progress = 0x7f0900c8;
        public static final int debug_server_url = 0x7f0900c5;
        public static final int debug_server_url_confirm_message = 0x7f0900c6;
        public static final int detail = 0x7f0900cd;
        public static final int drawer_closed = 0x7f090075;
        public static final int drawer_open = 0x7f090074;
        public static final int drawer_signin_enabled = 0x7f090076;
        public static final int entity_title = 0x7f090086;
        public static final int error_dialog_ok = 0x7f0900b1;
        public static final int error_in_exhibit_list = 0x7f0900b4;
        public static final int exhibit_cover_direction = 0x7f090098;
        public static final int exit_manipulation = 0x7f0900a9;
        public static final int ga_trackingId = 0x7f09005f;
        public static final int getting_there = 0x7f09009c;
        public static final int gf_anonymous = 0x7f090004;
        public static final int gf_app_name = 0x7f090000;
        public static final int gf_back = 0x7f090001;
        public static final int gf_build_view = 0x7f09001a;
        public static final int gf_choose_an_account = 0x7f090005;
        public static final int gf_crash_header = 0x7f09003a;
        public static final int gf_error_report_board = 0x7f09002e;
        public static final int gf_error_report_brand = 0x7f09002f;
        public static final int gf_error_report_build_id = 0x7f090026;
        public static final int gf_error_report_build_type = 0x7f090027;
        public static final int gf_error_report_codename = 0x7f09002d;
        public static final int gf_error_report_description = 0x7f090024;
        public static final int gf_error_report_device = 0x7f090025;
        public static final int gf_error_report_incremental = 0x7f09002c;
        public static final int gf_error_report_installed_packages = 0x7f090031;
        public static final int gf_error_report_installer_package_name = 0x7f090021;
        public static final int gf_error_report_model = 0x7f090028;
        public static final int gf_error_report_package_name = 0x7f090020;
        public static final int gf_error_report_package_version = 0x7f09001e;
        public static final int gf_error_report_package_version_name = 0x7f09001f;
        public static final int gf_error_report_process_name = 0x7f090022;
        public static final int gf_error_report_product = 0x7f090029;
        public static final int gf_error_report_release = 0x7f09002b;
        public static final int gf_error_report_running_apps = 0x7f090032;
        public static final int gf_error_report_running_service_details = 0x7f090035;
        public static final int gf_error_report_sdk_version = 0x7f09002a;
        public static final int gf_error_report_system = 0x7f09001d;
        public static final int gf_error_report_system_app = 0x7f090034;
        public static final int gf_error_report_system_log = 0x7f090033;
        public static final int gf_error_report_time = 0x7f090023;
        public static final int gf_error_report_user_accounts = 0x7f090030;
        public static final int gf_exception_class_name = 0x7f09003c;
        public static final int gf_exception_message = 0x7f090041;
        public static final int gf_feedback = 0x7f090002;
        public static final int gf_include_screenshot = 0x7f09000e;
        public static final int gf_include_system_data = 0x7f09000d;
        public static final int gf_network_data = 0x7f09001b;
        public static final int gf_network_name = 0x7f09001c;
        public static final int gf_no = 0x7f090039;
        public static final int gf_no_data = 0x7f09000b;
        public static final int gf_optional_description = 0x7f090015;
        public static final int gf_preview = 0x7f090008;
        public static final int gf_preview_feedback = 0x7f09000a;
        public static final int gf_privacy = 0x7f09000c;
        public static final int gf_privacy_policy = 0x7f090018;
        public static final int gf_privacy_text = 0x7f090019;
        public static final int gf_receiver_host = 0x7f090043;
        public static final int gf_receiver_path = 0x7f090045;
        public static final int gf_receiver_port = 0x7f090044;
        public static final int gf_receiver_transport_scheme = 0x7f090042;
        public static final int gf_report_being_sent = 0x7f090012;
        public static final int gf_report_feedback = 0x7f090006;
        public static final int gf_report_queued = 0x7f090014;
        public static final int gf_report_sent_failure = 0x7f090013;
        public static final int gf_screenshot_preview = 0x7f090007;
        public static final int gf_send = 0x7f090009;
        public static final int gf_should_submit_anonymously = 0x7f090037;
        public static final int gf_should_submit_on_empty_description = 0x7f090036;
        public static final int gf_stack_trace = 0x7f09003b;
        public static final int gf_sys_logs = 0x7f090017;
        public static final int gf_system_log = 0x7f090016;
        public static final int gf_this_will_help = 0x7f09000f;
        public static final int gf_this_will_help_screenshot = 0x7f090010;
        public static final int gf_throw_class_name = 0x7f09003f;
        public static final int gf_throw_file_name = 0x7f09003d;
        public static final int gf_throw_line_number = 0x7f09003e;
        public static final int gf_throw_method_name = 0x7f090040;
        public static final int gf_unknown_app = 0x7f090011;
        public static final int gf_user_account = 0x7f090003;
        public static final int gf_yes = 0x7f090038;
        public static final int home = 0x7f0900a4;
        public static final int information_headline = 0x7f09009e;
        public static final int ipt_counter = 0x7f0900a8;
        public static final int ipt_details_title = 0x7f0900a7;
        public static final int loading = 0x7f0900ae;
        public static final int loading_error = 0x7f0900b5;
        public static final int loading_notification = 0x7f0900af;
        public static final int loading_percent = 0x7f0900b0;
        public static final int loading_tour = 0x7f0900ad;
        public static final int loading_tour_list = 0x7f0900ac;
        public static final int menu_draft = 0x7f090082;
        public static final int menu_gallery = 0x7f09007a;
        public static final int menu_map = 0x7f090079;
        public static final int menu_public = 0x7f090081;
        public static final int menu_search = 0x7f09007b;
        public static final int menu_search_hint = 0x7f09007c;
        public static final int menu_search_this_area_suggestion = 0x7f090080;
        public static final int menu_share = 0x7f09007d;
        public static final int menu_share_disabled = 0x7f09007e;
        public static final int menu_tour_list = 0x7f09007f;
        public static final int more_details_title = 0x7f090085;
        public static final int more_info_link = 0x7f090087;
        public static final int more_info_section = 0x7f0900a1;
        public static final int my_exhibit_refresh = 0x7f090083;
        public static final int network_error_message = 0x7f0900b3;
        public static final int no_tours_to_display = 0x7f0900b6;
        public static final int obsolete_text_msg = 0x7f0900c2;
        public static final int obsolete_update_btn = 0x7f0900c3;
        public static final int open_source_licenses = 0x7f0900c1;
        public static final int overlay_exhibit_overview = 0x7f0900be;
        public static final int overlay_swipe = 0x7f0900bc;
        public static final int overlay_swipe_navigation = 0x7f0900bd;
        public static final int partner_address = 0x7f090068;
        public static final int partner_address_desc = 0x7f0900e3;
        public static final int partner_name = 0x7f090065;
        public static final int partner_opening_hours = 0x7f090067;
        public static final int partner_opening_times_desc = 0x7f0900e4;
        public static final int partner_phone_number = 0x7f090069;
        public static final int partner_share_base_url = 0x7f09006a;
        public static final int partner_summary = 0x7f090066;
        public static final int read_more = 0x7f090091;
        public static final int registering_account = 0x7f090072;
        public static final int report_streetview_problem = 0x7f0900ba;
        public static final int send_feedback = 0x7f0900a2;
        public static final int setting_sign_in = 0x7f090071;
        public static final int setting_sign_out = 0x7f090070;
        public static final int setting_unable_to_set_account = 0x7f09006f;
        public static final int settings = 0x7f09006d;
        public static final int share = 0x7f0900a0;
        public static final int share_tour = 0x7f0900a5;
        public static final int show_less = 0x7f09008f;
        public static final int show_more = 0x7f09008e;
        public static final int start_exploring = 0x7f090090;
        public static final int start_tour = 0x7f090095;
        public static final int stop_list_header = 0x7f090096;
        public static final int stop_title_item = 0x7f090092;
        public static final int stops_on_map = 0x7f090099;
        public static final int streetview_copyright = 0x7f0900bb;
        public static final int streetview_not_supported = 0x7f0900b7;
        public static final int swipe = 0x7f0900a3;
        public static final int term_and_cond = 0x7f0900c0;
        public static final int tour_items = 0x7f09009a;
        public static final int tour_summary = 0x7f090093;
        public static final int tours = 0x7f09009b;
        public static final int tts_label = 0x7f09008c;
        public static final int version_name = 0x7f0900c4;
        public static final int whats_on_headline = 0x7f09009f;
        public static final int youtube_video_title = 0x7f09008d;
        public static final int zoom_level = 0x7f0900ab;
        public static final int zoom_level_title = 0x7f0900aa;

        static {
            common_google_play_services_enable_button = 0x7f09004c;
            common_google_play_services_enable_text = 0x7f09004b;
            common_google_play_services_enable_title = 0x7f09004a;
            common_google_play_services_install_button = 0x7f090049;
            common_google_play_services_install_text_phone = 0x7f090047;
            common_google_play_services_install_text_tablet = 0x7f090048;
            common_google_play_services_install_title = 0x7f090046;
            common_google_play_services_invalid_account_text = 0x7f090052;
            common_google_play_services_invalid_account_title = 0x7f090051;
            common_google_play_services_network_error_text = 0x7f090050;
            common_google_play_services_network_error_title = 0x7f09004f;
            common_google_play_services_unknown_issue = 0x7f090053;
            common_google_play_services_unsupported_text = 0x7f090055;
            common_google_play_services_unsupported_title = 0x7f090054;
            common_google_play_services_update_button = 0x7f090056;
            common_google_play_services_update_text = 0x7f09004e;
            common_google_play_services_update_title = 0x7f09004d;
            common_signin_button_text = 0x7f090057;
            common_signin_button_text_long = 0x7f090058;
            auth_client_using_bad_version_title = 0x7f090059;
            auth_client_needs_enabling_title = 0x7f09005a;
            auth_client_needs_installation_title = 0x7f09005b;
            auth_client_needs_update_title = 0x7f09005c;
            auth_client_play_services_err_notification_msg = 0x7f09005d;
            auth_client_requested_by_msg = 0x7f09005e;
        }
    }

    public static final class raw {

        public static final int grid_fragment = 0x7f060000;
        public static final int grid_fragment_alpha = 0x7f060001;
        public static final int light_vertex = 0x7f060002;
    }

    public static final class plurals {

        public static final int exhibit_steps = 0x7f0e0000;
        public static final int exhibition_duration = 0x7f0e0003;
        public static final int number_of_items_in_stop = 0x7f0e0002;
        public static final int number_of_stops = 0x7f0e0001;
        public static final int number_of_tours = 0x7f0e0004;
        public static final int steps = 0x7f0e0005;
    }

    public static final class menu {

        public static final int partner_tour_menu = 0x7f100000;
    }

    public static final class layout {

        public static final int account_item = 0x7f030000;
        public static final int asset_column_fragment_layout = 0x7f030001;
        public static final int asset_column_fragment_layout_landscape = 0x7f030002;
        public static final int asset_display = 0x7f030003;
        public static final int asset_fullscreen = 0x7f030004;
        public static final int asset_thumbnail = 0x7f030005;
        public static final int audio_item_separator = 0x7f030006;
        public static final int audio_overlay = 0x7f030007;
        public static final int cardboard_exhibit = 0x7f030008;
        public static final int cell_audio_item = 0x7f030009;
        public static final int cell_video_item = 0x7f03000a;
        public static final int column_gallery_item = 0x7f03000b;
        public static final int exhibit_credits = 0x7f03000c;
        public static final int exhibit_info = 0x7f03000d;
        public static final int exhibit_info_landscape = 0x7f03000e;
        public static final int exhibit_info_separator = 0x7f03000f;
        public static final int exhibit_list_item = 0x7f030010;
        public static final int exhibit_list_item_landscape = 0x7f030011;
        public static final int exhibit_list_separator = 0x7f030012;
        public static final int exhibit_tour = 0x7f030013;
        public static final int force_update = 0x7f030014;
        public static final int future_broken = 0x7f030015;
        public static final int future_broken_grey = 0x7f030016;
        public static final int future_image = 0x7f030017;
        public static final int future_progressbar = 0x7f030018;
        public static final int gf_expandable_row = 0x7f030019;
        public static final int gf_feedback_activity = 0x7f03001a;
        public static final int gf_label_value_row = 0x7f03001b;
        public static final int gf_preview_activity = 0x7f03001c;
        public static final int gf_screenshot_row = 0x7f03001d;
        public static final int gf_section_header_row = 0x7f03001e;
        public static final int gf_show_text_activity = 0x7f03001f;
        public static final int gf_userfeedback_account_spinner = 0x7f030020;
        public static final int immersive_audio_overlay = 0x7f030021;
        public static final int immersive_column_caption = 0x7f030022;
        public static final int immersive_fragment_layout = 0x7f030023;
        public static final int immersive_more_info_content = 0x7f030024;
        public static final int immersive_video_fragment_layout = 0x7f030025;
        public static final int in_painting_immersive_fragment_layout = 0x7f030026;
        public static final int link_item = 0x7f030027;
        public static final int link_item_separator = 0x7f030028;
        public static final int manipulation_mode_ui = 0x7f030029;
        public static final int metadata_content = 0x7f03002a;
        public static final int metadata_property_item = 0x7f03002b;
        public static final int metadata_separator = 0x7f03002c;
        public static final int metadata_with_audio_content = 0x7f03002d;
        public static final int navigation_drawer_item = 0x7f03002e;
        public static final int open_source = 0x7f03002f;
        public static final int overview_map_activity = 0x7f030030;
        public static final int overview_map_list_item = 0x7f030031;
        public static final int overview_map_loading_list_item = 0x7f030032;
        public static final int overview_map_pager_thumbnail = 0x7f030033;
        public static final int overview_map_tour_count_list_item = 0x7f030034;
        public static final int panorama_asset = 0x7f030035;
        public static final int panorama_render_test_activity = 0x7f030036;
        public static final int partner_cover_action_panel = 0x7f030037;
        public static final int partner_cover_action_panel_landscape = 0x7f030038;
        public static final int partner_cover_footer_panel = 0x7f030039;
        public static final int partner_cover_information_panel = 0x7f03003a;
        public static final int partner_cover_link = 0x7f03003b;
        public static final int partner_cover_panel = 0x7f03003c;
        public static final int partner_cover_panel_landscape = 0x7f03003d;
        public static final int partner_cover_spinner_and_progress_bar = 0x7f03003e;
        public static final int partner_tour_list = 0x7f03003f;
        public static final int partner_tour_list_footer = 0x7f030040;
        public static final int partner_tour_list_title_spinner = 0x7f030041;
        public static final int preference_screen = 0x7f030042;
        public static final int section_cover = 0x7f030043;
        public static final int section_cover_landscape = 0x7f030044;
        public static final int section_cover_metadata = 0x7f030045;
        public static final int streetview_copyright_layout = 0x7f030046;
        public static final int thumbnail_widget = 0x7f030047;
        public static final int tutorial = 0x7f030048;
    }

    public static final class integer {

        public static final int animation_duration = 0x7f0c0003;
        public static final int card_compact_animation = 0x7f0c0000;
        public static final int card_compact_max_lines = 0x7f0c0001;
        public static final int forced_screen_orientation = 0x7f0c0002;
        public static final int inpainting_immersive_blink_half_duration = 0x7f0c0004;
        public static final int inpainting_immersive_move_microscope_back_to_original_duration = 0x7f0c0005;
    }

    public static final class id {

        public static final int TOUR_STOP_TAG = 0x7f0f0000;
        public static final int account_name = 0x7f0f0006;
        public static final int app_is_offline = 0x7f0f009c;
        public static final int asset_caption_body = 0x7f0f007c;
        public static final int asset_gallery = 0x7f0f00a0;
        public static final int asset_thumbnail_image_future = 0x7f0f0014;
        public static final int asset_thumbnail_parent = 0x7f0f0013;
        public static final int asset_title = 0x7f0f002b;
        public static final int asset_widget = 0x7f0f0007;
        public static final int audio = 0x7f0f002c;
        public static final int audio_button = 0x7f0f0019;
        public static final int audio_button_container = 0x7f0f0017;
        public static final int audio_cell_list = 0x7f0f007b;
        public static final int audio_duration = 0x7f0f001c;
        public static final int audio_icon = 0x7f0f001f;
        public static final int audio_loading = 0x7f0f0018;
        public static final int audio_player = 0x7f0f003f;
        public static final int audio_section = 0x7f0f007a;
        public static final int audio_seek_bar = 0x7f0f0016;
        public static final int audio_text = 0x7f0f001b;
        public static final int audio_text_container = 0x7f0f001a;
        public static final int audio_title = 0x7f0f0020;
        public static final int body = 0x7f0f0079;
        public static final int cardboard_get_viewer_text = 0x7f0f0035;
        public static final int cardboard_layout = 0x7f0f0034;
        public static final int column_indicator = 0x7f0f0029;
        public static final int cover_image = 0x7f0f0039;
        public static final int credit_section = 0x7f0f0030;
        public static final int credit_text = 0x7f0f0031;
        public static final int date_and_author = 0x7f0f0074;
        public static final int default_item = 0x7f0f001e;
        public static final int description_body = 0x7f0f009f;
        public static final int description_section = 0x7f0f0075;
        public static final int description_text = 0x7f0f0076;
        public static final int display = 0x7f0f0009;
        public static final int exhibit_cover = 0x7f0f0032;
        public static final int exhibit_description = 0x7f0f0036;
        public static final int exhibit_loading_progress_bar = 0x7f0f009a;
        public static final int exhibit_progress = 0x7f0f003e;
        public static final int exhibit_share_btn = 0x7f0f002f;
        public static final int exhibit_start = 0x7f0f0038;
        public static final int exhibit_start_layout = 0x7f0f0037;
        public static final int exhibit_title = 0x7f0f0033;
        public static final int future_image = 0x7f0f000a;
        public static final int gf_account_spinner = 0x7f0f0053;
        public static final int gf_app_header = 0x7f0f0047;
        public static final int gf_app_icon = 0x7f0f0048;
        public static final int gf_app_name = 0x7f0f0049;
        public static final int gf_back = 0x7f0f0058;
        public static final int gf_empty_message = 0x7f0f0060;
        public static final int gf_empty_view = 0x7f0f005f;
        public static final int gf_expandable_row = 0x7f0f0045;
        public static final int gf_feedback = 0x7f0f004b;
        public static final int gf_feedback_header = 0x7f0f004a;
        public static final int gf_feedback_screenshot_view = 0x7f0f005b;
        public static final int gf_label = 0x7f0f0046;
        public static final int gf_label_value_row = 0x7f0f0056;
        public static final int gf_preview = 0x7f0f0054;
        public static final int gf_privacy = 0x7f0f004c;
        public static final int gf_privacy_option = 0x7f0f0051;
        public static final int gf_screenshot_option = 0x7f0f004f;
        public static final int gf_screenshot_row = 0x7f0f005a;
        public static final int gf_section_header_row = 0x7f0f005c;
        public static final int gf_send = 0x7f0f0055;
        public static final int gf_send_from_preview = 0x7f0f0059;
        public static final int gf_send_screenshot = 0x7f0f0050;
        public static final int gf_send_system_info = 0x7f0f004e;
        public static final int gf_system_logs_option = 0x7f0f004d;
        public static final int gf_text = 0x7f0f005e;
        public static final int gf_text_view = 0x7f0f005d;
        public static final int gf_user_account = 0x7f0f0052;
        public static final int gf_value = 0x7f0f0057;
        public static final int hybrid = 0x7f0f0001;
        public static final int icon = 0x7f0f007d;
        public static final int icon_empty_space = 0x7f0f00a2;
        public static final int image = 0x7f0f0010;
        public static final int immersive_attribution = 0x7f0f006b;
        public static final int immersive_caption = 0x7f0f0067;
        public static final int immersive_caption_panel = 0x7f0f0066;
        public static final int immersive_caption_widget = 0x7f0f006d;
        public static final int immersive_description_panel = 0x7f0f0061;
        public static final int immersive_drawer = 0x7f0f0064;
        public static final int immersive_more_info_panel = 0x7f0f0069;
        public static final int immersive_more_info_title = 0x7f0f006a;
        public static final int immersive_title = 0x7f0f0065;
        public static final int info = 0x7f0f003a;
        public static final int inpainting_summary = 0x7f0f0028;
        public static final int length_summary = 0x7f0f0021;
        public static final int link_icon = 0x7f0f0070;
        public static final int link_title = 0x7f0f0071;
        public static final int loading = 0x7f0f003b;
        public static final int loading_more_progress_bar = 0x7f0f009d;
        public static final int loading_progress_bar = 0x7f0f000f;
        public static final int manipulation_ui = 0x7f0f006f;
        public static final int menu_about = 0x7f0f00a3;
        public static final int menu_account = 0x7f0f00a4;
        public static final int menu_settings = 0x7f0f00a5;
        public static final int metadata_content = 0x7f0f006e;
        public static final int metadata_widget = 0x7f0f0008;
        public static final int microscope = 0x7f0f000b;
        public static final int more_details_body = 0x7f0f0078;
        public static final int more_details_section = 0x7f0f0077;
        public static final int more_information = 0x7f0f008a;
        public static final int my_exhibit_refresh = 0x7f0f0099;
        public static final int my_exhibit_spinner = 0x7f0f0098;
        public static final int none = 0x7f0f0002;
        public static final int normal = 0x7f0f0003;
        public static final int outdoor_map_activity = 0x7f0f007e;
        public static final int outdoor_map_view = 0x7f0f007f;
        public static final int overlay_tutorial = 0x7f0f0041;
        public static final int panel_separator = 0x7f0f0026;
        public static final int pano_asset = 0x7f0f0081;
        public static final int pano_container = 0x7f0f0082;
        public static final int panolayout = 0x7f0f0083;
        public static final int panorama_copyright_view = 0x7f0f0012;
        public static final int panorama_view = 0x7f0f0011;
        public static final int partner_address = 0x7f0f008c;
        public static final int partner_address_label = 0x7f0f008d;
        public static final int partner_call = 0x7f0f008e;
        public static final int partner_call_label = 0x7f0f008f;
        public static final int partner_cover = 0x7f0f0094;
        public static final int partner_directions_btn = 0x7f0f0086;
        public static final int partner_link_1 = 0x7f0f0090;
        public static final int partner_link_2 = 0x7f0f0091;
        public static final int partner_link_3 = 0x7f0f0092;
        public static final int partner_link_label = 0x7f0f0093;
        public static final int partner_logo = 0x7f0f0095;
        public static final int partner_more_btn = 0x7f0f0088;
        public static final int partner_more_btn_text = 0x7f0f0089;
        public static final int partner_name = 0x7f0f0096;
        public static final int partner_opening_times = 0x7f0f008b;
        public static final int partner_share_btn = 0x7f0f0087;
        public static final int partner_summary = 0x7f0f0097;
        public static final int progress_mar = 0x7f0f0044;
        public static final int render_button = 0x7f0f0085;
        public static final int render_image = 0x7f0f0084;
        public static final int satellite = 0x7f0f0004;
        public static final int section_separator = 0x7f0f0027;
        public static final int separator = 0x7f0f0015;
        public static final int show_less_btn = 0x7f0f006c;
        public static final int show_more_btn = 0x7f0f0068;
        public static final int simple_tour = 0x7f0f003c;
        public static final int simple_tour_pager = 0x7f0f003d;
        public static final int stop_title = 0x7f0f009e;
        public static final int sv_copyright = 0x7f0f000e;
        public static final int sv_indicator = 0x7f0f000c;
        public static final int swipe_navigation_text = 0x7f0f00a1;
        public static final int terrain = 0x7f0f0005;
        public static final int text = 0x7f0f0042;
        public static final int thumbnail_gallery = 0x7f0f0040;
        public static final int title = 0x7f0f002e;
        public static final int title_area = 0x7f0f002a;
        public static final int title_section = 0x7f0f0073;
        public static final int tour_render_view = 0x7f0f001d;
        public static final int tour_title_pager = 0x7f0f0080;
        public static final int tours = 0x7f0f009b;
        public static final int update_btn = 0x7f0f0043;
        public static final int video = 0x7f0f002d;
        public static final int video_icon = 0x7f0f0022;
        public static final int video_length = 0x7f0f0024;
        public static final int video_link = 0x7f0f0025;
        public static final int video_title = 0x7f0f0023;
        public static final int youtube_asset_fragment_container = 0x7f0f000d;
        public static final int youtube_fragment_container = 0x7f0f0063;
        public static final int youtube_fragment_row = 0x7f0f0062;
        public static final int zoom = 0x7f0f0072;
    }

    public static final class drawable {

        public static final int abc_list_pressed_holo_dark = 0x7f020000;
        public static final int abc_list_selector_disabled_holo_dark = 0x7f020001;
        public static final int abc_popup_background_mtrl_mult = 0x7f020002;
        public static final int action_bar_gradient = 0x7f020003;
        public static final int action_bar_shadow = 0x7f020004;
        public static final int audio_custom_progress = 0x7f020005;
        public static final int cardboard = 0x7f020006;
        public static final int cardboard_annotation = 0x7f020007;
        public static final int cardboard_annotation_h = 0x7f020008;
        public static final int cardboard_annotation_visited = 0x7f020009;
        public static final int cardboard_back_selected = 0x7f02000a;
        public static final int cardboard_back_unselected = 0x7f02000b;
        public static final int cardboard_gaze = 0x7f02000c;
        public static final int cardboard_home_selected = 0x7f02000d;
        public static final int cardboard_home_unselected = 0x7f02000e;
        public static final int cardboard_leave = 0x7f02000f;
        public static final int cardboard_tutorial_progress_1_of_3 = 0x7f020010;
        public static final int cardboard_tutorial_progress_2_of_3 = 0x7f020011;
        public static final int cardboard_tutorial_progress_3_of_3 = 0x7f020012;
        public static final int common_signin_btn_icon_dark;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f020014;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020015;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020016;
        public static final int common_signin_btn_icon_disabled_light = 0x7f020017;
        public static final int common_signin_btn_icon_focus_dark = 0x7f020018;
        public static final int common_signin_btn_icon_focus_light = 0x7f020019;
        public static final int common_signin_btn_icon_light;
        public static final int common_signin_btn_icon_normal_dark = 0x7f02001b;
        public static final int common_signin_btn_icon_normal_light = 0x7f02001c;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f02001d;
        public static final int common_signin_btn_icon_pressed_light = 0x7f02001e;
        public static final int common_signin_btn_text_dark;
        public static final int common_signin_btn_text_disabled_dark = 0x7f020020;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020021;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f020022;
        public static final int common_signin_btn_text_disabled_light = 0x7f020023;
        public static final int common_signin_btn_text_focus_dark = 0x7f020024;
        public static final int common_signin_btn_text_focus_light = 0x7f020025;
        public static final int common_signin_btn_text_light;
        public static final int common_signin_btn_text_normal_dark = 0x7f020027;
        public static final int common_signin_btn_text_normal_light = 0x7f020028;
        public static final int common_signin_btn_text_pressed_dark = 0x7f020029;
        public static final int common_signin_btn_text_pressed_light = 0x7f02002a;
        public static final int expander_ic_minimized = 0x7f02002b;
        public static final int gf_expand = 0x7f02002c;
        public static final int gf_icon = 0x7f02002d;
        public static final int home_as_up = 0x7f02002e;
        public static final int home_as_up_icon = 0x7f02002f;
        public static final int home_as_up_white = 0x7f020030;
        public static final int home_as_up_white_icon = 0x7f020031;
        public static final int ic_asset_placeholder = 0x7f020032;
        public static final int ic_audioscroll = 0x7f020033;
        public static final int ic_back_actionbar_black = 0x7f020034;
        public static final int ic_back_actionbar_white = 0x7f020035;
        public static final int ic_chevron_right_grey600_24dp = 0x7f020036;
        public static final int ic_chevron_right_white_24dp = 0x7f020037;
        public static final int ic_col_current = 0x7f020038;
        public static final int ic_col_diamond_current = 0x7f020039;
        public static final int ic_col_diamond_unselected = 0x7f02003a;
        public static final int ic_col_dots = 0x7f02003b;
        public static final int ic_col_unselected = 0x7f02003c;
        public static final int ic_directions_grey600_24dp = 0x7f02003d;
        public static final int ic_exit = 0x7f02003e;
        public static final int ic_expand_less_grey600_24dp = 0x7f02003f;
        public static final int ic_expand_more_grey600_24dp = 0x7f020040;
        public static final int ic_file_download_white_36dp = 0x7f020041;
        public static final int ic_headset_16dp = 0x7f020042;
        public static final int ic_headset_24dp = 0x7f020043;
        public static final int ic_headset_black_18dp = 0x7f020044;
        public static final int ic_headset_grey600_18dp = 0x7f020045;
        public static final int ic_immersive_index = 0x7f020046;
        public static final int ic_info_outline_24dp = 0x7f020047;
        public static final int ic_launcher = 0x7f020048;
        public static final int ic_list_actionbar = 0x7f020049;
        public static final int ic_list_actionbar_white = 0x7f02004a;
        public static final int ic_location_grey600_24dp = 0x7f02004b;
        public static final int ic_logo = 0x7f02004c;
        public static final int ic_menu_actionbar = 0x7f02004d;
        public static final int ic_more_vert_black_48dp = 0x7f02004e;
        public static final int ic_more_vert_white_24dp = 0x7f02004f;
        public static final int ic_open_in_new_10dp = 0x7f020050;
        public static final int ic_pause_arrow_black_36dp = 0x7f020051;
        public static final int ic_phone_grey600_24dp = 0x7f020052;
        public static final int ic_phone_in_talk_grey600_24dp = 0x7f020053;
        public static final int ic_play_arrow_black_36dp = 0x7f020054;
        public static final int ic_plusone_medium_off_client = 0x7f020055;
        public static final int ic_plusone_small_off_client = 0x7f020056;
        public static final int ic_plusone_standard_off_client = 0x7f020057;
        public static final int ic_plusone_tall_off_client = 0x7f020058;
        public static final int ic_schedule_grey600_24dp = 0x7f020059;
        public static final int ic_share_actionbar = 0x7f02005a;
        public static final int ic_share_actionbar_disabled = 0x7f02005b;
        public static final int ic_share_actionbar_white = 0x7f02005c;
        public static final int ic_share_grey600_24dp = 0x7f02005d;
        public static final int ic_sv_cover = 0x7f02005e;
        public static final int ic_swiping_hand_tutorial = 0x7f02005f;
        public static final int ic_tutorial_arrow = 0x7f020060;
        public static final int ic_video_asset_144dp = 0x7f020061;
        public static final int ic_video_caption = 0x7f020062;
        public static final int ic_video_youtube_black_18dp = 0x7f020063;
        public static final int ic_video_youtube_grey600_18dp = 0x7f020064;
        public static final int ic_volume_up_grey600_24dp = 0x7f020065;
        public static final int menu_icon_transparent = 0x7f020066;
        public static final int partner_cover = 0x7f020067;
        public static final int rounded_corner_transparent_black_85 = 0x7f020068;
        public static final int selectable_item_background = 0x7f020069;
        public static final int shadow_content_panel = 0x7f02006a;
        public static final int shadow_vertical_line = 0x7f02006b;

        static {
            common_signin_btn_icon_dark = 0x7f020013;
            common_signin_btn_icon_light = 0x7f02001a;
            common_signin_btn_text_dark = 0x7f02001f;
            common_signin_btn_text_light = 0x7f020026;
        }
    }

    public static final class dimen {

        public static final int action_bar_label_size = 0x7f080034;
        public static final int asset_card_padding = 0x7f080020;
        public static final int asset_height = 0x7f08001b;
        public static final int asset_list_item_height = 0x7f080021;
        public static final int audio_icon_size = 0x7f080025;
        public static final int button_height = 0x7f080024;
        public static final int ci_line_spacing = 0x7f080018;
        public static final int col_prog_dot_space = 0x7f08000c;
        public static final int col_prog_end_space = 0x7f08000d;
        public static final int cover_asset_height = 0x7f08001f;
        public static final int drawer_width = 0x7f08000a;
        public static final int elapsed_audio_size = 0x7f080033;
        public static final int exhibit_item_cover_image_height = 0x7f08000b;
        public static final int expanded_caption_panel_height = 0x7f080027;
        public static final int gf_list_item_height = 0x7f080004;
        public static final int gf_list_item_padding = 0x7f080001;
        public static final int gf_one_half_padding = 0x7f080003;
        public static final int gf_padding = 0x7f080000;
        public static final int gf_standard_text_padding = 0x7f080005;
        public static final int gf_twice_padding = 0x7f080002;
        public static final int headline_text_size = 0x7f080031;
        public static final int horizontal_separator_width = 0x7f08001d;
        public static final int index_panel_padding = 0x7f08002b;
        public static final int loading_dialog_width = 0x7f080035;
        public static final int map_bounds_padding = 0x7f080019;
        public static final int min_audio_item_height = 0x7f08001a;
        public static final int min_button_width = 0x7f080009;
        public static final int min_zoom_level_layout_width = 0x7f080028;
        public static final int nav_dots_height = 0x7f080026;
        public static final int overview_map_item_image_size = 0x7f080023;
        public static final int overview_map_item_total_size = 0x7f080022;
        public static final int partner_cover_image_height = 0x7f080039;
        public static final int partner_cover_image_height_landscape = 0x7f080006;
        public static final int partner_logo_image_height = 0x7f080007;
        public static final int partner_logo_image_width = 0x7f080008;
        public static final int ratio_16_9 = 0x7f080037;
        public static final int ratio_1_1 = 0x7f080038;
        public static final int ratio_4_3 = 0x7f080036;
        public static final int regular_text_size = 0x7f080032;
        public static final int streetview_height = 0x7f08001c;
        public static final int thumbnail_column_width = 0x7f08002e;
        public static final int thumbnail_height = 0x7f08002c;
        public static final int thumbnail_width = 0x7f08002d;
        public static final int tour_stop_title_thumbnail_size = 0x7f08002f;
        public static final int tutorial_central_area_width = 0x7f080017;
        public static final int unit_double = 0x7f080012;
        public static final int unit_half = 0x7f08000f;
        public static final int unit_quarter = 0x7f08000e;
        public static final int unit_regular = 0x7f080010;
        public static final int unit_regular_and_half = 0x7f080011;
        public static final int unit_triple = 0x7f080013;
        public static final int unit_x4 = 0x7f080014;
        public static final int unit_x6 = 0x7f080015;
        public static final int unit_x9 = 0x7f080016;
        public static final int vertical_separator_height = 0x7f08001e;
        public static final int whats_on_thumbnail_size = 0x7f080030;
        public static final int yt_min_caption_height = 0x7f08002a;
        public static final int yt_min_caption_width = 0x7f080029;
    }

    public static final class color {

        public static final int common_action_bar_splitter = 0x7f07000c;
        public static final int common_signin_btn_dark_text_default = 0x7f070003;
        public static final int common_signin_btn_dark_text_disabled = 0x7f070005;
        public static final int common_signin_btn_dark_text_focused = 0x7f070006;
        public static final int common_signin_btn_dark_text_pressed = 0x7f070004;
        public static final int common_signin_btn_default_background = 0x7f07000b;
        public static final int common_signin_btn_light_text_default = 0x7f070007;
        public static final int common_signin_btn_light_text_disabled = 0x7f070009;
        public static final int common_signin_btn_light_text_focused = 0x7f07000a;
        public static final int common_signin_btn_light_text_pressed = 0x7f070008;
        public static final int common_signin_btn_text_dark;
        public static final int common_signin_btn_text_light;
        public static final int copyright_background = 0x7f070022;
        public static final int gf_foreground_content = 0x7f070002;
        public static final int gf_header_background = 0x7f070000;
        public static final int gf_shadow = 0x7f070001;
        public static final int immersive_background_grey = 0x7f070020;
        public static final int quantum_blue_500 = 0x7f07000e;
        public static final int quantum_deep_purple_100 = 0x7f070018;
        public static final int quantum_deep_purple_300 = 0x7f070019;
        public static final int quantum_deep_purple_500 = 0x7f07001a;
        public static final int quantum_grey_100 = 0x7f07000f;
        public static final int quantum_grey_200 = 0x7f070010;
        public static final int quantum_grey_300 = 0x7f070011;
        public static final int quantum_grey_400 = 0x7f070012;
        public static final int quantum_grey_500 = 0x7f070013;
        public static final int quantum_grey_600 = 0x7f070014;
        public static final int quantum_grey_700 = 0x7f070015;
        public static final int quantum_grey_800 = 0x7f070016;
        public static final int quantum_grey_900 = 0x7f070017;
        public static final int quantum_light_blue = 0x7f07000d;
        public static final int transparent = 0x7f07001c;
        public static final int transparent_black_85 = 0x7f07001f;
        public static final int transparent_white_85 = 0x7f07001d;
        public static final int transparent_white_95 = 0x7f07001e;
        public static final int tutorial_overlay_background = 0x7f070021;
        public static final int white = 0x7f07001b;

        static {
            common_signin_btn_text_light = 0x7f070024;
            common_signin_btn_text_dark = 0x7f070023;
        }
    }

    public static final class bool {

        public static final int ga_autoActivityTracking = 0x7f0b0000;
        public static final int ga_reportUncaughtExceptions = 0x7f0b0001;
    }

    public static final class attr {

        public static final int backgroundActivatedItem = 0x7f01000e;
        public static final int broken = 0x7f010016;
        public static final int cameraBearing = 0x7f010001;
        public static final int cameraTargetLat = 0x7f010002;
        public static final int cameraTargetLng = 0x7f010003;
        public static final int cameraTilt = 0x7f010004;
        public static final int cameraZoom = 0x7f010005;
        public static final int columnPastDiamondImage = 0x7f01001d;
        public static final int columnPastDotImage = 0x7f01001e;
        public static final int crop = 0x7f010018;
        public static final int currentColumnDiamondImage = 0x7f01001f;
        public static final int currentColumnDotImage = 0x7f010020;
        public static final int dotImage = 0x7f01001c;
        public static final int image = 0x7f010015;
        public static final int internalPadding = 0x7f010022;
        public static final int linkIcon = 0x7f01001a;
        public static final int linkTitle = 0x7f010019;
        public static final int loadingView = 0x7f010017;
        public static final int mapType = 0x7f010000;
        public static final int pathColor = 0x7f010012;
        public static final int ratio = 0x7f010024;
        public static final int roomColor = 0x7f01000f;
        public static final int selectedRoomColor = 0x7f010010;
        public static final int stopMarker = 0x7f010014;
        public static final int text = 0x7f010023;
        public static final int textCounterAppearance = 0x7f010021;
        public static final int thumbnailShadow = 0x7f01001b;
        public static final int uiCompass = 0x7f010006;
        public static final int uiRotateGestures = 0x7f010007;
        public static final int uiScrollGestures = 0x7f010008;
        public static final int uiTiltGestures = 0x7f010009;
        public static final int uiZoomControls = 0x7f01000a;
        public static final int uiZoomGestures = 0x7f01000b;
        public static final int useViewLifecycle = 0x7f01000c;
        public static final int userLocation = 0x7f010013;
        public static final int wallColor = 0x7f010011;
        public static final int zOrderOnTop = 0x7f01000d;
    }

    public static final class array {

        public static final int my_exhibits_spinner = 0x7f0d0000;
    }

    public static final class anim {

        public static final int id = 0x7f040000;
        public static final int slide_in_right = 0x7f040001;
        public static final int slide_out_right = 0x7f040002;
        public static final int zoom_in = 0x7f040003;
        public static final int zoom_out = 0x7f040004;
    }
}
