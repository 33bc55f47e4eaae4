/*
 * Maps dimension names to integer Android resource ids held in public static int fields, laid out
 * like the color table. The class-level SuppressWarnings annotation silences unused-declaration
 * warnings for these fields.
 */
package app.resource2;

/**
 * Dimension resource ids.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class DimenResources {
    /**
     * These fields are not final, so each read happens at run time and none can be a switch case
     * label. Ids ascend in declaration order with gaps, such as 2131165860 followed by 2131165862.
     */
    static public int abc_action_bar_content_inset_material = 2131165844;
    static public int abc_action_bar_content_inset_with_nav = 2131165845;
    static public int abc_action_bar_default_height_material = 2131165846;
    static public int abc_action_bar_default_padding_end_material = 2131165847;
    static public int abc_action_bar_default_padding_start_material = 2131165848;
    static public int abc_action_bar_elevation_material = 2131165849;
    static public int abc_action_bar_icon_vertical_padding_material = 2131165850;
    static public int abc_action_bar_overflow_padding_end_material = 2131165851;
    static public int abc_action_bar_overflow_padding_start_material = 2131165852;
    static public int abc_action_bar_stacked_max_height = 2131165853;
    static public int abc_action_bar_stacked_tab_max_width = 2131165854;
    static public int abc_action_bar_subtitle_bottom_margin_material = 2131165855;
    static public int abc_action_bar_subtitle_top_margin_material = 2131165856;
    static public int abc_action_button_min_height_material = 2131165857;
    static public int abc_action_button_min_width_material = 2131165858;
    static public int abc_action_button_min_width_overflow_material = 2131165859;
    static public int abc_alert_dialog_button_bar_height = 2131165860;
    static public int abc_button_inset_horizontal_material = 2131165862;
    static public int abc_button_inset_vertical_material = 2131165863;
    static public int abc_button_padding_horizontal_material = 2131165864;
    static public int abc_button_padding_vertical_material = 2131165865;
    static public int abc_cascading_menus_min_smallest_width = 2131165866;
    static public int abc_config_prefDialogWidth = 2131165867;
    static public int abc_control_corner_material = 2131165868;
    static public int abc_control_inset_material = 2131165869;
    static public int abc_control_padding_material = 2131165870;
    static public int abc_dialog_fixed_height_major = 2131165872;
    static public int abc_dialog_fixed_height_minor = 2131165873;
    static public int abc_dialog_fixed_width_major = 2131165874;
    static public int abc_dialog_fixed_width_minor = 2131165875;
    static public int abc_dialog_min_width_major = 2131165878;
    static public int abc_dialog_min_width_minor = 2131165879;
    static public int abc_dialog_padding_material = 2131165880;
    static public int abc_dialog_padding_top_material = 2131165881;
    static public int abc_disabled_alpha_material_dark = 2131165883;
    static public int abc_disabled_alpha_material_light = 2131165884;
    static public int abc_dropdownitem_icon_width = 2131165885;
    static public int abc_dropdownitem_text_padding_left = 2131165886;
    static public int abc_dropdownitem_text_padding_right = 2131165887;
    static public int abc_edit_text_inset_bottom_material = 2131165888;
    static public int abc_edit_text_inset_horizontal_material = 2131165889;
    static public int abc_edit_text_inset_top_material = 2131165890;
    static public int abc_floating_window_z = 2131165891;
    static public int abc_list_item_padding_horizontal_material = 2131165895;
    static public int abc_panel_menu_list_width = 2131165896;
    static public int abc_progress_bar_height_material = 2131165897;
    static public int abc_search_view_preferred_height = 2131165898;
    static public int abc_search_view_preferred_width = 2131165899;
    static public int abc_seekbar_track_background_height_material = 2131165900;
    static public int abc_seekbar_track_progress_height_material = 2131165901;
    static public int abc_select_dialog_padding_start_material = 2131165902;
    static public int abc_switch_padding = 2131165906;
    /**
     * The text size entries hold consecutive ids from 2131165907 to 2131165924.
     */
    static public int abc_text_size_body_1_material = 2131165907;
    static public int abc_text_size_body_2_material = 2131165908;
    static public int abc_text_size_button_material = 2131165909;
    static public int abc_text_size_caption_material = 2131165910;
    static public int abc_text_size_display_1_material = 2131165911;
    static public int abc_text_size_display_2_material = 2131165912;
    static public int abc_text_size_display_3_material = 2131165913;
    static public int abc_text_size_display_4_material = 2131165914;
    static public int abc_text_size_headline_material = 2131165915;
    static public int abc_text_size_large_material = 2131165916;
    static public int abc_text_size_medium_material = 2131165917;
    static public int abc_text_size_menu_header_material = 2131165918;
    static public int abc_text_size_menu_material = 2131165919;
    static public int abc_text_size_small_material = 2131165920;
    static public int abc_text_size_subhead_material = 2131165921;
    static public int abc_text_size_subtitle_material_toolbar = 2131165922;
    static public int abc_text_size_title_material = 2131165923;
    static public int abc_text_size_title_material_toolbar = 2131165924;
    /**
     * Entries without a prefix start here: the alpha values first, then the notification sizes,
     * with large id jumps between the groups.
     */
    static public int disabled_alpha_material_dark = 2131166001;
    static public int disabled_alpha_material_light = 2131166002;
    static public int highlight_alpha_material_colored = 2131166015;
    static public int highlight_alpha_material_dark = 2131166016;
    static public int highlight_alpha_material_light = 2131166017;
    static public int notification_large_icon_height = 2131166460;
    static public int notification_large_icon_width = 2131166461;
    static public int notification_subtext_size = 2131166468;
    /**
     * The ucrop_ entries hold consecutive ids from 2131166517 through 2131166534 and close the
     * table.
     */
    static public int ucrop_default_crop_frame_stoke_width = 2131166517;
    static public int ucrop_default_crop_grid_stoke_width = 2131166518;
    static public int ucrop_default_crop_rect_corner_touch_area_line_length = 2131166519;
    static public int ucrop_default_crop_rect_corner_touch_threshold = 2131166520;
    static public int ucrop_default_crop_rect_min_size = 2131166521;
    static public int ucrop_height_crop_aspect_ratio_text = 2131166522;
    static public int ucrop_height_divider_shadow = 2131166523;
    static public int ucrop_height_horizontal_wheel_progress_line = 2131166524;
    static public int ucrop_height_wrapper_controls = 2131166525;
    static public int ucrop_height_wrapper_states = 2131166526;
    static public int ucrop_margin_horizontal_wheel_progress_line = 2131166527;
    static public int ucrop_margit_top_widget_text = 2131166528;
    static public int ucrop_padding_crop_frame = 2131166529;
    static public int ucrop_progress_size = 2131166530;
    static public int ucrop_size_dot_scale_text_view = 2131166531;
    static public int ucrop_size_wrapper_rotate_button = 2131166532;
    static public int ucrop_text_size_widget_text = 2131166533;
    static public int ucrop_width_horizontal_wheel_progress_line = 2131166534;
}
