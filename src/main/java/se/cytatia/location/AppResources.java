/*
 * Holds fixed Android resource ids as int constants in two nested holder classes, one for
 * dimensions and one for colors, so code can pass them to lookups such as Resources.getDimension
 * and getColor; LocationActivity reads Dimension.actionBarSize and Color.st_green this way. A
 * lookup goes only by the number, never by the field name, so a name can change freely. A value
 * must stay equal to the id the packaged resource table gives that resource, or the lookup finds
 * another entry or throws Resources.NotFoundException. In the standard Android id layout the top
 * byte names the package and the next byte the type, which is why every Dimension value starts
 * 0x7f0a and every Color value 0x7f0e. No method is declared and nothing is computed.
 */
package se.cytatia.location;

/**
 * Resource ids used by this package.
 */
public final class AppResources {

    /**
     * Dimension ids are read with Resources.getDimension, which returns a pixel size as a float,
     * so callers cast or round it. Fields appear in alphabetical order, not id order: the first
     * field holds 0x7f0a001b while the second holds the smaller 0x7f0a000f, so an id cannot be
     * inferred from a field's position.
     */
    public static final class Dimension {

        /**
         * The action bar entries are scattered between 0x7f0a000f and 0x7f0a002e rather than
         * forming one run.
         */
        public static final int abc_action_bar_content_inset_material = 0x7f0a001b;
        public static final int abc_action_bar_default_height_material = 0x7f0a000f;
        public static final int abc_action_bar_default_padding_material = 0x7f0a0010;
        public static final int abc_action_bar_icon_vertical_padding_material = 0x7f0a0026;
        public static final int abc_action_bar_navigation_padding_start_material = 0x7f0a001c;
        public static final int abc_action_bar_overflow_padding_end_material = 0x7f0a001d;
        public static final int abc_action_bar_overflow_padding_start_material = 0x7f0a0027;
        public static final int abc_action_bar_progress_bar_size = 0x7f0a0011;
        public static final int abc_action_bar_stacked_max_height = 0x7f0a0028;
        public static final int abc_action_bar_stacked_tab_max_width = 0x7f0a0029;
        public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f0a002a;
        public static final int abc_action_bar_subtitle_top_margin_material = 0x7f0a002b;
        public static final int abc_action_button_min_height_material = 0x7f0a002c;
        public static final int abc_action_button_min_width_material = 0x7f0a002d;
        public static final int abc_action_button_min_width_overflow_material = 0x7f0a002e;
        /**
         * Holds 0x7f0a0002, the smallest Dimension id in this class.
         */
        public static final int abc_alert_dialog_button_bar_height = 0x7f0a0002;
        public static final int abc_button_inset_horizontal_material = 0x7f0a002f;
        public static final int abc_button_inset_vertical_material = 0x7f0a0030;
        public static final int abc_button_padding_horizontal_material = 0x7f0a0031;
        public static final int abc_button_padding_vertical_material = 0x7f0a0032;
        /**
         * Numerically this id, 0x7f0a0014, and abc_search_view_text_min_width at 0x7f0a0015 sit
         * right after the two toolbar text sizes at 0x7f0a0012 and 0x7f0a0013, though they are
         * declared far apart.
         */
        public static final int abc_config_prefDialogWidth = 0x7f0a0014;
        /**
         * From here down to abc_search_view_preferred_width the ids rise by exactly one per field,
         * 0x7f0a0033 through 0x7f0a0046, twenty values, so this stretch is ordered both
         * alphabetically and numerically.
         */
        public static final int abc_control_corner_material = 0x7f0a0033;
        public static final int abc_control_inset_material = 0x7f0a0034;
        public static final int abc_control_padding_material = 0x7f0a0035;
        public static final int abc_dialog_list_padding_vertical_material = 0x7f0a0036;
        public static final int abc_dialog_min_width_major = 0x7f0a0037;
        public static final int abc_dialog_min_width_minor = 0x7f0a0038;
        public static final int abc_dialog_padding_material = 0x7f0a0039;
        public static final int abc_dialog_padding_top_material = 0x7f0a003a;
        public static final int abc_disabled_alpha_material_dark = 0x7f0a003b;
        public static final int abc_disabled_alpha_material_light = 0x7f0a003c;
        public static final int abc_dropdownitem_icon_width = 0x7f0a003d;
        public static final int abc_dropdownitem_text_padding_left = 0x7f0a003e;
        public static final int abc_dropdownitem_text_padding_right = 0x7f0a003f;
        public static final int abc_edit_text_inset_bottom_material = 0x7f0a0040;
        public static final int abc_edit_text_inset_horizontal_material = 0x7f0a0041;
        public static final int abc_edit_text_inset_top_material = 0x7f0a0042;
        public static final int abc_floating_window_z = 0x7f0a0043;
        public static final int abc_list_item_padding_horizontal_material = 0x7f0a0044;
        public static final int abc_panel_menu_list_width = 0x7f0a0045;
        public static final int abc_search_view_preferred_width = 0x7f0a0046;
        public static final int abc_search_view_text_min_width = 0x7f0a0015;
        /**
         * Holds 0x7f0a0023, just after the five bar sizes at 0x7f0a001e to 0x7f0a0022.
         */
        public static final int abc_switch_padding = 0x7f0a0023;
        /**
         * The text size ids continue one per field from 0x7f0a0047 to 0x7f0a0055, skipping only
         * the two _toolbar fields, which hold 0x7f0a0012 and 0x7f0a0013.
         */
        public static final int abc_text_size_body_1_material = 0x7f0a0047;
        public static final int abc_text_size_body_2_material = 0x7f0a0048;
        public static final int abc_text_size_button_material = 0x7f0a0049;
        public static final int abc_text_size_caption_material = 0x7f0a004a;
        public static final int abc_text_size_display_1_material = 0x7f0a004b;
        public static final int abc_text_size_display_2_material = 0x7f0a004c;
        public static final int abc_text_size_display_3_material = 0x7f0a004d;
        public static final int abc_text_size_display_4_material = 0x7f0a004e;
        public static final int abc_text_size_headline_material = 0x7f0a004f;
        public static final int abc_text_size_large_material = 0x7f0a0050;
        public static final int abc_text_size_medium_material = 0x7f0a0051;
        public static final int abc_text_size_menu_material = 0x7f0a0052;
        public static final int abc_text_size_small_material = 0x7f0a0053;
        public static final int abc_text_size_subhead_material = 0x7f0a0054;
        public static final int abc_text_size_subtitle_material_toolbar = 0x7f0a0012;
        public static final int abc_text_size_title_material = 0x7f0a0055;
        public static final int abc_text_size_title_material_toolbar = 0x7f0a0013;
        /**
         * Declared as a blank final and set in the static block below, so unlike the other fields
         * it is not a compile-time constant: the compiler does not copy its value into
         * LocationActivity, which reads it at run time, and it cannot serve as a switch case
         * label.
         */
        public static final int actionBarSize;
        /**
         * The five bar sizes, actionBarSize, bottomTabBarSize, customTabBarSize, shadowBarSize and
         * tabBarSize, take consecutive ids 0x7f0a001e to 0x7f0a0022, even though alphabetical
         * order spreads them through the class.
         */
        public static final int bottomTabBarSize = 0x7f0a001f;
        /**
         * After the text sizes the ids jump to 0x7f0a0057; no field in this class holds
         * 0x7f0a0056.
         */
        public static final int bottom_ellipsis_height = 0x7f0a0057;
        public static final int bottom_text_size = 0x7f0a0058;
        public static final int cardview_compat_inset_shadow = 0x7f0a0059;
        public static final int cardview_default_elevation = 0x7f0a005a;
        public static final int cardview_default_radius = 0x7f0a005b;
        public static final int customTabBarSize = 0x7f0a0020;
        /**
         * The fifteen default_ fields run without a gap from 0x7f0a0070 to 0x7f0a007e in
         * declaration order.
         */
        public static final int default_circle_indicator_radius = 0x7f0a0070;
        public static final int default_circle_indicator_stroke_width = 0x7f0a0071;
        public static final int default_line_indicator_gap_width = 0x7f0a0072;
        public static final int default_line_indicator_line_width = 0x7f0a0073;
        public static final int default_line_indicator_stroke_width = 0x7f0a0074;
        public static final int default_padding_bottom = 0x7f0a0075;
        public static final int default_padding_top = 0x7f0a0076;
        public static final int default_title_indicator_clip_padding = 0x7f0a0077;
        public static final int default_title_indicator_footer_indicator_height = 0x7f0a0078;
        public static final int default_title_indicator_footer_indicator_underline_padding = 0x7f0a0079;
        public static final int default_title_indicator_footer_line_height = 0x7f0a007a;
        public static final int default_title_indicator_footer_padding = 0x7f0a007b;
        public static final int default_title_indicator_text_size = 0x7f0a007c;
        public static final int default_title_indicator_title_padding = 0x7f0a007d;
        public static final int default_title_indicator_top_padding = 0x7f0a007e;
        /**
         * The four dialog_fixed_ sizes fill 0x7f0a0016 to 0x7f0a0019, directly after
         * abc_search_view_text_min_width at 0x7f0a0015.
         */
        public static final int dialog_fixed_height_major = 0x7f0a0016;
        public static final int dialog_fixed_height_minor = 0x7f0a0017;
        public static final int dialog_fixed_width_major = 0x7f0a0018;
        public static final int dialog_fixed_width_minor = 0x7f0a0019;
        /**
         * These two are separate entries from abc_disabled_alpha_material_dark and _light at
         * 0x7f0a003b and 0x7f0a003c, so using one name in place of the other looks up a different
         * resource.
         */
        public static final int disabled_alpha_material_dark = 0x7f0a007f;
        public static final int disabled_alpha_material_light = 0x7f0a0080;
        /**
         * The last plain sizes continue the run from 0x7f0a0081 to 0x7f0a0084, after the disabled
         * alpha pair.
         */
        public static final int floating_label_text_size = 0x7f0a0081;
        public static final int inner_components_spacing = 0x7f0a0082;
        public static final int inner_padding_left = 0x7f0a0083;
        public static final int inner_padding_right = 0x7f0a0084;
        public static final int shadowBarSize = 0x7f0a0021;
        public static final int tabBarSize = 0x7f0a0022;

