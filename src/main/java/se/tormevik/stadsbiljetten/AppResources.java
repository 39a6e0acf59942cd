/*
 * A table of named integer constants for image-style items, with no logic and no state that
 * changes. Callers pass a name such as AppResources.Drawable.splash wherever an integer identifier
 * is expected. Every value lies between 0x7f020000 and 0x7f020134 and no two are equal. Because
 * each field is a static final int set from a literal, the Java compiler copies the number into
 * any class that reads it. If a number here is changed, code that reads it keeps the old number
 * until that code is compiled again.
 */
package se.tormevik.stadsbiljetten;

/**
 * Outer holder whose only member is the nested Drawable table; it is final, so it cannot be
 * subclassed. Its constants are reached by class name, as AppResources.Drawable.name, and never
 * through an instance.
 */
public final class AppResources
{
	public static final class Drawable
	{
		public static final int abc_ab_share_pack_mtrl_alpha = 0x7f020000;
		public static final int abc_btn_borderless_material = 0x7f020001;
		public static final int abc_btn_check_material = 0x7f020002;
		public static final int abc_btn_check_to_on_mtrl_000 = 0x7f020003;
		public static final int abc_btn_check_to_on_mtrl_015 = 0x7f020004;
		public static final int abc_btn_default_mtrl_shape = 0x7f020005;
		public static final int abc_btn_radio_material = 0x7f020006;
		public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f020007;
		public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f020008;
		public static final int abc_btn_rating_star_off_mtrl_alpha = 0x7f020009;
		public static final int abc_btn_rating_star_on_mtrl_alpha = 0x7f02000a;
		public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f02000b;
		public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f02000c;
		public static final int abc_cab_background_internal_bg = 0x7f02000d;
		public static final int abc_cab_background_top_material = 0x7f02000e;
		public static final int abc_cab_background_top_mtrl_alpha = 0x7f02000f;
		public static final int abc_dialog_material_background_dark = 0x7f020010;
		public static final int abc_dialog_material_background_light = 0x7f020011;
		public static final int abc_edit_text_material = 0x7f020012;
		public static final int abc_ic_ab_back_mtrl_am_alpha = 0x7f020013;
		public static final int abc_ic_clear_mtrl_alpha = 0x7f020014;
		public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f020015;
		public static final int abc_ic_go_search_api_mtrl_alpha = 0x7f020016;
		public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f020017;
		public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f020018;
		public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 0x7f020019;
		public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f02001a;
		public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f02001b;
		public static final int abc_ic_menu_share_mtrl_alpha = 0x7f02001c;
		public static final int abc_ic_search_api_mtrl_alpha = 0x7f02001d;
		public static final int abc_ic_voice_search_api_mtrl_alpha = 0x7f02001e;
		public static final int abc_item_background_holo_dark = 0x7f02001f;
		public static final int abc_item_background_holo_light = 0x7f020020;
		public static final int abc_list_divider_mtrl_alpha = 0x7f020021;
		public static final int abc_list_focused_holo = 0x7f020022;
		public static final int abc_list_longpressed_holo = 0x7f020023;
		public static final int abc_list_pressed_holo_dark = 0x7f020024;
		public static final int abc_list_pressed_holo_light = 0x7f020025;
		public static final int abc_list_selector_background_transition_holo_dark = 0x7f020026;
		public static final int abc_list_selector_background_transition_holo_light = 0x7f020027;
		public static final int abc_list_selector_disabled_holo_dark = 0x7f020028;
		public static final int abc_list_selector_disabled_holo_light = 0x7f020029;
		public static final int abc_list_selector_holo_dark = 0x7f02002a;
		public static final int abc_list_selector_holo_light = 0x7f02002b;
		public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f02002c;
		public static final int abc_popup_background_mtrl_mult = 0x7f02002d;
		public static final int abc_ratingbar_full_material = 0x7f02002e;
		public static final int abc_spinner_mtrl_am_alpha = 0x7f02002f;
		public static final int abc_spinner_textfield_background_material = 0x7f020030;
		public static final int abc_switch_thumb_material = 0x7f020031;
		public static final int abc_switch_track_mtrl_alpha = 0x7f020032;
		public static final int abc_tab_indicator_material = 0x7f020033;
		public static final int abc_tab_indicator_mtrl_alpha = 0x7f020034;
		public static final int abc_text_cursor_mtrl_alpha = 0x7f020035;
		public static final int abc_textfield_activated_mtrl_alpha = 0x7f020036;
		public static final int abc_textfield_default_mtrl_alpha = 0x7f020037;
		public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f020038;
		public static final int abc_textfield_search_default_mtrl_alpha = 0x7f020039;
		public static final int abc_textfield_search_material = 0x7f02003a;
		public static final int above_shadow = 0x7f02003b;
		public static final int above_shadow_tabbar = 0x7f02003c;
		public static final int background_tab = 0x7f02003d;
		public static final int below_shadow = 0x7f02003e;
		public static final int bg_gray_smooth_rectangle_outline = 0x7f02003f;
		public static final int bg_green_smooth_rectangle_outline = 0x7f020040;
		public static final int bim_circle = 0x7f020041;
		public static final int btn_text_color = 0x7f020042;
		public static final int buy_btn_style = 0x7f020043;
		/**
		 * This entry sits inside the main run but does not follow it. Its neighbours are
		 * buy_btn_style at 0x7f020043 and card_dashed_bkg at 0x7f020044, with no value between
		 * them, while this one is 0x7f02012c. It is the first of the nine values placed above the
		 * end of the run, one past wi_storm_showers at 0x7f02012b. Its value cannot be worked out
		 * from its position in the list.
		 */
		public static final int buy_ticket_btn_grayed_out = 0x7f02012c;
		public static final int card_dashed_bkg = 0x7f020044;
		public static final int card_mastercard_bkg = 0x7f020045;
		public static final int card_unknown_bkg = 0x7f020046;
		public static final int card_visa_bkg = 0x7f020047;
		public static final int change_city_btn_selector = 0x7f020048;
		public static final int change_city_neutral = 0x7f020049;
		public static final int change_city_pressed = 0x7f02004a;
		public static final int checkmark = 0x7f02004b;
		public static final int checkmark_green = 0x7f02004c;
		public static final int child_stripe = 0x7f02004d;
		public static final int child_ticket_bg = 0x7f02004e;
		public static final int circle = 0x7f02004f;
		public static final int circle_alpha = 0x7f020050;
		public static final int circle_alpha_info = 0x7f020051;
		/**
		 * The city_id entries are ordered as text, not as numbers, so city_id_10 comes straight
		 * after city_id_1. As a result city_id_1 is 0x7f020052, city_id_10 is 0x7f020053 and
		 * city_id_2 is 0x7f020054. Code that builds an identifier by adding a city number to
		 * city_id_1 would get the wrong entry. For example, 0x7f020052 plus 1 gives the value of
		 * city_id_10, not city_id_2. Each name has to be looked up on its own.
		 */
		public static final int city_id_1 = 0x7f020052;
		/**
		 * This entry is 0x7f020053 and falls between city_id_1 and city_id_2 in both its value and
		 * its place in the list. The nine entries city_id_2 to city_id_9 follow at 0x7f020054 to
		 * 0x7f02005b.
		 */
		public static final int city_id_10 = 0x7f020053;
		public static final int city_id_2 = 0x7f020054;
		public static final int city_id_3 = 0x7f020055;
		public static final int city_id_4 = 0x7f020056;
		public static final int city_id_5 = 0x7f020057;
		public static final int city_id_6 = 0x7f020058;
		public static final int city_id_7 = 0x7f020059;
		public static final int city_id_8 = 0x7f02005a;
		public static final int city_id_9 = 0x7f02005b;
		public static final int com_facebook_button_background = 0x7f02005c;
		public static final int com_facebook_button_icon = 0x7f02005d;
		public static final int com_facebook_button_like_background = 0x7f02005e;
		public static final int com_facebook_button_like_icon_selected = 0x7f02005f;
		public static final int com_facebook_button_login_silver_background = 0x7f020060;
		public static final int com_facebook_button_send_background = 0x7f020061;
		public static final int com_facebook_button_send_icon = 0x7f020062;
		public static final int com_facebook_close = 0x7f020063;
		public static final int com_facebook_profile_picture_blank_portrait = 0x7f020064;
		public static final int com_facebook_profile_picture_blank_square = 0x7f020065;
		public static final int com_facebook_tooltip_black_background = 0x7f020066;
		public static final int com_facebook_tooltip_black_bottomnub = 0x7f020067;
		public static final int com_facebook_tooltip_black_topnub = 0x7f020068;
		public static final int com_facebook_tooltip_black_xout = 0x7f020069;
		public static final int com_facebook_tooltip_blue_background = 0x7f02006a;
		public static final int com_facebook_tooltip_blue_bottomnub = 0x7f02006b;
		public static final int com_facebook_tooltip_blue_topnub = 0x7f02006c;
		public static final int com_facebook_tooltip_blue_xout = 0x7f02006d;
		public static final int common_full_open_on_phone = 0x7f02006e;
		public static final int common_ic_googleplayservices = 0x7f02006f;
		public static final int common_signin_btn_icon_dark = 0x7f020070;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f020071;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020072;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020073;
		public static final int common_signin_btn_icon_disabled_light = 0x7f020074;
		public static final int common_signin_btn_icon_focus_dark = 0x7f020075;
		public static final int common_signin_btn_icon_focus_light = 0x7f020076;
		public static final int common_signin_btn_icon_light = 0x7f020077;
		public static final int common_signin_btn_icon_normal_dark = 0x7f020078;
		public static final int common_signin_btn_icon_normal_light = 0x7f020079;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f02007a;
		public static final int common_signin_btn_icon_pressed_light = 0x7f02007b;
		public static final int common_signin_btn_text_dark = 0x7f02007c;
		public static final int common_signin_btn_text_disabled_dark = 0x7f02007d;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f02007e;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f02007f;
		public static final int common_signin_btn_text_disabled_light = 0x7f020080;
		public static final int common_signin_btn_text_focus_dark = 0x7f020081;
		public static final int common_signin_btn_text_focus_light = 0x7f020082;
		public static final int common_signin_btn_text_light = 0x7f020083;
		public static final int common_signin_btn_text_normal_dark = 0x7f020084;
		public static final int common_signin_btn_text_normal_light = 0x7f020085;
		public static final int common_signin_btn_text_pressed_dark = 0x7f020086;
		public static final int common_signin_btn_text_pressed_light = 0x7f020087;
		public static final int credit_card_chip_gold = 0x7f020088;
		public static final int credit_card_chip_silver = 0x7f020089;
		public static final int credit_card_mastercard_small = 0x7f02008a;
		public static final int credit_card_visa_small = 0x7f02008b;
		public static final int custom_tabbar_contact_btn_selector = 0x7f02008c;
		public static final int custom_tabbar_left_btn_selector = 0x7f02008d;
		public static final int custom_tabbar_left_pressed = 0x7f02008e;
		public static final int custom_tabbar_left_selected = 0x7f02008f;
		public static final int custom_tabbar_left_unselected = 0x7f020090;
		public static final int custom_tabbar_right_btn_selector = 0x7f020091;
		public static final int custom_tabbar_right_pressed = 0x7f020092;
		public static final int custom_tabbar_right_selected = 0x7f020093;
		public static final int custom_tabbar_right_unselected = 0x7f020094;
		public static final int custom_tabbar_settings_btn_selector = 0x7f020095;
		public static final int edit_text_row_style = 0x7f020096;
		public static final int edittext_border = 0x7f020097;
		public static final int edittext_border_pressed = 0x7f020098;
		public static final int ferry_icon = 0x7f020099;
		public static final int flag_england = 0x7f02009a;
		public static final int flag_germany = 0x7f02009b;
		public static final int flag_sweden = 0x7f02009c;
		/**
		 * This is the second entry outside the run, at 0x7f02012d. The entries around it keep the
		 * run going without a gap: flag_sweden is 0x7f02009c and green_btn_drawable is 0x7f02009d.
		 * Its number is therefore far from theirs even though it sits between them in the list.
		 */
		public static final int grayDrawable = 0x7f02012d;
		public static final int green_btn_drawable = 0x7f02009d;
		public static final int green_btn_drawable_pressed = 0x7f02009e;
		public static final int green_btn_selector = 0x7f02009f;
		public static final int hh = 0x7f0200a0;
		public static final int hh_green = 0x7f0200a1;
		public static final int hh_right = 0x7f0200a2;
		public static final int hh_right_green = 0x7f0200a3;
		public static final int ic_action_call = 0x7f0200a4;
		public static final int ic_action_cancel = 0x7f0200a5;
		public static final int ic_action_help = 0x7f0200a6;
		public static final int ic_action_help_sel = 0x7f0200a7;
		public static final int ic_action_settings = 0x7f0200a8;
		public static final int ic_back = 0x7f0200a9;
		public static final int ic_plusone_medium_off_client = 0x7f0200aa;
		public static final int ic_plusone_small_off_client = 0x7f0200ab;
		public static final int ic_plusone_standard_off_client = 0x7f0200ac;
		public static final int ic_plusone_tall_off_client = 0x7f0200ad;
		public static final int ic_remove_cross_icon = 0x7f0200ae;
		public static final int indi = 0x7f0200af;
		public static final int kb_black_drawable = 0x7f02012e;
		public static final int kb_blue_drawable = 0x7f02012f;
		public static final int kb_light_blue_drawable = 0x7f020130;
		public static final int kb_orange_drawable = 0x7f020131;
		public static final int kb_orange_drawable_sel = 0x7f020132;
		public static final int kb_red_drawable = 0x7f020133;
		public static final int klarna_logo = 0x7f0200b0;
		public static final int klarna_simplified_buying_logo = 0x7f0200b1;
		public static final int messenger_bubble_large_blue = 0x7f0200b2;
		public static final int messenger_bubble_large_white = 0x7f0200b3;
		public static final int messenger_bubble_small_blue = 0x7f0200b4;
		public static final int messenger_bubble_small_white = 0x7f0200b5;
		public static final int messenger_button_blue_bg_round = 0x7f0200b6;
		public static final int messenger_button_blue_bg_selector = 0x7f0200b7;
		public static final int messenger_button_send_round_shadow = 0x7f0200b8;
		public static final int messenger_button_white_bg_round = 0x7f0200b9;
		public static final int messenger_button_white_bg_selector = 0x7f0200ba;
		public static final int mini_guide_payment_settings = 0x7f0200bb;
		public static final int onboarding_archive = 0x7f0200bc;
		public static final int onboarding_choose_town = 0x7f0200bd;
		public static final int onboarding_step_credit_card = 0x7f0200be;
		public static final int onboarding_step_quick_and_advanced = 0x7f0200bf;
		public static final int onboarding_ticket_archive = 0x7f0200c0;
		public static final int overflow_btn_selector = 0x7f0200c1;
		public static final int passcode_back_icon = 0x7f0200c2;
		public static final int passcode_back_icon_sel = 0x7f0200c3;
		public static final int passcode_close_icon = 0x7f0200c4;
		public static final int passcode_close_icon_sel = 0x7f0200c5;
		public static final int passcode_delete_icon = 0x7f0200c6;
		public static final int passcode_delete_icon_sel = 0x7f0200c7;
		public static final int payment_confirmation_failed = 0x7f0200c8;
		public static final int payment_confirmation_save_credit_card_icon = 0x7f0200c9;
		public static final int payment_confirmation_save_credit_card_icon_sel = 0x7f0200ca;
		public static final int payment_confirmation_send_receipt_icon = 0x7f0200cb;
		public static final int payment_confirmation_send_receipt_icon_sel = 0x7f0200cc;
		public static final int payment_confirmation_succeeded = 0x7f0200cd;
		public static final int pin_code_back_btn_selector = 0x7f0200ce;
		public static final int pin_code_btn_drawable = 0x7f0200cf;
		public static final int pin_code_btn_drawable_sel = 0x7f0200d0;
		public static final int pin_code_btn_selector = 0x7f0200d1;
		public static final int pin_code_close_btn_selector = 0x7f0200d2;
		public static final int pin_code_delete_btn_selector = 0x7f0200d3;
		public static final int powered_by_google_dark = 0x7f0200d4;
		public static final int powered_by_google_light = 0x7f0200d5;
		public static final int purchase_ticket_add_selector = 0x7f0200d6;
		public static final int purchase_ticket_remove_selector = 0x7f0200d7;
		public static final int purchase_tickets_add = 0x7f0200d8;
		public static final int purchase_tickets_add_grey = 0x7f0200d9;
		public static final int purchase_tickets_add_sel = 0x7f0200da;
		public static final int purchase_tickets_remove = 0x7f0200db;
		public static final int purchase_tickets_remove_button_sel = 0x7f0200dc;
		public static final int purchase_tickets_remove_grey = 0x7f0200dd;
		public static final int quick_purchase_btn_selector = 0x7f0200de;
		public static final int quick_purchase_ticket_type_adult = 0x7f0200df;
		public static final int quick_purchase_ticket_type_child = 0x7f0200e0;
		public static final int quick_purchase_ticket_type_duo_family = 0x7f0200e1;
		public static final int receipt_trash_icon = 0x7f0200e2;
		public static final int rectangle = 0x7f0200e3;
		public static final int red_btn_drawable = 0x7f0200e4;
		public static final int red_btn_drawable_pressed = 0x7f0200e5;
		public static final int red_btn_selector = 0x7f0200e6;
		public static final int tormevik_icon = 0x7f0200e7;
		public static final int tormevik_logo_large = 0x7f0200e8;
		public static final int tormevik_logo_ticket_front = 0x7f0200e9;
		public static final int tormevik_ticket_background_texture = 0x7f0200ea;
		public static final int tormevik_ticket_border_overlay = 0x7f0200eb;
		public static final int tormevik_ticket_expired_overlay = 0x7f0200ec;
		public static final int tormevik_ticket_phone = 0x7f0200ed;
		public static final int tormevik_ticket_validity_bg_left = 0x7f0200ee;
		public static final int tormevik_ticket_validity_bg_middle = 0x7f0200ef;
		public static final int tormevik_ticket_validity_bg_right = 0x7f0200f0;
		public static final int tormevik_ticket_verification_arrow = 0x7f0200f1;
		public static final int tormevik_verification_border_frame = 0x7f0200f2;
		public static final int splash = 0x7f0200f3;
		public static final int st_logo = 0x7f0200f4;
		public static final int tab_indicator = 0x7f0200f5;
		public static final int tabbar_icon_contact = 0x7f0200f6;
		public static final int tabbar_icon_contact_sel = 0x7f0200f7;
		/**
		 * tabbar_icon_setting_sel (0x7f0200f8) and tabbar_icon_settings_sel (0x7f0200fa) are
		 * separate constants that differ by one letter, with tabbar_icon_settings between them at
		 * 0x7f0200f9. Using one name in place of the other compiles without error but gives a
		 * different identifier.
		 */
		public static final int tabbar_icon_setting_sel = 0x7f0200f8;
		public static final int tabbar_icon_settings = 0x7f0200f9;
		public static final int tabbar_icon_settings_sel = 0x7f0200fa;
		public static final int tabs_pattern = 0x7f0200fb;
		public static final int ticket_back_ticket_header_bg = 0x7f0200fc;
		public static final int ticket_bg = 0x7f0200fd;
		public static final int ticket_contact_information_bg = 0x7f0200fe;
		public static final int ticket_front_number_bg = 0x7f0200ff;
		public static final int ticket_list_back_zone_divider = 0x7f020100;
		public static final int ticket_list_row_selector_bg = 0x7f020101;
		public static final int ticket_purchase_confirm_save_card_selector = 0x7f020102;
		public static final int ticket_purchase_confirm_send_receipt_selector = 0x7f020103;
		public static final int ticket_purchase_nbr_bg = 0x7f020104;
		public static final int ticket_purchase_return_ticket_bg = 0x7f020105;
		public static final int ticket_template_remaining_time_bg = 0x7f020106;
		public static final int ticket_template_remaining_time_expired_bg = 0x7f020107;
		public static final int travel_type_adult = 0x7f020108;
		public static final int travel_type_adult_small = 0x7f020109;
		public static final int travel_type_adult_ticket = 0x7f02010a;
		public static final int travel_type_child = 0x7f02010b;
		public static final int travel_type_child_ticket = 0x7f02010c;
		public static final int travel_type_default = 0x7f02010d;
		public static final int travel_type_duo_family = 0x7f02010e;
		public static final int travel_type_duo_family_black = 0x7f02010f;
		public static final int travel_type_duo_family_black_small = 0x7f020110;
		public static final int travel_type_duo_family_ticket = 0x7f020111;
		public static final int travel_type_multiplier = 0x7f020112;
		public static final int travel_type_skolungdom_black = 0x7f020113;
		public static final int travel_type_skolungdom_black_small = 0x7f020114;
		public static final int vpi__tab_indicator = 0x7f020115;
		public static final int vpi__tab_selected_focused_holo = 0x7f020116;
		public static final int vpi__tab_selected_holo = 0x7f020117;
		public static final int vpi__tab_selected_pressed_holo = 0x7f020118;
		public static final int vpi__tab_unselected_focused_holo = 0x7f020119;
		public static final int vpi__tab_unselected_holo = 0x7f02011a;
		public static final int vpi__tab_unselected_pressed_holo = 0x7f02011b;
		public static final int welcome_background = 0x7f02011c;
		/**
		 * This is the last entry outside the run and the highest value in the table, 0x7f020134.
		 * Its neighbours stay in the run: welcome_background is 0x7f02011c and wi_cloudy is
		 * 0x7f02011d. The next unused value after this one is 0x7f020135.
		 */
		public static final int whiteDrawable = 0x7f020134;
		public static final int wi_cloudy = 0x7f02011d;
		public static final int wi_day_cloudy = 0x7f02011e;
		public static final int wi_day_showers = 0x7f02011f;
		public static final int wi_day_snow = 0x7f020120;
		public static final int wi_day_snow_thunderstorm = 0x7f020121;
		public static final int wi_day_storm_showers = 0x7f020122;
		public static final int wi_day_sunny = 0x7f020123;
		public static final int wi_fog = 0x7f020124;
		public static final int wi_night_snow_thunderstorm = 0x7f020125;
		public static final int wi_rain = 0x7f020126;
		public static final int wi_rain_mix = 0x7f020127;
		public static final int wi_sleet = 0x7f020128;
		public static final int wi_snow = 0x7f020129;
		public static final int wi_sprinkles = 0x7f02012a;
		public static final int wi_storm_showers = 0x7f02012b;
	}
}
