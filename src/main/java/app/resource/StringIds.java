/*
 * Holds named int identifiers as public static fields of an abstract holder with no methods, so
 * StringIds.app_name evaluates to 2131886204. Values rise strictly in declaration order, so each
 * is distinct. They span 2131886167 to 2131886652, above every value in LayoutIds and ViewIds.
 */
package app.resource;

/**
 * Abstract and field-only, so there is no instance to create. The fields are not final, hence not
 * constant expressions, which rules them out as switch case labels and means each read fetches the
 * current field value.
 */
public abstract class StringIds {
    /**
     * The twenty-seven abc_ fields from here occupy 2131886167 through 2131886193 with no gap.
     */
    public static int abc_action_bar_home_description = 2131886167;
    public static int abc_action_bar_up_description = 2131886168;
    public static int abc_action_menu_overflow_description = 2131886169;
    public static int abc_action_mode_done = 2131886170;
    public static int abc_activity_chooser_view_see_all = 2131886171;
    public static int abc_activitychooserview_choose_application = 2131886172;
    public static int abc_capital_off = 2131886173;
    public static int abc_capital_on = 2131886174;
    public static int abc_menu_alt_shortcut_label = 2131886175;
    public static int abc_menu_ctrl_shortcut_label = 2131886176;
    public static int abc_menu_delete_shortcut_label = 2131886177;
    public static int abc_menu_enter_shortcut_label = 2131886178;
    public static int abc_menu_function_shortcut_label = 2131886179;
    public static int abc_menu_meta_shortcut_label = 2131886180;
    public static int abc_menu_shift_shortcut_label = 2131886181;
    public static int abc_menu_space_shortcut_label = 2131886182;
    public static int abc_menu_sym_shortcut_label = 2131886183;
    public static int abc_prepend_shortcut_label = 2131886184;
    public static int abc_search_hint = 2131886185;
    public static int abc_searchview_description_clear = 2131886186;
    public static int abc_searchview_description_query = 2131886187;
    public static int abc_searchview_description_search = 2131886188;
    public static int abc_searchview_description_submit = 2131886189;
    public static int abc_searchview_description_voice = 2131886190;
    public static int abc_shareactionprovider_share_with = 2131886191;
    public static int abc_shareactionprovider_share_with_application = 2131886192;
    public static int abc_toolbar_collapse_description = 2131886193;
    /**
     * The run breaks here, jumping eleven from 2131886193 to 2131886204, so no value can be
     * reached by adding an offset to another field.
     */
    public static int app_name = 2131886204;
    public static int appbar_scrolling_view_behavior = 2131886208;
    public static int bottom_sheet_behavior = 2131886216;
    public static int cancel_label = 2131886230;
    public static int character_counter_content_description = 2131886234;
    public static int character_counter_pattern = 2131886236;
    public static int fab_transformation_scrim_behavior = 2131886306;
    public static int fab_transformation_sheet_behavior = 2131886307;
    public static int hide_bottom_view_on_scroll_behavior = 2131886336;
    public static int mtrl_chip_close_icon_content_description = 2131886473;
    public static int ok_label = 2131886521;
    /**
     * This value and the four path_password_ fields after it form one unbroken run, 2131886526
     * through 2131886530.
     */
    public static int password_toggle_content_description = 2131886526;
    public static int path_password_eye = 2131886527;
    public static int path_password_eye_mask_strike_through = 2131886528;
    public static int path_password_eye_mask_visible = 2131886529;
    public static int path_password_strike_through = 2131886530;
    /**
     * preview and the five preview_controls_ fields take 2131886540 through 2131886545 in
     * declaration order.
     */
    public static int preview = 2131886540;
    public static int preview_controls_cancel = 2131886541;
    public static int preview_controls_confirm = 2131886542;
    public static int preview_controls_crop = 2131886543;
    public static int preview_controls_original_ratio_label = 2131886544;
    public static int preview_controls_retake = 2131886545;
    public static int search_menu_title = 2131886564;
    /**
     * The photo and video quality titles sit on adjacent values, 2131886580 and 2131886581.
     */
    public static int settings_photo_quality_title = 2131886580;
    public static int settings_video_quality_title = 2131886581;
    public static int status_bar_notification_info_overflow = 2131886597;
    public static int ucrop_error_input_data_is_absent = 2131886648;
    public static int ucrop_label_edit_photo = 2131886649;
    public static int ucrop_label_original = 2131886650;
    public static int ucrop_menu_crop = 2131886651;
    /**
     * Last and largest value; the five ucrop_ fields end a run from 2131886648 to 2131886652.
     */
    public static int ucrop_mutate_exception_hint = 2131886652;
}
