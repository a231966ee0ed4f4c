package com.belribex.cti2;

public final class R {
    public static final class anim {
        public static final int blinking=0x7f040000;
        public static final int blinking2=0x7f040001;
        public static final int bounce=0x7f040002;
        public static final int incoming=0x7f040003;
        public static final int slide_in_bottom_to_top=0x7f040004;
        public static final int slide_in_left_to_right=0x7f040005;
        public static final int slide_in_right_to_left=0x7f040006;
        public static final int slide_in_top_to_bottom=0x7f040007;
        public static final int slide_out_bottom_to_top=0x7f040008;
        public static final int slide_out_left_to_right=0x7f040009;
        public static final int slide_out_right_to_left=0x7f04000a;
        public static final int slide_out_top_to_bottom=0x7f04000b;
    }
    public static final class array {
        public static final int tunnel_mode_entry_values=0x7f0b0000;
    }
    public static final class attr {
        /** <p>Must be a integer value, such as "<code>0</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int direction=0x7f010000;
        /** <p>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int handle=0x7f010001;
        /** <p>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int content=0x7f010002;
        /** <p>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int picture=0x7f010003;
        /** <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int wordCalcSize=0x7f010004;
        /** <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int play_dtmf=0x7f010005;
        /** <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>vertical</code></td><td>0</td><td></td></tr>
<tr><td><code>horizontal</code></td><td>1</td><td></td></tr>
</table>
         */
        public static final int orientation=0x7f010006;
    }
    public static final class bool {
        public static final int allow_cancel_remote_provisioning_login_activity=0x7f0a0011;
        public static final int allow_chat_multiline=0x7f0a0026;
        public static final int allow_edit_in_dialer=0x7f0a002a;
        public static final int allow_ringing_while_early_media=0x7f0a0028;
        public static final int allow_transfers=0x7f0a0029;
        public static final int auto_answer_calls=0x7f0a0030;
        public static final int automatically_start_intercepted_outgoing_gsm_call=0x7f0a0032;
        public static final int call_last_log_if_adress_is_empty=0x7f0a0027;
        public static final int disable_all_patented_codecs_for_markets=0x7f0a0037;
        public static final int disable_all_security_features_for_markets=0x7f0a0036;
        public static final int disable_animations=0x7f0a0019;
        public static final int disable_chat=0x7f0a002c;
        public static final int disable_chat__message_notification=0x7f0a002d;
        public static final int disable_chat_send_file=0x7f0a002e;
        public static final int disable_every_log=0x7f0a0035;
        public static final int disable_options_in_call=0x7f0a0024;
        public static final int display_about_in_settings=0x7f0a0006;
        public static final int display_account_wizard_at_first_start=0x7f0a0013;
        public static final int display_call_stats=0x7f0a0022;
        public static final int display_messages_time_and_status=0x7f0a001f;
        public static final int display_time_aside=0x7f0a0020;
        public static final int emoticons_in_messages=0x7f0a001c;
        public static final int enable_call_notification=0x7f0a0038;
        public static final int enable_linphone_friends=0x7f0a0021;
        public static final int enable_log_collect=0x7f0a0034;
        public static final int enable_push_id=0x7f0a0001;
        public static final int exit_button_on_dialer=0x7f0a0007;
        public static final int forbid_empty_new_contact_in_editor=0x7f0a0018;
        public static final int forbid_self_call=0x7f0a002b;
        public static final int hash_images_as_name_before_upload=0x7f0a0033;
        public static final int hide_accounts=0x7f0a0012;
        public static final int hide_camera_settings=0x7f0a0008;
        public static final int hide_generic_accounts_wizard=0x7f0a000f;
        public static final int hide_linphone_accounts_wizard=0x7f0a000e;
        public static final int hide_phone_numbers_in_editor=0x7f0a0016;
        public static final int hide_remote_provisioning_in_wizard=0x7f0a0010;
        public static final int hide_sip_addresses_in_editor=0x7f0a0017;
        public static final int hide_wizard=0x7f0a000a;
        public static final int intercept_outgoing_gsm_calls=0x7f0a0031;
        public static final int lock_statusbar=0x7f0a001b;
        public static final int never_display_sip_addresses=0x7f0a001e;
        public static final int only_display_username_if_unknown=0x7f0a001d;
        public static final int override_domain_using_default_one=0x7f0a0002;
        public static final int pre_fill_email_in_wizard=0x7f0a0025;
        public static final int replace_chat_by_about=0x7f0a0005;
        public static final int replace_settings_by_about=0x7f0a0004;
        public static final int replace_wizard_with_old_interface=0x7f0a0009;
        public static final int setup_account_validation_mandatory=0x7f0a000d;
        public static final int setup_cancel_move_to_back=0x7f0a000b;
        public static final int setup_use_linphone_as_first_fragment=0x7f0a000c;
        public static final int show_current_calls_above_video=0x7f0a0023;
        public static final int show_statusbar_only_on_dialer=0x7f0a001a;
        public static final int show_tutorials_instead_of_app=0x7f0a0000;
        public static final int use_android_native_contact_edit_interface=0x7f0a0015;
        public static final int use_linphone_chat_storage=0x7f0a002f;
        public static final int use_linphone_server_ports=0x7f0a0014;
        public static final int use_simple_history=0x7f0a0003;
        public static final int isTablet=0x7f0a0039;
    }
    public static final class color {
        public static final int active=0x7f070028;
        public static final int arc_progress_blue=0x7f07003d;
        public static final int authentication_login_button_text_color=0x7f070025;
        public static final int background=0x7f07002b;
        public static final int button_text=0x7f07003f;
        public static final int chat_border_line=0x7f07003c;
        public static final int chat_search_panel=0x7f07003b;
        public static final int chat_selected_item=0x7f07003a;
        public static final int common_button_text_color=0x7f070026;
        public static final int common_picker_button_text_color=0x7f070027;
        public static final int contact_divider=0x7f070037;
        public static final int contact_separator_background=0x7f070035;
        public static final int contact_separator_text=0x7f070036;
        public static final int dialer_alt_background=0x7f07002e;
        public static final int dialer_but_checked=0x7f07001a;
        public static final int dialer_button_background=0x7f07001c;
        public static final int dialer_hangup_background=0x7f07001b;
        public static final int dialer_menu_background=0x7f070019;
        public static final int dialer_menu_button=0x7f070018;
        public static final int dialler_line=0x7f07003e;
        public static final int dialler_transparent=0x7f070022;
        public static final int edittextcolor=0x7f070041;
        public static final int flat_button=0x7f070038;
        public static final int flat_menu=0x7f070039;
        public static final int half_white=0x7f070040;
        public static final int incall_menu_button=0x7f070014;
        public static final int incall_menu_button_active=0x7f070015;
        public static final int incall_menu_button_active_light=0x7f070016;
        public static final int incall_menu_separator=0x7f070017;
        public static final int landscape_background=0x7f070023;
        public static final int light_gray=0x7f070029;
        public static final int main_app_color=0x7f070000;
        public static final int main_menu_sel=0x7f070001;
        public static final int missed_calls_background=0x7f070020;
        public static final int numpad_background_bottom=0x7f070011;
        public static final int numpad_background_dialer=0x7f070012;
        public static final int numpad_background_top=0x7f070013;
        public static final int preferece_item_background=0x7f07001f;
        public static final int presence_away=0x7f070009;
        public static final int presence_dnd=0x7f07000a;
        public static final int presence_online=0x7f070008;
        public static final int red=0x7f07002c;
        public static final int text_button=0x7f07000d;
        public static final int text_button_disabled=0x7f07000e;
        public static final int text_button_over=0x7f070010;
        public static final int text_button_selected=0x7f07000f;
        public static final int text_calltype_dialog=0x7f070033;
        public static final int text_cancel=0x7f070034;
        public static final int text_contrast=0x7f070024;
        public static final int text_dark_gray=0x7f070031;
        public static final int text_default=0x7f070004;
        public static final int text_disabled=0x7f070005;
        public static final int text_gray=0x7f07002f;
        public static final int text_gray_flat=0x7f070030;
        public static final int text_header=0x7f070006;
        public static final int text_light_gray=0x7f070032;
        public static final int text_main=0x7f07002d;
        public static final int text_menu=0x7f070007;
        public static final int text_over=0x7f070003;
        public static final int text_selected=0x7f070002;
        public static final int text_switch=0x7f07000c;
        public static final int text_switch_selected=0x7f07000b;
        public static final int top_bar_background=0x7f07001d;
        public static final int top_search_background=0x7f07001e;
        public static final int translucent=0x7f07002a;
        public static final int transparent=0x7f070021;
    }
    public static final class drawable {
        public static final int active=0x7f02008c;
        public static final int authentication_login_button_bg=0x7f020000;
        public static final int authorization_background=0x7f020001;
        public static final int authorization_edit_text_background=0x7f020002;
        public static final int avatar=0x7f020003;
        public static final int avatar_border=0x7f020004;
        public static final int avatar_border_call=0x7f020005;
        public static final int avatar_border_call_flat=0x7f020006;
        public static final int avatar_loading=0x7f020007;
        public static final int background=0x7f020008;
        public static final int bgr_status_list=0x7f020009;
        public static final int busy_inuse01x=0x7f02000a;
        public static final int busy_inuse02x=0x7f02000b;
        public static final int button=0x7f02000c;
        public static final int call_answer_over=0x7f02000d;
        public static final int call_refused_icon_over=0x7f02000e;
        public static final int call_state_delete_default=0x7f02000f;
        public static final int call_state_delete_over=0x7f020010;
        public static final int call_state_outgoing_default=0x7f020011;
        public static final int call_state_pause_default=0x7f020012;
        public static final int call_state_pause_over=0x7f020013;
        public static final int call_state_play_default=0x7f020014;
        public static final int call_state_play_over=0x7f020015;
        public static final int call_state_ringing_default=0x7f020016;
        public static final int call_status_outgoing=0x7f020017;
        public static final int chat_colleague_more_icon=0x7f020018;
        public static final int chat_fast_address_background=0x7f020019;
        public static final int chat_icon_over=0x7f02001a;
        public static final int chat_input_background=0x7f02001b;
        public static final int chat_input_postit_background=0x7f02001c;
        public static final int chat_message_delivered=0x7f02001d;
        public static final int chat_message_incoming=0x7f02001e;
        public static final int chat_message_incoming_background=0x7f02001f;
        public static final int chat_message_incoming_postit_background=0x7f020020;
        public static final int chat_message_outgoing=0x7f020021;
        public static final int chat_message_outgoing_background=0x7f020022;
        public static final int chat_message_outgoing_postit_background=0x7f020023;
        public static final int chat_message_type_switcher_background=0x7f020024;
        public static final int check=0x7f020025;
        public static final int checkbox_off=0x7f020026;
        public static final int checkbox_on=0x7f020027;
        public static final int checkbox_selector=0x7f020028;
        public static final int circle_but=0x7f020029;
        public static final int circle_but_checked=0x7f02002a;
        public static final int circle_but_gray=0x7f02002b;
        public static final int circle_but_green=0x7f02002c;
        public static final int circle_but_pressed=0x7f02002d;
        public static final int circle_but_red=0x7f02002e;
        public static final int colleague_action_button_background=0x7f02002f;
        public static final int colleague_action_button_left_background=0x7f020030;
        public static final int colleague_action_button_left_background_bg=0x7f020031;
        public static final int colleague_action_button_left_background_pressed_bg=0x7f020032;
        public static final int colleague_avatar_background=0x7f020033;
        public static final int colleague_chat_send_edit_text=0x7f020034;
        public static final int colleague_header_avatar_background=0x7f020035;
        public static final int colleague_header_background=0x7f020036;
        public static final int colleagues_list_entry_call_bg=0x7f020037;
        public static final int colleagues_list_group_bg=0x7f020038;
        public static final int common_button_background=0x7f020039;
        public static final int common_editable_background=0x7f02003a;
        public static final int common_picker_button_background=0x7f02003b;
        public static final int conf_status_paused=0x7f02003c;
        public static final int conf_unhook=0x7f02003d;
        public static final int conf_video=0x7f02003e;
        public static final int default_avatar=0x7f02003f;
        public static final int dialog_back=0x7f020040;
        public static final int dialog_back_white=0x7f020041;
        public static final int dialog_notif_back=0x7f020042;
        public static final int divider=0x7f020043;
        public static final int dt_but_down=0x7f020044;
        public static final int dt_but_up=0x7f020045;
        public static final int file_thumbnail=0x7f020046;
        public static final int flat_border=0x7f020047;
        public static final int flat_edit=0x7f020048;
        public static final int forward=0x7f020049;
        public static final int forward01x=0x7f02004a;
        public static final int forward02x=0x7f02004b;
        public static final int handsfree=0x7f02004c;
        public static final int headset=0x7f02004d;
        public static final int hist_but_left=0x7f02004e;
        public static final int hist_but_right=0x7f02004f;
        public static final int icon=0x7f020050;
        public static final int incall_menu_button=0x7f020051;
        public static final int incall_menu_button_active=0x7f020052;
        public static final int incall_menu_button_light=0x7f020053;
        public static final int list_delete=0x7f020054;
        public static final int list_delete_default=0x7f020055;
        public static final int list_delete_over=0x7f020056;
        public static final int list_detail=0x7f020057;
        public static final int list_detail_default=0x7f020058;
        public static final int list_detail_over=0x7f020059;
        public static final int list_selector=0x7f02005a;
        public static final int list_selector_image=0x7f02005b;
        public static final int list_selector_nsa=0x7f02005c;
        public static final int logo_linphone_57x57=0x7f02005d;
        public static final int menu_selector=0x7f02005e;
        public static final int menu_text=0x7f02005f;
        public static final int messaging_list_entry_buble=0x7f020060;
        public static final int missed_calls_bg=0x7f020061;
        public static final int notification_singed=0x7f020062;
        public static final int pause_big_def=0x7f020063;
        public static final int phone=0x7f020064;
        public static final int popup=0x7f020065;
        public static final int pressable=0x7f020066;
        public static final int radius_border=0x7f020067;
        public static final int remove=0x7f020068;
        public static final int select=0x7f020069;
        public static final int setup_field_background=0x7f02006a;
        public static final int speaker=0x7f02006b;
        public static final int splashscreen=0x7f02006c;
        public static final int status_green=0x7f02006d;
        public static final int status_level=0x7f02006e;
        public static final int status_offline=0x7f02006f;
        public static final int status_orange=0x7f020070;
        public static final int status_red=0x7f020071;
        public static final int switch_camera=0x7f020072;
        public static final int switch_camera_default=0x7f020073;
        public static final int switch_camera_over=0x7f020074;
        public static final int text_button=0x7f020075;
        public static final int text_color=0x7f020076;
        public static final int text_enable=0x7f020077;
        public static final int text_incall_button_color=0x7f020078;
        public static final int text_menu_button=0x7f020079;
        public static final int text_menu_button_reverce=0x7f02007a;
        public static final int text_switch_button_color=0x7f02007b;
        public static final int thumb_default=0x7f02007c;
        public static final int thumb_loaded_incoming=0x7f02007d;
        public static final int thumb_loaded_outgoing=0x7f02007e;
        public static final int thumb_unloaded_incoming=0x7f02007f;
        public static final int thumb_unloaded_outgoing=0x7f020080;
        public static final int translucent=0x7f02008d;
        public static final int typing_backgraund=0x7f020081;
        public static final int unknown_small=0x7f020082;
        public static final int video_thumb=0x7f020083;
        public static final int voice_mail_s=0x7f020084;
        public static final int voice_mail_s01x=0x7f020085;
        public static final int voice_mail_s02x=0x7f020086;
        public static final int warning01x=0x7f020087;
        public static final int warning02x=0x7f020088;
        public static final int white_absolute_dialog_bg=0x7f020089;
        public static final int white_dialog_bg=0x7f02008a;
        public static final int wp600a_icon=0x7f02008b;
    }
    public static final class id {
        public static final int AboutText=0x7f0c000a;
        public static final int AddressId=0x7f0c00b3;
        public static final int Adress=0x7f0c00d8;
        public static final int ButtonStop=0x7f0c00b8;
        public static final int Call=0x7f0c00dc;
        public static final int Call2=0x7f0c00e0;
        public static final int CallButton=0x7f0c00b4;
        public static final int Call_container=0x7f0c00db;
        public static final int EU_volume_limit=0x7f0c014c;
        public static final int Erase=0x7f0c00da;
        public static final int EraseImage=0x7f0c00d9;
        public static final int MyAddressId=0x7f0c00b5;
        public static final int OutputText=0x7f0c00b7;
        public static final int Password=0x7f0c00b6;
        public static final int ProgressArcView01=0x7f0c0078;
        public static final int TransferCall=0x7f0c00e1;
        public static final int aboutButton=0x7f0c0030;
        public static final int accountButton=0x7f0c013d;
        public static final int actCheckBox=0x7f0c014e;
        public static final int action_button=0x7f0c00b0;
        public static final int add_file_but=0x7f0c0059;
        public static final int adr_type=0x7f0c008c;
        public static final int advancedButton=0x7f0c0148;
        public static final int allCalls=0x7f0c00c6;
        public static final int allContacts=0x7f0c008e;
        public static final int animationCheckBox=0x7f0c0123;
        public static final int answerBut=0x7f0c00ff;
        public static final int answerButView=0x7f0c0100;
        public static final int apply_button=0x7f0c0014;
        public static final int audDTMFCheckBox=0x7f0c012b;
        public static final int autoUpdate=0x7f0c012c;
        public static final int avatar=0x7f0c007b;
        public static final int avatarContactName=0x7f0c0027;
        public static final int avatarContactNumber=0x7f0c0028;
        public static final int avatarContainer=0x7f0c0095;
        public static final int avatarSymbol=0x7f0c0096;
        public static final int avatar_image_view=0x7f0c005d;
        public static final int away=0x7f0c001d;
        public static final int backButton=0x7f0c0008;
        public static final int backGroundFon=0x7f0c000d;
        public static final int backToSettings=0x7f0c002a;
        public static final int background_item=0x7f0c0077;
        public static final int bfCheckBox=0x7f0c0151;
        public static final int bfEditText=0x7f0c0153;
        public static final int bfLayout=0x7f0c0152;
        public static final int bigAvatarContainer=0x7f0c00fc;
        public static final int blacklistButton=0x7f0c0145;
        public static final int blacklistContainer=0x7f0c0144;
        public static final int blf_per_page=0x7f0c012f;
        public static final int body=0x7f0c0075;
        public static final int body_container=0x7f0c006f;
        public static final int body_text_view=0x7f0c0061;
        public static final int bottomSeparator=0x7f0c0040;
        public static final int bottomToTop=0x7f0c0000;
        public static final int bubble=0x7f0c0062;
        public static final int but11=0x7f0c009e;
        public static final int but12=0x7f0c00a0;
        public static final int but21=0x7f0c00a1;
        public static final int but22=0x7f0c00a3;
        public static final int but31=0x7f0c00a4;
        public static final int but32=0x7f0c00a6;
        public static final int but41=0x7f0c00a7;
        public static final int but42=0x7f0c00a9;
        public static final int but51=0x7f0c00aa;
        public static final int but52=0x7f0c00ac;
        public static final int buttonBack=0x7f0c004b;
        public static final int buttons_separator_layout=0x7f0c0083;
        public static final int callContainer=0x7f0c003b;
        public static final int callDirection=0x7f0c00c3;
        public static final int callGSM=0x7f0c003c;
        public static final int callSeparator=0x7f0c003e;
        public static final int callStatus=0x7f0c0026;
        public static final int callTimer=0x7f0c0022;
        public static final int callTypeText=0x7f0c00d6;
        public static final int callVOIP=0x7f0c003f;
        public static final int call_quality_value=0x7f0c0023;
        public static final int callee_avatar_image_view=0x7f0c0035;
        public static final int callee_name_text_view=0x7f0c0033;
        public static final int callee_number_text_view=0x7f0c0034;
        public static final int callerName=0x7f0c016d;
        public static final int callsScroll=0x7f0c00d0;
        public static final int cancel=0x7f0c0042;
        public static final int cancel_but=0x7f0c011c;
        public static final int cancel_button=0x7f0c00ae;
        public static final int chat=0x7f0c0110;
        public static final int chatFragmentContainer=0x7f0c011d;
        public static final int chatIcon=0x7f0c0111;
        public static final int chatNotification=0x7f0c012e;
        public static final int check=0x7f0c007a;
        public static final int checkUpdatesButton=0x7f0c0128;
        public static final int classGroup=0x7f0c014f;
        public static final int clearSearchField=0x7f0c007e;
        public static final int clear_search=0x7f0c0116;
        public static final int clickArray=0x7f0c0094;
        public static final int clist=0x7f0c0080;
        public static final int close_button=0x7f0c0082;
        public static final int colleagues_list=0x7f0c0081;
        public static final int collocutor_name_text_view=0x7f0c004f;
        public static final int conference=0x7f0c00f6;
        public static final int conferenceContainer=0x7f0c00f5;
        public static final int confirm=0x7f0c0088;
        public static final int contactAddress=0x7f0c0069;
        public static final int contactContainer=0x7f0c006e;
        public static final int contactEmail=0x7f0c006b;
        public static final int contactName=0x7f0c0068;
        public static final int contactPhone=0x7f0c006a;
        public static final int contactPicture=0x7f0c0024;
        public static final int contacts=0x7f0c0113;
        public static final int contacts2=0x7f0c010f;
        public static final int contactsList=0x7f0c0091;
        public static final int containerTop=0x7f0c0036;
        public static final int count_text_view=0x7f0c005f;
        public static final int cwCheckBox=0x7f0c015a;
        public static final int date=0x7f0c00c2;
        public static final int dateAndTime=0x7f0c00bc;
        public static final int datePicker=0x7f0c009c;
        public static final int debugCheckBox=0x7f0c0122;
        public static final int delete=0x7f0c00bd;
        public static final int deleteAll=0x7f0c00c5;
        public static final int description=0x7f0c000f;
        public static final int description_text_view=0x7f0c0087;
        public static final int detail=0x7f0c00bb;
        public static final int details_button=0x7f0c0084;
        public static final int details_edit_text=0x7f0c00b1;
        public static final int developerButton=0x7f0c0149;
        public static final int dialer=0x7f0c00ee;
        public static final int dialerContainer=0x7f0c00ed;
        public static final int dialerDeliver=0x7f0c00ec;
        public static final int dialer_show=0x7f0c0118;
        public static final int diallerBlock=0x7f0c00d4;
        public static final int dillerLayout=0x7f0c00d5;
        public static final int direction=0x7f0c00bf;
        public static final int disableRingBut=0x7f0c0101;
        public static final int disableRingButView=0x7f0c0102;
        public static final int divider=0x7f0c008b;
        public static final int dlgTitle=0x7f0c0037;
        public static final int dnBringForeground=0x7f0c012d;
        public static final int dnd=0x7f0c001c;
        public static final int done=0x7f0c002b;
        public static final int dont=0x7f0c0004;
        public static final int download=0x7f0c0065;
        public static final int download_but=0x7f0c00c4;
        public static final int dscpCheckBox=0x7f0c013a;
        public static final int dscpContainer=0x7f0c0139;
        public static final int duration=0x7f0c0170;
        public static final int ecCheckBox=0x7f0c0138;
        public static final int echo_test=0x7f0c0124;
        public static final int edit=0x7f0c00c8;
        public static final int elCheckBox=0x7f0c0129;
        public static final int emailEditText=0x7f0c015e;
        public static final int empty=0x7f0c006d;
        public static final int empty_image=0x7f0c0071;
        public static final int exit=0x7f0c000b;
        public static final int externalButton=0x7f0c0143;
        public static final int fastContactList=0x7f0c00dd;
        public static final int fax_report=0x7f0c00ba;
        public static final int ffCheckBox=0x7f0c0157;
        public static final int ffEditText=0x7f0c0159;
        public static final int ffLayout=0x7f0c0158;
        public static final int fileList=0x7f0c00ad;
        public static final int fragContainer=0x7f0c0031;
        public static final int fragm=0x7f0c00b2;
        public static final int fragmentContainer=0x7f0c011a;
        public static final int fragmentContainer_a=0x7f0c00cf;
        public static final int gCheck=0x7f0c016b;
        public static final int gCheck_container=0x7f0c016a;
        public static final int gCheck_symbol=0x7f0c016c;
        public static final int globalSymbol=0x7f0c001f;
        public static final int global_view=0x7f0c0020;
        public static final int group_name=0x7f0c009a;
        public static final int group_name_container=0x7f0c0099;
        public static final int hangUp=0x7f0c00ef;
        public static final int hangUpIcall=0x7f0c00fe;
        public static final int headerName=0x7f0c014d;
        public static final int headphonesMicGain=0x7f0c0126;
        public static final int history=0x7f0c010d;
        public static final int historyDetailContainer=0x7f0c00cd;
        public static final int historyIcon=0x7f0c010e;
        public static final int historyList=0x7f0c00ca;
        public static final int horizontal=0x7f0c0006;
        public static final int hostEditText=0x7f0c002c;
        public static final int icon=0x7f0c00be;
        public static final int icon_image_view=0x7f0c0085;
        public static final int image=0x7f0c0064;
        public static final int images_thumbs=0x7f0c0055;
        public static final int images_thumbs_container=0x7f0c0054;
        public static final int images_thumbs_empty=0x7f0c0056;
        public static final int incomingPicture=0x7f0c0025;
        public static final int indicarots=0x7f0c0021;
        public static final int info=0x7f0c0098;
        public static final int initVideoCheckBox=0x7f0c012a;
        public static final int internalButton=0x7f0c0142;
        public static final int itemContainer=0x7f0c003a;
        public static final int itemContainerBottom=0x7f0c0041;
        public static final int jittComp=0x7f0c0130;
        public static final int keyboardArray=0x7f0c011f;
        public static final int keyboardBut=0x7f0c00d7;
        public static final int layout=0x7f0c0089;
        public static final int leftBlock=0x7f0c00e9;
        public static final int leftToRight=0x7f0c0001;
        public static final int linearLayout1=0x7f0c009b;
        public static final int linphoneContacts=0x7f0c008f;
        public static final int list=0x7f0c005c;
        public static final int listPager=0x7f0c006c;
        public static final int listView=0x7f0c0173;
        public static final int logRow=0x7f0c00c1;
        public static final int login=0x7f0c002f;
        public static final int mainTop=0x7f0c000c;
        public static final int markRead=0x7f0c0171;
        public static final int menu=0x7f0c00e6;
        public static final int menuIncoming=0x7f0c00fd;
        public static final int message=0x7f0c0063;
        public static final int message_edit_text=0x7f0c0019;
        public static final int messages_list=0x7f0c0051;
        public static final int micGain=0x7f0c0135;
        public static final int micGainContainer=0x7f0c0134;
        public static final int micGainWired=0x7f0c0137;
        public static final int micGainWiredContainer=0x7f0c0136;
        public static final int micro=0x7f0c00e8;
        public static final int microContainer=0x7f0c00e7;
        public static final int missedCalls=0x7f0c00c7;
        public static final int missedChats=0x7f0c0112;
        public static final int mobileEditText=0x7f0c015f;
        public static final int more_image_button=0x7f0c0050;
        public static final int mtCheckBox=0x7f0c015b;
        public static final int mtEditText=0x7f0c015d;
        public static final int mtLayout=0x7f0c015c;
        public static final int my_number=0x7f0c0109;
        public static final int name=0x7f0c007d;
        public static final int name_text_view=0x7f0c0060;
        public static final int newCall=0x7f0c00f8;
        public static final int newCallContainer=0x7f0c00f7;
        public static final int newCallContainer_=0x7f0c0120;
        public static final int newCallStopAutoDial=0x7f0c011e;
        public static final int newContact=0x7f0c0090;
        public static final int newFastChat=0x7f0c011b;
        public static final int no=0x7f0c0010;
        public static final int noCallHistory=0x7f0c00cb;
        public static final int noContact=0x7f0c0093;
        public static final int noMissedCallHistory=0x7f0c00cc;
        public static final int noSipContact=0x7f0c0092;
        public static final int notification=0x7f0c0162;
        public static final int notifyNewVer=0x7f0c0133;
        public static final int notifyNewVerContainer=0x7f0c0132;
        public static final int numeroOrAddress=0x7f0c008d;
        public static final int offset_view1=0x7f0c00d2;
        public static final int offset_view2=0x7f0c00d3;
        public static final int offset_view3=0x7f0c00de;
        public static final int ok=0x7f0c00c9;
        public static final int online=0x7f0c001b;
        public static final int organization=0x7f0c00c0;
        public static final int pager_container=0x7f0c00d1;
        public static final int passwordEditText=0x7f0c002e;
        public static final int pause=0x7f0c00eb;
        public static final int pauseContainer=0x7f0c00ea;
        public static final int personalButton=0x7f0c013e;
        public static final int picture=0x7f0c0032;
        public static final int play=0x7f0c0005;
        public static final int playBut=0x7f0c016e;
        public static final int prefs=0x7f0c013b;
        public static final int prefs_account=0x7f0c0029;
        public static final int progressBar=0x7f0c016f;
        public static final int progress_bar=0x7f0c0160;
        public static final int racall_block=0x7f0c00af;
        public static final int rejectCheckBox=0x7f0c0150;
        public static final int remove=0x7f0c0172;
        public static final int rightBlock=0x7f0c00f0;
        public static final int rightToLeft=0x7f0c0002;
        public static final int ringVol=0x7f0c0140;
        public static final int ringtoneButton=0x7f0c013f;
        public static final int ringtoneButtonExternal=0x7f0c0141;
        public static final int ringtone_source=0x7f0c014b;
        public static final int searchField=0x7f0c007f;
        public static final int searchTab=0x7f0c0115;
        public static final int search_but=0x7f0c0117;
        public static final int search_panel=0x7f0c0114;
        public static final int send_button=0x7f0c005b;
        public static final int send_container=0x7f0c0057;
        public static final int send_edit_text=0x7f0c005a;
        public static final int send_error=0x7f0c0079;
        public static final int send_type_image_button=0x7f0c0058;
        public static final int separator=0x7f0c008a;
        public static final int settingContainer=0x7f0c014a;
        public static final int settings=0x7f0c0119;
        public static final int shadow=0x7f0c00e5;
        public static final int signOut=0x7f0c013c;
        public static final int sipUri=0x7f0c00b9;
        public static final int space=0x7f0c0043;
        public static final int space10dp=0x7f0c0045;
        public static final int space5dp=0x7f0c0044;
        public static final int stat_but=0x7f0c0012;
        public static final int stat_but_icon=0x7f0c0013;
        public static final int status=0x7f0c0067;
        public static final int statusBackground=0x7f0c004d;
        public static final int statusContainer=0x7f0c004c;
        public static final int statusLed2=0x7f0c004e;
        public static final int status_image=0x7f0c0108;
        public static final int status_list=0x7f0c001a;
        public static final int status_text_view=0x7f0c0097;
        public static final int stlCheckBox=0x7f0c0131;
        public static final int subscription_check_box=0x7f0c007c;
        public static final int switchCamera=0x7f0c00e4;
        public static final int symbol=0x7f0c004a;
        public static final int sys_mes=0x7f0c0076;
        public static final int text=0x7f0c001e;
        public static final int textContainer1=0x7f0c0046;
        public static final int textContainer2=0x7f0c0048;
        public static final int textV=0x7f0c0047;
        public static final int textV2=0x7f0c0049;
        public static final int textV_symbol=0x7f0c0161;
        public static final int textView1=0x7f0c0009;
        public static final int thumb=0x7f0c0163;
        public static final int thumb_container=0x7f0c0070;
        public static final int thumb_file=0x7f0c0072;
        public static final int thumb_progress=0x7f0c0073;
        public static final int thumb_video=0x7f0c0164;
        public static final int time=0x7f0c0066;
        public static final int timePicker=0x7f0c009d;
        public static final int time_text_view=0x7f0c005e;
        public static final int timerCall=0x7f0c003d;
        public static final int title=0x7f0c000e;
        public static final int title_text_view=0x7f0c0086;
        public static final int toastMessage=0x7f0c0166;
        public static final int toastRoot=0x7f0c0165;
        public static final int topLayout=0x7f0c00ce;
        public static final int topMenuID=0x7f0c0107;
        public static final int topSeparator=0x7f0c0038;
        public static final int topSeparator2=0x7f0c0039;
        public static final int topToBottom=0x7f0c0003;
        public static final int tranferPostCall=0x7f0c00fb;
        public static final int transfer=0x7f0c00f2;
        public static final int transferContainer=0x7f0c00f1;
        public static final int transferContainerIncall=0x7f0c0104;
        public static final int transferContainerIncallSpliter=0x7f0c0103;
        public static final int transferOffsetButtons=0x7f0c00e3;
        public static final int transferOffsetMeter=0x7f0c00df;
        public static final int transfer_cancel=0x7f0c00e2;
        public static final int tv11=0x7f0c009f;
        public static final int tv21=0x7f0c00a2;
        public static final int tv31=0x7f0c00a5;
        public static final int tv41=0x7f0c00a8;
        public static final int tv51=0x7f0c00ab;
        public static final int typing=0x7f0c0053;
        public static final int typing_container=0x7f0c0052;
        public static final int uUrlEditText=0x7f0c0127;
        public static final int ufCheckBox=0x7f0c0154;
        public static final int ufEditText=0x7f0c0156;
        public static final int ufLayout=0x7f0c0155;
        public static final int unlock=0x7f0c00fa;
        public static final int unlock2=0x7f0c0106;
        public static final int unlockContainer=0x7f0c00f9;
        public static final int unlockContainer2=0x7f0c0105;
        public static final int until_check=0x7f0c0016;
        public static final int until_contents_layout=0x7f0c0015;
        public static final int until_date=0x7f0c0018;
        public static final int until_text=0x7f0c0017;
        public static final int update_block=0x7f0c0125;
        public static final int upload_but=0x7f0c0074;
        public static final int usernameEditText=0x7f0c002d;
        public static final int vertical=0x7f0c0007;
        public static final int video=0x7f0c00f4;
        public static final int videoCaptureSurface=0x7f0c0169;
        public static final int videoContainer=0x7f0c00f3;
        public static final int videoSurface=0x7f0c0168;
        public static final int video_frame=0x7f0c0167;
        public static final int voiceMail=0x7f0c010a;
        public static final int voiceMailIcon=0x7f0c010b;
        public static final int voiceMailUnread=0x7f0c010c;
        public static final int webview=0x7f0c0121;
        public static final int whitelistButton=0x7f0c0147;
        public static final int whitelistContainer=0x7f0c0146;
        public static final int yes=0x7f0c0011;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int accept_call_update_dialog=0x7f030001;
        public static final int actionbar_change_presence_dialog=0x7f030002;
        public static final int actionbar_change_presence_item=0x7f030003;
        public static final int active_call_slide_tab=0x7f030004;
        public static final int audio=0x7f030005;
        public static final int authorization=0x7f030006;
        public static final int avatar=0x7f030007;
        public static final int call_incoming=0x7f030008;
        public static final int calltype_dialog=0x7f030009;
        public static final int calltype_dialog_cell=0x7f03000a;
        public static final int chat=0x7f03000b;
        public static final int chat_active_select_dialog=0x7f03000c;
        public static final int chat_active_select_list_item=0x7f03000d;
        public static final int chat_bubble_alt_incoming=0x7f03000e;
        public static final int chat_bubble_alt_outgoing=0x7f03000f;
        public static final int chat_bubble_incoming=0x7f030010;
        public static final int chat_bubble_outgoing=0x7f030011;
        public static final int chat_contact_detail=0x7f030012;
        public static final int chat_contact_list=0x7f030013;
        public static final int chat_contact_list_page=0x7f030014;
        public static final int chat_message_date=0x7f030015;
        public static final int chat_message_incoming=0x7f030016;
        public static final int chat_message_outgoing=0x7f030017;
        public static final int colleagues_edit_list_entry=0x7f030018;
        public static final int colleagues_fragment=0x7f030019;
        public static final int colleagues_list=0x7f03001a;
        public static final int colleagues_list_group=0x7f03001b;
        public static final int colleagues_list_section=0x7f03001c;
        public static final int common_error_dialog=0x7f03001d;
        public static final int common_notification_dialog=0x7f03001e;
        public static final int common_options_dialog=0x7f03001f;
        public static final int common_options_list_item=0x7f030020;
        public static final int confirm_dialog=0x7f030021;
        public static final int contact_cell=0x7f030022;
        public static final int contact_control_row=0x7f030023;
        public static final int contacts_list=0x7f030024;
        public static final int contacts_list_entry=0x7f030025;
        public static final int contacts_list_group=0x7f030026;
        public static final int datetime_dialog=0x7f030027;
        public static final int dialog_list_select=0x7f030028;
        public static final int dialog_no_service=0x7f030029;
        public static final int error_activity=0x7f03002a;
        public static final int fragment_slide_container=0x7f03002b;
        public static final int hello_world=0x7f03002c;
        public static final int hidden=0x7f03002d;
        public static final int history_cell_simple=0x7f03002e;
        public static final int history_detail=0x7f03002f;
        public static final int history_group=0x7f030030;
        public static final int history_simple=0x7f030031;
        public static final int incall=0x7f030032;
        public static final int incoming_header=0x7f030033;
        public static final int launcher=0x7f030034;
        public static final int main=0x7f030035;
        public static final int messaging_fragment=0x7f030036;
        public static final int messaging_list_entry=0x7f030037;
        public static final int new_call_fragment=0x7f030038;
        public static final int new_friend_request_dialog=0x7f030039;
        public static final int page_viewer=0x7f03003a;
        public static final int pref_developer=0x7f03003b;
        public static final int preference_list_content=0x7f03003c;
        public static final int prefs=0x7f03003d;
        public static final int prefs_advanced=0x7f03003e;
        public static final int prefs_ext=0x7f03003f;
        public static final int prefs_int=0x7f030040;
        public static final int prefs_personal=0x7f030041;
        public static final int progress_bar=0x7f030042;
        public static final int select_item_cell=0x7f030043;
        public static final int settings=0x7f030044;
        public static final int text_notification=0x7f030045;
        public static final int thumb_file_item=0x7f030046;
        public static final int toast=0x7f030047;
        public static final int tutorials=0x7f030048;
        public static final int video=0x7f030049;
        public static final int voice_mail_cell=0x7f03004a;
        public static final int voice_mail_fragment=0x7f03004b;
    }
    public static final class raw {
        public static final int basic_ring3=0x7f060000;
        public static final int busy=0x7f060001;
        public static final int callwaiting=0x7f060002;
        public static final int digi_ringtone=0x7f060003;
        public static final int external=0x7f060004;
        public static final int incoming_chat=0x7f060005;
        public static final int linphonerc=0x7f060006;
        public static final int linphonerc_default=0x7f060007;
        public static final int linphonerc_factory=0x7f060008;
        public static final int lpconfig=0x7f060009;
        public static final int message_receive=0x7f06000a;
        public static final int message_send=0x7f06000b;
        public static final int nocam=0x7f06000c;
        public static final int oldphone_mono=0x7f06000d;
        public static final int ring_short=0x7f06000e;
        public static final int ringback=0x7f06000f;
        public static final int rootca=0x7f060010;
        public static final int tone=0x7f060011;
        public static final int toy_mono=0x7f060012;
    }
    public static final class string {
        public static final int CancelButtonText=0x7f080089;
        public static final int about_bugreport_email=0x7f08001a;
        public static final int about_text=0x7f08000c;
        public static final int access_to_history_is_not_allowed=0x7f0801ac;
        public static final int access_to_voicemail_is_not_allowed=0x7f0801ab;
        public static final int add_to_contacts=0x7f0800b9;
        public static final int addressbook_label=0x7f080007;
        public static final int answer_call=0x7f0800a6;
        public static final int app_about_name=0x7f080080;
        public static final int app_name=0x7f080005;
        public static final int archive=0x7f0801c2;
        public static final int are_you_sure=0x7f080174;
        public static final int audible_dtmf=0x7f080190;
        public static final int authentication_failed=0x7f080194;
        public static final int auto_domain=0x7f08007f;
        public static final int auto_update=0x7f080193;
        public static final int avatar_description=0x7f08013d;
        public static final int blf_per_page=0x7f0801a7;
        public static final int blf_per_page18=0x7f0801a9;
        public static final int blf_per_page4=0x7f0801a8;
        public static final int blf_per_page40=0x7f0801aa;
        public static final int button_add_call=0x7f08010b;
        public static final int button_add_contact=0x7f080105;
        public static final int button_all_call=0x7f080106;
        public static final int button_all_contacts=0x7f080103;
        public static final int button_back=0x7f08014f;
        public static final int button_bluetooth=0x7f080111;
        public static final int button_cancel=0x7f080100;
        public static final int button_chat=0x7f0800fa;
        public static final int button_check_updates=0x7f08011f;
        public static final int button_contacts=0x7f0800f8;
        public static final int button_delete_all=0x7f080108;
        public static final int button_edit=0x7f0800ff;
        public static final int button_forward=0x7f08010a;
        public static final int button_history=0x7f0800f7;
        public static final int button_micro=0x7f08010d;
        public static final int button_missed_call=0x7f080107;
        public static final int button_new_chat=0x7f0800fe;
        public static final int button_ok=0x7f080101;
        public static final int button_options=0x7f080112;
        public static final int button_receiver=0x7f080110;
        public static final int button_route=0x7f08010f;
        public static final int button_send=0x7f080150;
        public static final int button_settings=0x7f0800f9;
        public static final int button_setup_back=0x7f0800fc;
        public static final int button_setup_cancel=0x7f0800fb;
        public static final int button_setup_next=0x7f0800fd;
        public static final int button_sign_out=0x7f080102;
        public static final int button_sip_contacts=0x7f080104;
        public static final int button_speaker=0x7f08010e;
        public static final int button_transfer=0x7f080109;
        public static final int button_video=0x7f08010c;
        public static final int call=0x7f0800b8;
        public static final int call_deleting_is_not_permitted=0x7f0801c5;
        public static final int call_forward=0x7f0801a5;
        public static final int call_reject=0x7f0801b2;
        public static final int call_state_incoming=0x7f08012b;
        public static final int call_state_missed=0x7f080129;
        public static final int call_state_outgoing=0x7f08012a;
        public static final int call_stats_codec=0x7f0800c8;
        public static final int call_stats_download=0x7f0800ca;
        public static final int call_stats_ice=0x7f0800cb;
        public static final int call_stats_upload=0x7f0800c9;
        public static final int call_stats_video_resolution=0x7f0800cc;
        public static final int call_update_desc=0x7f080114;
        public static final int call_update_no=0x7f080116;
        public static final int call_update_title=0x7f080113;
        public static final int call_update_yes=0x7f080115;
        public static final int callquality=0x7f080167;
        public static final int calltype_gsm=0x7f080162;
        public static final int calltype_voip=0x7f080163;
        public static final int chat=0x7f0800b7;
        public static final int click_to_update=0x7f0800aa;
        public static final int colleague_local_phone_tooltip=0x7f080148;
        public static final int colleague_mobile_phone_tooltip=0x7f080147;
        public static final int colleague_section_location=0x7f08014a;
        public static final int colleague_section_mail=0x7f08014b;
        public static final int colleague_section_phone_number=0x7f080149;
        public static final int conference=0x7f0800be;
        public static final int connecting_to_pbx=0x7f08017d;
        public static final int connection_error=0x7f080195;
        public static final int contact=0x7f08016a;
        public static final int contact_first_name=0x7f08011d;
        public static final int contact_grid_empty=0x7f080186;
        public static final int contact_last_name=0x7f08011e;
        public static final int contacts=0x7f0800c7;
        public static final int content_description_about=0x7f0800d0;
        public static final int content_description_add_contact=0x7f0800cf;
        public static final int content_description_all_calls=0x7f0800dc;
        public static final int content_description_all_contacts=0x7f0800d9;
        public static final int content_description_back=0x7f0800e9;
        public static final int content_description_call_direction=0x7f0800db;
        public static final int content_description_call_quality=0x7f0800e3;
        public static final int content_description_call_type_gsm=0x7f0800ce;
        public static final int content_description_call_type_voip=0x7f0800cd;
        public static final int content_description_cancel=0x7f0800e7;
        public static final int content_description_chat=0x7f0800d1;
        public static final int content_description_contact_picture=0x7f0800d3;
        public static final int content_description_contacts=0x7f0800e1;
        public static final int content_description_delete=0x7f0800d5;
        public static final int content_description_detail=0x7f0800d4;
        public static final int content_description_dial_back=0x7f0800d2;
        public static final int content_description_dialer=0x7f0800df;
        public static final int content_description_edit=0x7f0800d7;
        public static final int content_description_encryption=0x7f0800e4;
        public static final int content_description_history=0x7f0800e0;
        public static final int content_description_led=0x7f0800e2;
        public static final int content_description_linphone_contacts=0x7f0800da;
        public static final int content_description_mark=0x7f0800ec;
        public static final int content_description_message_status=0x7f0800eb;
        public static final int content_description_missed_calls=0x7f0800dd;
        public static final int content_description_new_discussion=0x7f0800d6;
        public static final int content_description_next=0x7f0800e8;
        public static final int content_description_pause=0x7f0800de;
        public static final int content_description_setup_ok=0x7f0800ea;
        public static final int content_description_switch_camera=0x7f0800e5;
        public static final int content_description_validate=0x7f0800d8;
        public static final int content_description_welcome=0x7f0800e6;
        public static final int copy=0x7f08019c;
        public static final int couldnt_accept_call=0x7f080087;
        public static final int cticonnect_downloading_update=0x7f080182;
        public static final int current_version_is_actual=0x7f080180;
        public static final int date=0x7f0801a3;
        public static final int default_domain=0x7f080016;
        public static final int default_stun=0x7f080017;
        public static final int delete=0x7f0800b6;
        public static final int delete_contact=0x7f08011a;
        public static final int do_not_bring_app_to_foreground=0x7f080199;
        public static final int document=0x7f0801bc;
        public static final int done=0x7f0801c1;
        public static final int download_fax=0x7f0801cd;
        public static final int download_image=0x7f08012c;
        public static final int download_recording=0x7f0801ca;
        public static final int draft=0x7f0800c0;
        public static final int dt_down=0x7f080169;
        public static final int dt_up=0x7f080168;
        public static final int duration=0x7f0801a2;
        public static final int echo_cancel=0x7f080188;
        public static final int echo_limiter=0x7f080189;
        public static final int email=0x7f080166;
        public static final int error_call_declined=0x7f080122;
        public static final int error_incompatible_media=0x7f080124;
        public static final int error_low_bandwidth=0x7f080125;
        public static final int error_network_unreachable=0x7f080126;
        public static final int error_user_not_found=0x7f080123;
        public static final int eu_volume_limit=0x7f0801d1;
        public static final int extension=0x7f080165;
        public static final int failed_no_file=0x7f0801bf;
        public static final int failovers_message=0x7f0801c6;
        public static final int fax=0x7f0801b8;
        public static final int fax_failed_in=0x7f0801cc;
        public static final int fax_failed_out=0x7f0801cb;
        public static final int file_oversized=0x7f0801bd;
        public static final int first_launch_bad_login_password=0x7f0800a5;
        public static final int first_launch_no_login_password=0x7f0800a4;
        public static final int first_launch_suceeded_once_key=0x7f080044;
        public static final int handset_cannot_be_used_when_corded_headset_is_connected=0x7f08019b;
        public static final int hd_state=0x7f0801b1;
        public static final int headphones_mic_gain=0x7f080187;
        public static final int headset=0x7f0801af;
        public static final int hist_item_del_req=0x7f0801c3;
        public static final int history_date_format=0x7f080000;
        public static final int history_detail_date_format=0x7f080001;
        public static final int home=0x7f0801b6;
        public static final int home_mobile=0x7f0801b7;
        public static final int importing_messages=0x7f080133;
        public static final int incall_notif=0x7f080086;
        public static final int incall_notif_Call_from=0x7f08008b;
        public static final int incall_notif_active=0x7f080083;
        public static final int incall_notif_answer=0x7f08008a;
        public static final int incall_notif_paused=0x7f080084;
        public static final int incall_notif_video=0x7f080085;
        public static final int incoming=0x7f0800bf;
        public static final int initiate_video_calls=0x7f08018f;
        public static final int integration_url=0x7f0801ce;
        public static final int jitt_comp=0x7f08018a;
        public static final int later=0x7f080178;
        public static final int linphone_friend_new_request_desc=0x7f080118;
        public static final int linphone_friend_new_request_title=0x7f080117;
        public static final int login=0x7f08014e;
        public static final int lose_changes=0x7f080172;
        public static final int main=0x7f0801b4;
        public static final int menu_about=0x7f080098;
        public static final int menu_about_key=0x7f08002e;
        public static final int menu_exit=0x7f080099;
        public static final int menu_settings=0x7f08009b;
        public static final int message_copied=0x7f08019e;
        public static final int messages_copied=0x7f08019d;
        public static final int messages_date_format=0x7f080002;
        public static final int microphone_gain=0x7f08018e;
        public static final int missed_calls=0x7f0800a8;
        public static final int mobile=0x7f0801b3;
        public static final int modified_data_are_not_saved=0x7f080170;
        public static final int network_is_disconnected=0x7f080198;
        public static final int new_fast_chat=0x7f0800c1;
        public static final int new_version_available=0x7f080176;
        public static final int new_version_of_firmware_available=0x7f080179;
        public static final int new_version_of_wildixdav_available=0x7f080181;
        public static final int no_call_history=0x7f0800c2;
        public static final int no_chat_history=0x7f0800c6;
        public static final int no_contact=0x7f0800c4;
        public static final int no_files_available=0x7f0801c0;
        public static final int no_messages=0x7f0801a6;
        public static final int no_missed_call_history=0x7f0800c3;
        public static final int no_sip_contact=0x7f0800c5;
        public static final int not_free_space=0x7f0801ba;
        public static final int notification=0x7f0800a2;
        public static final int notification_register_failure=0x7f08000b;
        public static final int notification_registered=0x7f08000a;
        public static final int notification_started=0x7f0800a3;
        public static final int notification_title=0x7f080008;
        public static final int notification_transfer=0x7f0801cf;
        public static final int notify_of_new_versions=0x7f08019a;
        public static final int number=0x7f08016b;
        public static final int office=0x7f0801b5;
        public static final int part=0x7f0801c7;
        public static final int phone=0x7f080164;
        public static final int phone_number=0x7f08011c;
        public static final int photo_videos_library=0x7f0801bb;
        public static final int pickup=0x7f08016f;
        public static final int picture_name_format=0x7f080004;
        public static final int post_it=0x7f0801be;
        public static final int pref_account=0x7f080151;
        public static final int pref_act=0x7f080161;
        public static final int pref_activated_key=0x7f080042;
        public static final int pref_advanced=0x7f080153;
        public static final int pref_advanced_key=0x7f08007d;
        public static final int pref_animation_enable_key=0x7f08004e;
        public static final int pref_animation_enable_title=0x7f080093;
        public static final int pref_audio_hacks_use_galaxys_hack_key=0x7f080029;
        public static final int pref_audio_hacks_use_routing_api_key=0x7f08002a;
        public static final int pref_audio_port_key=0x7f080073;
        public static final int pref_audio_ringtone=0x7f08002c;
        public static final int pref_audio_soft_volume_key=0x7f08002b;
        public static final int pref_audio_use_specific_mode_key=0x7f080028;
        public static final int pref_auth_userid=0x7f08012f;
        public static final int pref_auth_userid_key=0x7f080040;
        public static final int pref_auto_accept_friends_key=0x7f08006f;
        public static final int pref_autostart_key=0x7f080051;
        public static final int pref_background_mode_key=0x7f08006b;
        public static final int pref_blacklist=0x7f080191;
        public static final int pref_busy_forward=0x7f08015c;
        public static final int pref_calibrate_echo_canceller=0x7f080094;
        public static final int pref_call_wait=0x7f08015f;
        public static final int pref_codec_amr_key=0x7f080058;
        public static final int pref_codec_amrwb_key=0x7f080059;
        public static final int pref_codec_g722_key=0x7f080056;
        public static final int pref_codec_g729_key=0x7f080057;
        public static final int pref_codec_gsm_key=0x7f080055;
        public static final int pref_codec_ilbc_key=0x7f08005a;
        public static final int pref_codec_opus_key=0x7f080062;
        public static final int pref_codec_pcma_key=0x7f080053;
        public static final int pref_codec_pcmu_key=0x7f080054;
        public static final int pref_codec_silk12_key=0x7f08005f;
        public static final int pref_codec_silk16_key=0x7f080060;
        public static final int pref_codec_silk24_key=0x7f080061;
        public static final int pref_codec_silk8_key=0x7f08005e;
        public static final int pref_codec_speex16_key=0x7f08005c;
        public static final int pref_codec_speex32_key=0x7f08005d;
        public static final int pref_codec_speex8_key=0x7f08005b;
        public static final int pref_codecs_key=0x7f080063;
        public static final int pref_contact_details=0x7f080159;
        public static final int pref_debug=0x7f080097;
        public static final int pref_debug_key=0x7f080043;
        public static final int pref_default_account=0x7f080092;
        public static final int pref_default_account_key=0x7f08001f;
        public static final int pref_delete_account=0x7f080091;
        public static final int pref_developer=0x7f0801ad;
        public static final int pref_disable_account=0x7f080081;
        public static final int pref_disable_account_key=0x7f08001d;
        public static final int pref_display_name=0x7f080131;
        public static final int pref_display_name_key=0x7f080075;
        public static final int pref_domain=0x7f08009d;
        public static final int pref_domain_key=0x7f08003d;
        public static final int pref_echo_cancellation_key=0x7f080050;
        public static final int pref_echo_canceller_calibration_key=0x7f08003a;
        public static final int pref_email=0x7f08015a;
        public static final int pref_enable_outbound_proxy=0x7f080096;
        public static final int pref_enable_outbound_proxy_key=0x7f080052;
        public static final int pref_escape_plus=0x7f080095;
        public static final int pref_escape_plus_key=0x7f08004f;
        public static final int pref_expire_key=0x7f080077;
        public static final int pref_expire_title=0x7f080121;
        public static final int pref_external=0x7f080158;
        public static final int pref_extra_accounts=0x7f08001e;
        public static final int pref_features=0x7f080156;
        public static final int pref_first_time_linphone_chat_storage=0x7f08007b;
        public static final int pref_force_forward=0x7f08015e;
        public static final int pref_help_auth_userid=0x7f080130;
        public static final int pref_help_display_name=0x7f080132;
        public static final int pref_help_domain=0x7f0800b5;
        public static final int pref_help_outbound_proxy=0x7f0800b3;
        public static final int pref_help_proxy=0x7f0800b2;
        public static final int pref_help_username=0x7f0800b4;
        public static final int pref_ice_enable_key=0x7f080065;
        public static final int pref_image_sharing_server_key=0x7f080070;
        public static final int pref_incoming_call_timeout_key=0x7f080074;
        public static final int pref_internal=0x7f080157;
        public static final int pref_ipv6_key=0x7f08002d;
        public static final int pref_linphone_friend_key=0x7f080033;
        public static final int pref_manage=0x7f08012e;
        public static final int pref_manage_key=0x7f08007e;
        public static final int pref_media_encryption_key=0x7f080067;
        public static final int pref_media_encryption_key_none=0x7f080068;
        public static final int pref_media_encryption_key_srtp=0x7f080069;
        public static final int pref_media_encryption_key_zrtp=0x7f08006a;
        public static final int pref_mob_timeout=0x7f080160;
        public static final int pref_mobile=0x7f08015b;
        public static final int pref_passwd=0x7f08009e;
        public static final int pref_passwd_key=0x7f08003e;
        public static final int pref_personal=0x7f080152;
        public static final int pref_preferred_video_size_key=0x7f08004d;
        public static final int pref_prefix=0x7f08009a;
        public static final int pref_prefix_key=0x7f08003b;
        public static final int pref_proxy=0x7f08009c;
        public static final int pref_proxy_key=0x7f08003c;
        public static final int pref_push_notification_key=0x7f08006e;
        public static final int pref_remote_provisioning_key=0x7f080071;
        public static final int pref_rfc2833_dtmf_key=0x7f080078;
        public static final int pref_ringtone=0x7f080154;
        public static final int pref_ringtone_external=0x7f080185;
        public static final int pref_settings=0x7f080155;
        public static final int pref_settings_key=0x7f080082;
        public static final int pref_sip_port_key=0x7f080039;
        public static final int pref_sipaccount=0x7f0800a0;
        public static final int pref_sipaccount_key=0x7f08007c;
        public static final int pref_sipaccounts_key=0x7f08002f;
        public static final int pref_sipinfo_dtmf_key=0x7f080079;
        public static final int pref_stun_server_key=0x7f080064;
        public static final int pref_transport=0x7f08008d;
        public static final int pref_transport_key=0x7f080034;
        public static final int pref_transport_tcp=0x7f08008f;
        public static final int pref_transport_tcp_key=0x7f080036;
        public static final int pref_transport_tls=0x7f080090;
        public static final int pref_transport_tls_key=0x7f080037;
        public static final int pref_transport_udp=0x7f08008e;
        public static final int pref_transport_udp_key=0x7f080035;
        public static final int pref_transport_use_random_ports_key=0x7f080038;
        public static final int pref_tunnel_host_key=0x7f080025;
        public static final int pref_tunnel_key=0x7f080020;
        public static final int pref_tunnel_mode_key=0x7f080021;
        public static final int pref_tunnel_port_key=0x7f080026;
        public static final int pref_unav_forward=0x7f08015d;
        public static final int pref_upnp_enable_key=0x7f08007a;
        public static final int pref_user_name_key=0x7f080076;
        public static final int pref_user_name_title=0x7f080120;
        public static final int pref_username=0x7f08009f;
        public static final int pref_username_key=0x7f08003f;
        public static final int pref_video_automatically_accept_video_key=0x7f08004a;
        public static final int pref_video_codec_h263_key=0x7f080047;
        public static final int pref_video_codec_h264_key=0x7f080049;
        public static final int pref_video_codec_mpeg4_key=0x7f080048;
        public static final int pref_video_codec_vp8_key=0x7f080066;
        public static final int pref_video_codecs_key=0x7f080032;
        public static final int pref_video_enable_key=0x7f08004c;
        public static final int pref_video_initiate_call_with_video_key=0x7f08004b;
        public static final int pref_video_key=0x7f080031;
        public static final int pref_video_port_key=0x7f080072;
        public static final int pref_video_use_front_camera_key=0x7f080046;
        public static final int pref_whitelist=0x7f080192;
        public static final int pref_wifi_only_key=0x7f080045;
        public static final int pref_wizard_key=0x7f080041;
        public static final int presence_away=0x7f080140;
        public static final int presence_dnd=0x7f080141;
        public static final int presence_in_progress=0x7f080146;
        public static final int presence_offline=0x7f080142;
        public static final int presence_offline_away=0x7f080144;
        public static final int presence_offline_connectivity_error=0x7f080143;
        public static final int presence_offline_dnd=0x7f080145;
        public static final int presence_online=0x7f08013f;
        public static final int push_reg_id_key=0x7f08006c;
        public static final int push_sender_id=0x7f080015;
        public static final int push_sender_id_key=0x7f08006d;
        public static final int question=0x7f0801c4;
        public static final int recordings=0x7f0801c8;
        public static final int ringtone_volume=0x7f08018c;
        public static final int save=0x7f080171;
        public static final int search=0x7f08014d;
        public static final int seconds=0x7f080184;
        public static final int select_file=0x7f0801b9;
        public static final int server_doesnt_respond=0x7f080196;
        public static final int service_name=0x7f080006;
        public static final int setup_account_not_validated=0x7f0800f5;
        public static final int setup_account_validated=0x7f0800f6;
        public static final int setup_apply=0x7f0800ed;
        public static final int setup_check_account_validation=0x7f0800f4;
        public static final int setup_confirm_username=0x7f080138;
        public static final int setup_create=0x7f0800f2;
        public static final int setup_create_account=0x7f08000e;
        public static final int setup_domain_hint=0x7f0800ef;
        public static final int setup_ec_calibration=0x7f080119;
        public static final int setup_email_hint=0x7f0800f1;
        public static final int setup_forced_proxy=0x7f080019;
        public static final int setup_general_account_hint=0x7f080012;
        public static final int setup_key=0x7f080030;
        public static final int setup_linphone_account_hint=0x7f080011;
        public static final int setup_login_generic=0x7f080010;
        public static final int setup_login_linphone=0x7f08000f;
        public static final int setup_password_confirm_hint=0x7f0800f0;
        public static final int setup_password_hint=0x7f0800ee;
        public static final int setup_remote_provisioning=0x7f080134;
        public static final int setup_remote_provisioning_hint=0x7f080135;
        public static final int setup_remote_provisioning_login_hint=0x7f080137;
        public static final int setup_remote_provisioning_url_hint=0x7f080136;
        public static final int setup_username_hint=0x7f080013;
        public static final int setup_validate_account=0x7f0800f3;
        public static final int setup_welcome=0x7f08000d;
        public static final int show_chat_notification=0x7f08019f;
        public static final int sip_address=0x7f08011b;
        public static final int sip_stl=0x7f08018b;
        public static final int skipable_error_service_not_ready=0x7f080088;
        public static final int sms=0x7f08014c;
        public static final int sound_source=0x7f0800a7;
        public static final int speaker=0x7f0801b0;
        public static final int start=0x7f08017c;
        public static final int status_connected=0x7f0800bb;
        public static final int status_error=0x7f0800bd;
        public static final int status_in_progress=0x7f0800bc;
        public static final int status_not_connected=0x7f0800ba;
        public static final int temp_photo_name=0x7f08001b;
        public static final int temp_photo_name_with_date=0x7f08001c;
        public static final int terminate=0x7f08016e;
        public static final int terminate_all_alls=0x7f08016d;
        public static final int this_update_will_reboot_your_phone=0x7f08017a;
        public static final int today=0x7f080127;
        public static final int today_date_format=0x7f080003;
        public static final int tunnel_host=0x7f080014;
        public static final int tunnel_mode_entry_value_3G_only=0x7f080023;
        public static final int tunnel_mode_entry_value_always=0x7f080024;
        public static final int tunnel_mode_entry_value_auto=0x7f080027;
        public static final int tunnel_mode_entry_value_disabled=0x7f080022;
        public static final int typing=0x7f0801d0;
        public static final int unknown_incoming_call_name=0x7f08008c;
        public static final int unread_messages=0x7f08013c;
        public static final int until=0x7f08013e;
        public static final int update=0x7f0800a9;
        public static final int update_connection_error=0x7f0801a1;
        public static final int update_now=0x7f080177;
        public static final int update_source=0x7f08017f;
        public static final int update_will_take_several_minutes=0x7f08017b;
        public static final int update_wms_to_be_able_to_access_voicemail_menu=0x7f0801a4;
        public static final int use_dscp_from_pbx=0x7f0801c9;
        public static final int view=0x7f08016c;
        public static final int voice_message=0x7f08018d;
        public static final int voip_uavailable=0x7f080173;
        public static final int wait=0x7f08012d;
        public static final int wait_dialog_text=0x7f080009;
        public static final int waiting_for_pbx=0x7f08017e;
        public static final int warning_wrong_destination_address=0x7f0800a1;
        public static final int wildixdav_downloading_update=0x7f080183;
        public static final int wired_microphone_gain=0x7f0801ae;
        public static final int wizard_email_incorrect=0x7f0800af;
        public static final int wizard_failed=0x7f0800ab;
        public static final int wizard_password_incorrect=0x7f0800b0;
        public static final int wizard_passwords_unmatched=0x7f0800b1;
        public static final int wizard_server_unavailable=0x7f0800ac;
        public static final int wizard_url=0x7f080018;
        public static final int wizard_username_incorrect=0x7f0800ae;
        public static final int wizard_username_unavailable=0x7f0800ad;
        public static final int wrong_update_source=0x7f0801a0;
        public static final int xmpp_server_doesnt_respond=0x7f080197;
        public static final int yes=0x7f080175;
        public static final int yesterday=0x7f080128;
        public static final int zrtp_accept=0x7f080139;
        public static final int zrtp_deny=0x7f08013a;
        public static final int zrtp_help=0x7f08013b;
    }
    public static final class style {
        public static final int ChatStyleTransoarent=0x7f090009;
        public static final int Default=0x7f090003;
        public static final int DefaultDialog=0x7f09002c;
        public static final int DialerDigit=0x7f090000;
        public static final int FlatStyle=0x7f090008;
        public static final int FullScreen=0x7f090005;
        public static final int NoTitle=0x7f090004;
        public static final int TextAppearance_SlidingTabActive=0x7f090002;
        public static final int TextAppearance_SlidingTabNormal=0x7f090001;
        public static final int active_call=0x7f090026;
        public static final int authorization_edit_text=0x7f090007;
        public static final int black_dialog=0x7f090027;
        public static final int colleague_action_button_container=0x7f09001c;
        public static final int colleague_action_button_left_description=0x7f090018;
        public static final int colleague_action_button_left_holder=0x7f090012;
        public static final int colleague_action_button_left_icon=0x7f090017;
        public static final int colleague_action_button_left_text_container=0x7f09001b;
        public static final int colleague_action_button_left_title=0x7f090019;
        public static final int colleague_action_button_right_description=0x7f090016;
        public static final int colleague_action_button_right_holder=0x7f090013;
        public static final int colleague_action_button_right_icon=0x7f090014;
        public static final int colleague_action_button_single_icon=0x7f090015;
        public static final int colleague_action_button_single_title=0x7f09001a;
        public static final int colleague_section_title=0x7f090011;
        public static final int common_button=0x7f09000c;
        public static final int common_dialog_title=0x7f09000e;
        public static final int common_edit_text=0x7f09000b;
        public static final int common_edit_text_title=0x7f09000a;
        public static final int common_picker_button=0x7f09000d;
        public static final int dt_block=0x7f090028;
        public static final int dt_but_down=0x7f09002a;
        public static final int dt_but_up=0x7f090029;
        public static final int dt_tv=0x7f09002b;
        public static final int pref_item=0x7f09001e;
        public static final int pref_item_button=0x7f090023;
        public static final int pref_item_l=0x7f09002d;
        public static final int pref_item_name=0x7f09001f;
        public static final int pref_item_name_full=0x7f090020;
        public static final int pref_item_submenu=0x7f090024;
        public static final int pref_item_value=0x7f090021;
        public static final int pref_item_value_cb=0x7f090022;
        public static final int pref_title=0x7f09001d;
        public static final int separator_view=0x7f090025;
        public static final int white_absolute_dialog=0x7f090010;
        public static final int white_dialog=0x7f090006;
        public static final int white_dialog_title=0x7f09000f;
    }
    public static final class styleable {
        /** Attributes that can be used with a AddressText.
           <p>Includes the following attributes:</p>
           <table border="2" width="85%" align="center" cellpadding="5">
               <tr><th>Attribute</th><th>Description</th></tr>
               <tr><td><code>{@link #AddressText_wordCalcSize com.belribex.cti2:wordCalcSize}</code></td><td>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</td></tr>
           </table>
           @see #AddressText_wordCalcSize
         */
        public static final int[] AddressText = {
            0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link com.belribex.cti2.R.attr#wordCalcSize}
          attribute's value can be found in the {@link #AddressText} array.


          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          @attr name com.belribex.cti2:wordCalcSize
        */
        public static final int AddressText_wordCalcSize = 0;
        /** Attributes that can be used with a AvatarWithShadow.
           <p>Includes the following attributes:</p>
           <table border="2" width="85%" align="center" cellpadding="5">
               <tr><th>Attribute</th><th>Description</th></tr>
               <tr><td><code>{@link #AvatarWithShadow_picture com.belribex.cti2:picture}</code></td><td>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</td></tr>
           </table>
           @see #AvatarWithShadow_picture
         */
        public static final int[] AvatarWithShadow = {
            0x7f010003
        };
        /**
          <p>This symbol is the offset where the {@link com.belribex.cti2.R.attr#picture}
          attribute's value can be found in the {@link #AvatarWithShadow} array.


          <p>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          @attr name com.belribex.cti2:picture
        */
        public static final int AvatarWithShadow_picture = 0;
        /** Attributes that can be used with a Numpad.
           <p>Includes the following attributes:</p>
           <table border="2" width="85%" align="center" cellpadding="5">
               <tr><th>Attribute</th><th>Description</th></tr>
               <tr><td><code>{@link #Numpad_play_dtmf com.belribex.cti2:play_dtmf}</code></td><td>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</td></tr>
           </table>
           @see #Numpad_play_dtmf
         */
        public static final int[] Numpad = {
            0x7f010005
        };
        /**
          <p>This symbol is the offset where the {@link com.belribex.cti2.R.attr#play_dtmf}
          attribute's value can be found in the {@link #Numpad} array.


          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          @attr name com.belribex.cti2:play_dtmf
        */
        public static final int Numpad_play_dtmf = 0;
        /** Attributes that can be used with a SlidingDrawer.
           <p>Includes the following attributes:</p>
           <table border="2" width="85%" align="center" cellpadding="5">
               <tr><th>Attribute</th><th>Description</th></tr>
               <tr><td><code>{@link #SlidingDrawer_content com.belribex.cti2:content}</code></td><td>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</td></tr>
           <tr><td><code>{@link #SlidingDrawer_direction com.belribex.cti2:direction}</code></td><td>Must be an integer value, such as "<code>0</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</td></tr>
           <tr><td><code>{@link #SlidingDrawer_handle com.belribex.cti2:handle}</code></td><td>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".</td></tr>
           </table>
           @see #SlidingDrawer_content
           @see #SlidingDrawer_direction
           @see #SlidingDrawer_handle
         */
        public static final int[] SlidingDrawer = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.belribex.cti2.R.attr#content}
          attribute's value can be found in the {@link #SlidingDrawer} array.


          <p>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          @attr name com.belribex.cti2:content
        */
        public static final int SlidingDrawer_content = 2;
        /**
          <p>This symbol is the offset where the {@link com.belribex.cti2.R.attr#direction}
          attribute's value can be found in the {@link #SlidingDrawer} array.


          <p>Must be an integer value, such as "<code>0</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          @attr name com.belribex.cti2:direction
        */
        public static final int SlidingDrawer_direction = 0;
        /**
          <p>This symbol is the offset where the {@link com.belribex.cti2.R.attr#handle}
          attribute's value can be found in the {@link #SlidingDrawer} array.


          <p>Must be a reference to another
resource, in the form "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          @attr name com.belribex.cti2:handle
        */
        public static final int SlidingDrawer_handle = 1;
        /** Attributes that can be used with a SlidingTab.
           <p>Includes the following attributes:</p>
           <table border="2" width="85%" align="center" cellpadding="5">
               <tr><th>Attribute</th><th>Description</th></tr>
               <tr><td><code>{@link #SlidingTab_orientation com.belribex.cti2:orientation}</code></td><td>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>vertical</code></td><td>0</td><td></td></tr>
<tr><td><code>horizontal</code></td><td>1</td><td></td></tr>
</table></td></tr>
           </table>
           @see #SlidingTab_orientation
         */
        public static final int[] SlidingTab = {
            0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link com.belribex.cti2.R.attr#orientation}
          attribute's value can be found in the {@link #SlidingTab} array.


          <p>Must be one of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>vertical</code></td><td>0</td><td></td></tr>
<tr><td><code>horizontal</code></td><td>1</td><td></td></tr>
</table>
          @attr name com.belribex.cti2:orientation
        */
        public static final int SlidingTab_orientation = 0;
    }
    public static final class xml {
        public static final int account_preferences=0x7f050000;
        public static final int authenticator=0x7f050001;
    }
}