        static {
            // Runs once, when Dimension is first initialized and before any read of actionBarSize
            // returns, so callers see 0x7f0a001e rather than the default 0.
            actionBarSize = 0x7f0a001e;
        }
    }

    /**
     * Color ids are read with Resources.getColor, which returns a packed ARGB int;
     * LocationActivity passes that int straight to the status bar tint. As in Dimension, fields
     * are alphabetical but ids are not: abc_input_method_navigation_guard holds 0x7f0e0000, the
     * smallest id here, between fields in the 0x7f0e00a0 range.
     */
    public static final class Color {

        public static final int abc_background_cache_hint_selector_material_dark = 0x7f0e00a0;
        public static final int abc_background_cache_hint_selector_material_light = 0x7f0e00a1;
        public static final int abc_input_method_navigation_guard = 0x7f0e0000;
        public static final int abc_primary_text_disable_only_material_dark = 0x7f0e00a2;
        public static final int abc_primary_text_disable_only_material_light = 0x7f0e00a3;
        public static final int abc_primary_text_material_dark = 0x7f0e00a4;
        public static final int abc_primary_text_material_light = 0x7f0e00a5;
        public static final int abc_search_url_text = 0x7f0e00a6;
        public static final int abc_search_url_text_normal = 0x7f0e0001;
        public static final int abc_search_url_text_pressed = 0x7f0e0002;
        public static final int abc_search_url_text_selected = 0x7f0e0003;
        public static final int abc_secondary_text_material_dark = 0x7f0e00a7;
        public static final int abc_secondary_text_material_light = 0x7f0e00a8;
        /**
         * The accent_ and background_ ids run from 0x7f0e0004 to 0x7f0e000a; the next field jumps
         * to 0x7f0e000e.
         */
        public static final int accent_material_dark = 0x7f0e0004;
        public static final int accent_material_light = 0x7f0e0005;
        public static final int background_floating_material_dark = 0x7f0e0006;
        public static final int background_floating_material_light = 0x7f0e0007;
        public static final int background_material_dark = 0x7f0e0008;
        public static final int background_material_light = 0x7f0e0009;
        public static final int background_tab_pressed = 0x7f0e000a;
        /**
         * The bright_foreground_, button_ and cardview_ colors continue one per field from
         * 0x7f0e000e to 0x7f0e0019.
         */
        public static final int bright_foreground_disabled_material_dark = 0x7f0e000e;
        public static final int bright_foreground_disabled_material_light = 0x7f0e000f;
        public static final int bright_foreground_inverse_material_dark = 0x7f0e0010;
        public static final int bright_foreground_inverse_material_light = 0x7f0e0011;
        public static final int bright_foreground_material_dark = 0x7f0e0012;
        public static final int bright_foreground_material_light = 0x7f0e0013;
        public static final int button_material_dark = 0x7f0e0014;
        public static final int button_material_light = 0x7f0e0015;
        public static final int cardview_dark_background = 0x7f0e0016;
        public static final int cardview_light_background = 0x7f0e0017;
        public static final int cardview_shadow_end_color = 0x7f0e0018;
        public static final int cardview_shadow_start_color = 0x7f0e0019;
        /**
         * The common_ colors take 0x7f0e0029 to 0x7f0e0032 in order, except the two
         * common_signin_btn_text_ entries, which sit apart at 0x7f0e00aa and 0x7f0e00ab.
         */
        public static final int common_action_bar_splitter = 0x7f0e0029;
        public static final int common_signin_btn_dark_text_default = 0x7f0e002a;
        public static final int common_signin_btn_dark_text_disabled = 0x7f0e002b;
        public static final int common_signin_btn_dark_text_focused = 0x7f0e002c;
        public static final int common_signin_btn_dark_text_pressed = 0x7f0e002d;
        public static final int common_signin_btn_default_background = 0x7f0e002e;
        public static final int common_signin_btn_light_text_default = 0x7f0e002f;
        public static final int common_signin_btn_light_text_disabled = 0x7f0e0030;
        public static final int common_signin_btn_light_text_focused = 0x7f0e0031;
        public static final int common_signin_btn_light_text_pressed = 0x7f0e0032;
        public static final int common_signin_btn_text_dark = 0x7f0e00aa;
        public static final int common_signin_btn_text_light = 0x7f0e00ab;
        public static final int dark_red = 0x7f0e0033;
        /**
         * The nine default_ indicator colors hold 0x7f0e0035 to 0x7f0e003d in declaration order.
         */
        public static final int default_circle_indicator_fill_color = 0x7f0e0035;
        public static final int default_circle_indicator_page_color = 0x7f0e0036;
        public static final int default_circle_indicator_stroke_color = 0x7f0e0037;
        public static final int default_line_indicator_selected_color = 0x7f0e0038;
        public static final int default_line_indicator_unselected_color = 0x7f0e0039;
        public static final int default_title_indicator_footer_color = 0x7f0e003a;
        public static final int default_title_indicator_selected_color = 0x7f0e003b;
        public static final int default_title_indicator_text_color = 0x7f0e003c;
        public static final int default_underline_indicator_selected_color = 0x7f0e003d;
        public static final int dim_foreground_disabled_material_dark = 0x7f0e003e;
        public static final int dim_foreground_disabled_material_light = 0x7f0e003f;
        public static final int dim_foreground_material_dark = 0x7f0e0040;
        public static final int dim_foreground_material_light = 0x7f0e0041;
        public static final int drawer_gray = 0x7f0e0042;
        public static final int highlighted_text_material_dark = 0x7f0e0045;
        public static final int highlighted_text_material_light = 0x7f0e0046;
        public static final int hint_foreground_material_dark = 0x7f0e0047;
        public static final int hint_foreground_material_light = 0x7f0e0048;
        /**
         * The ten kb_ colors hold 0x7f0e0049 to 0x7f0e0052 in declaration order.
         */
        public static final int kb_black = 0x7f0e0049;
        public static final int kb_blue = 0x7f0e004a;
        public static final int kb_dark_blue = 0x7f0e004b;
        public static final int kb_dark_white = 0x7f0e004c;
        public static final int kb_gray = 0x7f0e004d;
        public static final int kb_graywhite = 0x7f0e004e;
        public static final int kb_grey = 0x7f0e004f;
        public static final int kb_light_blue = 0x7f0e0050;
        public static final int kb_orange = 0x7f0e0051;
        public static final int kb_white = 0x7f0e0052;
        /**
         * The line fields sort as strings, so line20 and line24 come between line2 and line3, and
         * their ids follow the same order: line2 is 0x7f0e0056, line20 0x7f0e0057, line24
         * 0x7f0e0058 and line3 0x7f0e0059. The run ends at lineWalking, 0x7f0e0064.
         */
        public static final int line1 = 0x7f0e0055;
        public static final int line2 = 0x7f0e0056;
        public static final int line20 = 0x7f0e0057;
        public static final int line24 = 0x7f0e0058;
        public static final int line3 = 0x7f0e0059;
        public static final int line4 = 0x7f0e005a;
        public static final int line5 = 0x7f0e005b;
        public static final int line6 = 0x7f0e005c;
        public static final int line7 = 0x7f0e005d;
        public static final int line8 = 0x7f0e005e;
        public static final int lineAbove10 = 0x7f0e005f;
        public static final int lineAbove50 = 0x7f0e0060;
        public static final int lineUnknownBlack = 0x7f0e0061;
        public static final int lineUnknownPurple = 0x7f0e0062;
        public static final int lineVarmlands = 0x7f0e0063;
        public static final int lineWalking = 0x7f0e0064;
        public static final int link_text_material_dark = 0x7f0e0065;
        public static final int link_text_material_light = 0x7f0e0066;
        /**
         * The material_ ids end at 0x7f0e006b, and the primary_ ones start at 0x7f0e006f.
         */
        public static final int material_blue_grey_800 = 0x7f0e0067;
        public static final int material_blue_grey_900 = 0x7f0e0068;
        public static final int material_blue_grey_950 = 0x7f0e0069;
        public static final int material_deep_teal_200 = 0x7f0e006a;
        public static final int material_deep_teal_500 = 0x7f0e006b;
        public static final int primary_dark_material_dark = 0x7f0e006f;
        public static final int primary_dark_material_light = 0x7f0e0070;
        public static final int primary_material_dark = 0x7f0e0071;
        public static final int primary_material_light = 0x7f0e0072;
        public static final int primary_text_default_material_dark = 0x7f0e0073;
        public static final int primary_text_default_material_light = 0x7f0e0074;
        public static final int primary_text_disabled_material_dark = 0x7f0e0075;
        public static final int primary_text_disabled_material_light = 0x7f0e0076;
        public static final int red = 0x7f0e0077;
        public static final int ripple_material_dark = 0x7f0e0079;
        public static final int ripple_material_light = 0x7f0e007a;
        public static final int secondary_text_default_material_dark = 0x7f0e007b;
        public static final int secondary_text_default_material_light = 0x7f0e007c;
        public static final int secondary_text_disabled_material_dark = 0x7f0e007d;
        public static final int secondary_text_disabled_material_light = 0x7f0e007e;
        /**
         * A blank final set in the static block at the end of Color, like Dimension.actionBarSize,
         * so its value is read at run time rather than inlined. It is the tint LocationActivity
         * applies to the status bar, and its id, 0x7f0e007f, sits just below st_green_darker at
         * 0x7f0e0080.
         */
        public static final int st_green;
        public static final int st_green_darker = 0x7f0e0080;
        /**
         * The switch_thumb_ ids come from two ranges: the disabled and normal variants sit at
         * 0x7f0e0082 to 0x7f0e0085, and the plain variants at 0x7f0e00ae and 0x7f0e00af.
         */
        public static final int switch_thumb_disabled_material_dark = 0x7f0e0082;
        public static final int switch_thumb_disabled_material_light = 0x7f0e0083;
        public static final int switch_thumb_material_dark = 0x7f0e00ae;
        public static final int switch_thumb_material_light = 0x7f0e00af;
        public static final int switch_thumb_normal_material_dark = 0x7f0e0084;
        public static final int switch_thumb_normal_material_light = 0x7f0e0085;
        public static final int tab_text_style = 0x7f0e00b0;
        /**
         * The vpi__ holo entries run from 0x7f0e008a to 0x7f0e0091, and the two theme entries sit
         * apart at 0x7f0e00b3 and 0x7f0e00b4.
         */
        public static final int vpi__background_holo_dark = 0x7f0e008a;
        public static final int vpi__background_holo_light = 0x7f0e008b;
        public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f0e008c;
        public static final int vpi__bright_foreground_disabled_holo_light = 0x7f0e008d;
        public static final int vpi__bright_foreground_holo_dark = 0x7f0e008e;
        public static final int vpi__bright_foreground_holo_light = 0x7f0e008f;
        public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f0e0090;
        public static final int vpi__bright_foreground_inverse_holo_light = 0x7f0e0091;
        public static final int vpi__dark_theme = 0x7f0e00b3;
        public static final int vpi__light_theme = 0x7f0e00b4;
        /**
         * The wallet_ ids run one per field from 0x7f0e0092 to 0x7f0e009e; the last two then jump
         * to 0x7f0e00b5 and 0x7f0e00b6, the largest Color ids here.
         */
        public static final int wallet_bright_foreground_disabled_holo_light = 0x7f0e0092;
        public static final int wallet_bright_foreground_holo_dark = 0x7f0e0093;
        public static final int wallet_bright_foreground_holo_light = 0x7f0e0094;
        public static final int wallet_dim_foreground_disabled_holo_dark = 0x7f0e0095;
        public static final int wallet_dim_foreground_holo_dark = 0x7f0e0096;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f0e0097;
        public static final int wallet_dim_foreground_inverse_holo_dark = 0x7f0e0098;
        public static final int wallet_highlighted_text_holo_dark = 0x7f0e0099;
        public static final int wallet_highlighted_text_holo_light = 0x7f0e009a;
        public static final int wallet_hint_foreground_holo_dark = 0x7f0e009b;
        public static final int wallet_hint_foreground_holo_light = 0x7f0e009c;
        public static final int wallet_holo_blue_light = 0x7f0e009d;
        public static final int wallet_link_text_light = 0x7f0e009e;
        public static final int wallet_primary_text_holo_light = 0x7f0e00b5;
        public static final int wallet_secondary_text_holo_dark = 0x7f0e00b6;

        static {
            // Same once-only initialization as in Dimension, so the first getColor call already
            // sees 0x7f0e007f.
            st_green = 0x7f0e007f;
        }
    }
}
