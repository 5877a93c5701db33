package org.example.chease;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_bg = 2131034138;
        public static int border = 2131034147;
        public static int bubble_in = 2131034154;
        public static int bubble_out = 2131034155;
        public static int nav_item_tint = 2131035052;
        public static int success = 2131035069;
        public static int surface_card = 2131035070;
        public static int surface_page = 2131035071;
        public static int text_muted = 2131035078;
        public static int text_primary = 2131035079;
        public static int text_secondary = 2131035080;
        public static int toggle_text_color = 2131035081;

        private color() {
        }
    }

    public static final class drawable {
        public static int avatar_bg = 2131165304;
        public static int bubble_in_bg = 2131165315;
        public static int bubble_out_bg = 2131165316;
        public static int file_chip_bg = 2131165322;
        public static int ic_add = 2131165323;
        public static int ic_attach = 2131165325;
        public static int ic_back = 2131165326;
        public static int ic_chat = 2131165333;
        public static int ic_close = 2131165336;
        public static int ic_contacts = 2131165337;
        public static int ic_file = 2131165340;
        public static int ic_globe = 2131165341;
        public static int ic_image = 2131165342;
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;
        public static int ic_lock = 2131165346;
        public static int ic_more = 2131165350;
        public static int ic_patients = 2131165356;
        public static int ic_refresh = 2131165357;
        public static int ic_send = 2131165359;
        public static int ic_settings = 2131165360;
        public static int toggle_pill_bg = 2131165494;
        public static int toggle_segment_end = 2131165495;
        public static int toggle_segment_start = 2131165496;
        public static int view_pill_bg = 2131165499;
        public static int view_pill_selected = 2131165500;
        public static int website_button_bg = 2131165501;

        private drawable() {
        }
    }

    public static final class id {
        public static int attachment_preview = 2131230805;
        public static int body_frame = 2131230821;
        public static int bottom_nav = 2131230823;
        public static int button_add_contact = 2131230829;
        public static int button_add_note = 2131230830;
        public static int button_attach = 2131230831;
        public static int button_back = 2131230832;
        public static int button_box_add = 2131230833;
        public static int button_copy_key = 2131230834;
        public static int button_finish = 2131230835;
        public static int button_first_time = 2131230836;
        public static int button_login = 2131230837;
        public static int button_logout = 2131230838;
        public static int button_my_details = 2131230839;
        public static int button_new_patient = 2131230840;
        public static int button_open_authenticator = 2131230841;
        public static int button_refresh = 2131230842;
        public static int button_remove_attachment = 2131230843;
        public static int button_save = 2131230844;
        public static int button_send = 2131230845;
        public static int button_viewer_back = 2131230846;
        public static int button_viewer_save = 2131230847;
        public static int button_visit_website = 2131230848;
        public static int card_address = 2131230852;
        public static int card_avatar = 2131230853;
        public static int card_company = 2131230854;
        public static int card_id = 2131230855;
        public static int card_job = 2131230856;
        public static int card_name = 2131230857;
        public static int card_phone = 2131230858;
        public static int column_chat = 2131230878;
        public static int divider_columns = 2131230916;
        public static int edit_note = 2131230931;
        public static int empty_patients = 2131230936;
        public static int field_address = 2131230947;
        public static int field_age = 2131230948;
        public static int field_company = 2131230949;
        public static int field_job = 2131230950;
        public static int field_new_note = 2131230951;
        public static int field_phone = 2131230952;
        public static int file_chip = 2131230953;
        public static int fragment_container = 2131230967;
        public static int group_login = 2131230977;
        public static int group_setup = 2131230978;
        public static int icon_file_type = 2131230992;
        public static int icon_patient_file = 2131230994;
        public static int image_entry_thumb = 2131230999;
        public static int image_pdf_page = 2131231000;
        public static int image_thumbnail = 2131231001;
        public static int input_code = 2131231007;
        public static int input_device_id = 2131231008;
        public static int input_name = 2131231009;
        public static int input_password = 2131231010;
        public static int input_setup_code = 2131231011;
        public static int input_username = 2131231012;
        public static int layout_box_items = 2131231022;
        public static int layout_box_thumbs = 2131231023;
        public static int layout_files_history = 2131231024;
        public static int layout_history = 2131231025;
        public static int layout_patient_tabs = 2131231026;
        public static int layout_work_items = 2131231027;
        public static int nav_chats = 2131231100;
        public static int nav_contacts = 2131231101;
        public static int nav_patients = 2131231102;
        public static int nav_settings = 2131231103;
        public static int pill_both = 2131231161;
        public static int pill_boxes = 2131231162;
        public static int pill_chat = 2131231163;
        public static int pill_english = 2131231164;
        public static int pill_hebrew = 2131231165;
        public static int pill_views = 2131231166;
        public static int recycler_contacts = 2131231178;
        public static int recycler_conversations = 2131231179;
        public static int recycler_messages = 2131231180;
        public static int recycler_patients = 2131231181;
        public static int row_my_id = 2131231191;
        public static int row_patient_file = 2131231192;
        public static int scroll_work = 2131231202;
        public static int text_account_info = 2131231279;
        public static int text_attachment_name = 2131231280;
        public static int text_avatar = 2131231281;
        public static int text_box_count = 2131231282;
        public static int text_box_empty = 2131231283;
        public static int text_box_hint = 2131231284;
        public static int text_box_page_patient = 2131231285;
        public static int text_box_page_title = 2131231286;
        public static int text_box_title = 2131231287;
        public static int text_checkmark = 2131231288;
        public static int text_contact_details = 2131231289;
        public static int text_contact_name = 2131231290;
        public static int text_entry_meta = 2131231291;
        public static int text_entry_name = 2131231292;
        public static int text_error = 2131231293;
        public static int text_file_name = 2131231294;
        public static int text_my_id = 2131231298;
        public static int text_name = 2131231299;
        public static int text_no_files = 2131231300;
        public static int text_note_body = 2131231301;
        public static int text_note_timestamp = 2131231302;
        public static int text_patient_file_date = 2131231303;
        public static int text_patient_file_name = 2131231304;
        public static int text_patient_name = 2131231305;
        public static int text_patient_row_added_by = 2131231306;
        public static int text_patient_row_details = 2131231307;
        public static int text_patient_row_name = 2131231308;
        public static int text_patients_empty = 2131231309;
        public static int text_preview = 2131231310;
        public static int text_section_title = 2131231311;
        public static int text_setup_error = 2131231312;
        public static int text_setup_key = 2131231313;
        public static int text_subscription = 2131231314;
        public static int text_timestamp = 2131231315;
        public static int text_viewer_page_indicator = 2131231316;
        public static int text_viewer_title = 2131231317;
        public static int view_section_box = 2131231352;
        public static int viewer_image = 2131231360;
        public static int viewer_pdf_pages = 2131231361;
        public static int viewer_progress = 2131231362;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_chat_thread = 2131427356;
        public static int activity_file_viewer = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_patient_box = 2131427360;
        public static int activity_patient_profile = 2131427361;
        public static int activity_patient_tab = 2131427362;
        public static int dialog_add_contact = 2131427379;
        public static int dialog_contact_card = 2131427380;
        public static int fragment_chats = 2131427381;
        public static int fragment_contacts = 2131427382;
        public static int fragment_patients = 2131427383;
        public static int fragment_settings = 2131427384;
        public static int item_box_entry = 2131427387;
        public static int item_contact = 2131427388;
        public static int item_conversation = 2131427389;
        public static int item_history_note = 2131427390;
        public static int item_message_received = 2131427391;
        public static int item_message_received_narrow = 2131427392;
        public static int item_message_sent = 2131427393;
        public static int item_message_sent_narrow = 2131427394;
        public static int item_patient = 2131427395;
        public static int item_patient_file = 2131427396;
        public static int item_pdf_page = 2131427397;
        public static int item_work_box = 2131427398;
        public static int item_work_section_placeholder = 2131427399;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int received = 2131755008;
        public static int sent = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int acc_change_email = 2131820571;
        public static int acc_change_password = 2131820572;
        public static int acc_confirm = 2131820573;
        public static int acc_current_password = 2131820574;
        public static int acc_email_done = 2131820575;
        public static int acc_email_line = 2131820576;
        public static int acc_email_none = 2131820577;
        public static int acc_email_sent = 2131820578;
        public static int acc_err_bad_email = 2131820579;
        public static int acc_err_differ = 2131820580;
        public static int acc_err_short = 2131820581;
        public static int acc_err_wrong_password = 2131820582;
        public static int acc_new_email = 2131820583;
        public static int acc_new_password = 2131820584;
        public static int acc_password_done = 2131820585;
        public static int acc_repeat_password = 2131820586;
        public static int acc_send_code = 2131820587;
        public static int add_contact_by_id = 2131820588;
        public static int add_note = 2131820589;
        public static int add_note_hint = 2131820590;
        public static int address = 2131820591;
        public static int age = 2131820592;
        public static int app_name = 2131820594;
        public static int attach_file = 2131820596;
        public static int auth2_code_already_sent = 2131820597;
        public static int auth2_code_email_label = 2131820598;
        public static int auth2_code_from_app = 2131820599;
        public static int auth2_code_sent = 2131820600;
        public static int auth2_enter_user_pass = 2131820601;
        public static int auth2_enter_username = 2131820602;
        public static int auth2_err_mail = 2131820603;
        public static int auth2_err_reset_code = 2131820604;
        public static int auth2_err_short_password = 2131820605;
        public static int auth2_forgot = 2131820606;
        public static int auth2_forgot_sent = 2131820607;
        public static int auth2_forgot_title = 2131820608;
        public static int auth2_new_password = 2131820609;
        public static int auth2_reset_button = 2131820610;
        public static int auth2_reset_done = 2131820611;
        public static int auth_add_by_username = 2131820612;
        public static int auth_back = 2131820613;
        public static int auth_banner_no_clinic = 2131820614;
        public static int auth_banner_subscription_expired = 2131820615;
        public static int auth_code = 2131820616;
        public static int auth_copied = 2131820617;
        public static int auth_copy = 2131820618;
        public static int auth_enter_all = 2131820619;
        public static int auth_err_add_yourself = 2131820620;
        public static int auth_err_already_connected = 2131820621;
        public static int auth_err_already_requested = 2131820622;
        public static int auth_err_already_setup = 2131820623;
        public static int auth_err_locked = 2131820624;
        public static int auth_err_no_such_user = 2131820625;
        public static int auth_err_server = 2131820626;
        public static int auth_err_setup_required = 2131820627;
        public static int auth_err_wrong_code = 2131820628;
        public static int auth_err_wrong_login = 2131820629;
        public static int auth_err_wrong_password = 2131820630;
        public static int auth_fill_credentials_first = 2131820631;
        public static int auth_finish = 2131820632;
        public static int auth_first_time = 2131820633;
        public static int auth_login_button = 2131820634;
        public static int auth_logout = 2131820635;
        public static int auth_logout_confirm = 2131820636;
        public static int auth_no_authenticator = 2131820637;
        public static int auth_open_authenticator = 2131820638;
        public static int auth_password = 2131820639;
        public static int auth_req_accept = 2131820640;
        public static int auth_req_accepted = 2131820641;
        public static int auth_req_cancel = 2131820642;
        public static int auth_req_cancel_q = 2131820643;
        public static int auth_req_cancelled = 2131820644;
        public static int auth_req_connected = 2131820645;
        public static int auth_req_decline = 2131820646;
        public static int auth_req_declined = 2131820647;
        public static int auth_req_later = 2131820648;
        public static int auth_req_sent = 2131820649;
        public static int auth_req_sent_title = 2131820650;
        public static int auth_req_title = 2131820651;
        public static int auth_req_wants = 2131820652;
        public static int auth_session_ended = 2131820653;
        public static int auth_settings_account = 2131820654;
        public static int auth_settings_clinic = 2131820655;
        public static int auth_settings_subscription = 2131820656;
        public static int auth_setup_key = 2131820657;
        public static int auth_setup_steps = 2131820658;
        public static int auth_setup_title = 2131820659;
        public static int auth_sub_active_until = 2131820660;
        public static int auth_sub_inactive = 2131820661;
        public static int auth_subtitle = 2131820662;
        public static int auth_title = 2131820663;
        public static int auth_username = 2131820664;
        public static int box_add = 2131820676;
        public static int box_add_remark = 2131820677;
        public static int box_by = 2131820678;
        public static int box_cannot_open = 2131820679;
        public static int box_count = 2131820680;
        public static int box_digital = 2131820681;
        public static int box_dynamic = 2131820682;
        public static int box_erase = 2131820683;
        public static int box_erase_confirm = 2131820684;
        public static int box_hint_digital = 2131820685;
        public static int box_hint_dynamic = 2131820686;
        public static int box_hint_invoice = 2131820687;
        public static int box_hint_order = 2131820688;
        public static int box_hint_photo = 2131820689;
        public static int box_hint_remarks = 2131820690;
        public static int box_invoice = 2131820691;
        public static int box_order = 2131820692;
        public static int box_photo = 2131820693;
        public static int box_remark_prompt = 2131820694;
        public static int box_remarks = 2131820695;
        public static int cancel = 2131820703;
        public static int company = 2131820708;
        public static int contact_amir = 2131820709;
        public static int contact_card = 2131820710;
        public static int contact_doctor = 2131820711;
        public static int contact_yossi = 2131820712;
        public static int copy = 2131820713;
        public static int delete_contact = 2131820714;
        public static int details = 2131820715;
        public static int dialog_contact_id_hint = 2131820716;
        public static int dialog_contact_name_hint = 2131820717;
        public static int encrypted_label = 2131820718;
        public static int erase_confirm = 2131820719;
        public static int erase_file = 2131820720;
        public static int erase_message = 2131820721;
        public static int erase_message_confirm = 2131820722;
        public static int erased_msg_other = 2131820723;
        public static int erased_msg_you = 2131820724;
        public static int erased_other = 2131820725;
        public static int erased_you = 2131820726;
        public static int file_lab_results = 2131820732;
        public static int file_xray = 2131820733;
        public static int files_history = 2131820734;
        public static int history = 2131820736;
        public static int id_copied = 2131820738;
        public static int job = 2131820740;
        public static int language_english = 2131820741;
        public static int language_hebrew = 2131820742;
        public static int language_klingon = 2131820743;
        public static int mobile_number = 2131820790;
        public static int nav_chats = 2131820863;
        public static int nav_contacts = 2131820864;
        public static int nav_patients = 2131820865;
        public static int nav_settings = 2131820868;
        public static int new_contact = 2131820869;
        public static int no_messages_yet = 2131820870;
        public static int no_patients_yet = 2131820871;
        public static int notif_channel = 2131820872;
        public static int notif_listening = 2131820873;
        public static int notif_listening_channel = 2131820874;
        public static int notif_msg = 2131820875;
        public static int notif_msg_from = 2131820876;
        public static int notif_msgs = 2131820877;
        public static int notif_setting = 2131820878;
        public static int notif_test = 2131820879;
        public static int pat_added_by = 2131820881;
        public static int pat_age_hint = 2131820882;
        public static int pat_all = 2131820883;
        public static int pat_archive = 2131820884;
        public static int pat_archive_confirm = 2131820885;
        public static int pat_chatting_with = 2131820886;
        public static int pat_choose_colleague = 2131820887;
        public static int pat_edit = 2131820888;
        public static int pat_empty = 2131820889;
        public static int pat_erase = 2131820890;
        public static int pat_erase_confirm = 2131820891;
        public static int pat_erase_shared = 2131820892;
        public static int pat_erase_yes = 2131820893;
        public static int pat_err_name = 2131820894;
        public static int pat_leave = 2131820895;
        public static int pat_leave_confirm = 2131820896;
        public static int pat_name_hint = 2131820897;
        public static int pat_new = 2131820898;
        public static int pat_no_colleagues = 2131820899;
        public static int pat_phone_hint = 2131820900;
        public static int pat_save = 2131820901;
        public static int pat_share = 2131820902;
        public static int pat_share_done = 2131820903;
        public static int pat_share_pick = 2131820904;
        public static int pat_shared_by = 2131820905;
        public static int pat_shared_with = 2131820906;
        public static int pat_stop_done = 2131820907;
        public static int pat_stop_pick = 2131820908;
        public static int pat_stop_share = 2131820909;
        public static int personal_info = 2131820914;
        public static int preview_lab_results = 2131820915;
        public static int preview_mri = 2131820916;
        public static int prof_address = 2131820917;
        public static int prof_company = 2131820918;
        public static int prof_hint = 2131820919;
        public static int prof_job = 2131820920;
        public static int prof_open = 2131820921;
        public static int prof_phone = 2131820922;
        public static int prof_saved = 2131820923;
        public static int prof_title = 2131820924;
        public static int refresh = 2131820925;
        public static int save = 2131820926;
        public static int send = 2131820931;
        public static int settings_about = 2131820932;
        public static int settings_account = 2131820933;
        public static int settings_key_fingerprint = 2131820934;
        public static int settings_language = 2131820935;
        public static int settings_my_id = 2131820936;
        public static int settings_security = 2131820937;
        public static int upd_download = 2131820941;
        public static int upd_later = 2131820942;
        public static int upd_text = 2131820943;
        public static int upd_title = 2131820944;
        public static int view_both = 2131820945;
        public static int view_boxes = 2131820946;
        public static int view_chat = 2131820947;
        public static int visit_website = 2131820948;
        public static int write_note_hint = 2131820949;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Chease = 2131886168;
        public static int SettingsRow = 2131886451;
        public static int Theme_MediShare = 2131886930;
        public static int ViewPillItem = 2131887092;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
