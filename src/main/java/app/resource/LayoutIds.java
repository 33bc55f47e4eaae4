/*
 * Declares a table of named int identifiers, each a public static field of an abstract holder,
 * with no methods and no other state. Code gets a value just by naming the field, so
 * LayoutIds.abc_tooltip evaluates to 2131558427. The values rise strictly in declaration order,
 * which makes every one distinct. All of them fall between 2131558400 and 2131558667, a span that
 * shares no value with StringIds or ViewIds in this package.
 */
package app.resource;

/**
 * Being abstract, the class cannot be created with new, and nothing needs an instance since every
 * member is static. The fields are not final, so they are not constant expressions: they cannot
 * label a switch case, each read fetches the field's current value rather than a copy fixed into
 * the caller, and any assignment to one changes what every later reader sees.
 */
public abstract class LayoutIds {
    /**
     * First and smallest value; the abc_ entries that follow run without a gap from 2131558400 to
     * 2131558427, twenty-eight fields for twenty-eight values.
     */
    public static int abc_action_bar_title_item = 2131558400;
    public static int abc_action_bar_up_container = 2131558401;
    public static int abc_action_menu_item_layout = 2131558402;
    public static int abc_action_menu_layout = 2131558403;
    public static int abc_action_mode_bar = 2131558404;
    public static int abc_action_mode_close_item_material = 2131558405;
    public static int abc_activity_chooser_view = 2131558406;
    public static int abc_activity_chooser_view_list_item = 2131558407;
    public static int abc_alert_dialog_button_bar_material = 2131558408;
    public static int abc_alert_dialog_material = 2131558409;
    public static int abc_alert_dialog_title_material = 2131558410;
    public static int abc_cascading_menu_item_layout = 2131558411;
    public static int abc_dialog_title_material = 2131558412;
    public static int abc_expanded_menu_layout = 2131558413;
    public static int abc_list_menu_item_checkbox = 2131558414;
    public static int abc_list_menu_item_icon = 2131558415;
    public static int abc_list_menu_item_layout = 2131558416;
    public static int abc_list_menu_item_radio = 2131558417;
    public static int abc_popup_menu_header_item_layout = 2131558418;
    public static int abc_popup_menu_item_layout = 2131558419;
    public static int abc_screen_content_include = 2131558420;
    public static int abc_screen_simple = 2131558421;
    public static int abc_screen_simple_overlay_action_mode = 2131558422;
    public static int abc_screen_toolbar = 2131558423;
    public static int abc_search_dropdown_item_icons_2line = 2131558424;
    public static int abc_search_view = 2131558425;
    public static int abc_select_dialog_material = 2131558426;
    public static int abc_tooltip = 2131558427;
    /**
     * Here the sequence jumps from 2131558427 to 2131558456, so values cannot be found by offset:
     * abc_tooltip + 1 gives 2131558428, which no field in this class holds.
     */
    public static int activity_preview = 2131558456;
    public static int camera_control_panel_layout = 2131558472;
    public static int design_bottom_navigation_item = 2131558478;
    public static int design_bottom_sheet_dialog = 2131558479;
    public static int design_layout_snackbar = 2131558480;
    public static int design_layout_snackbar_include = 2131558481;
    public static int design_layout_tab_icon = 2131558482;
    public static int design_layout_tab_text = 2131558483;
    public static int design_menu_item_action_area = 2131558484;
    public static int design_navigation_item = 2131558485;
    public static int design_navigation_item_header = 2131558486;
    public static int design_navigation_item_separator = 2131558487;
    public static int design_navigation_item_subheader = 2131558488;
    public static int design_navigation_menu = 2131558489;
    public static int design_navigation_menu_item = 2131558490;
    /**
     * Another jump, from design_navigation_menu_item at 2131558490 to 2131558537; fields next to
     * each other in declaration order need not be next to each other in value.
     */
    public static int full_gallery_item = 2131558537;
    public static int gallery_item_large = 2131558538;
    public static int gallery_item_small = 2131558539;
    public static int generic_camera_layout = 2131558540;
    public static int mtrl_layout_snackbar = 2131558593;
    public static int mtrl_layout_snackbar_include = 2131558594;
    /**
     * The fifteen notification_ fields take the consecutive values 2131558606 through 2131558620,
     * with no gap inside the run.
     */
    public static int notification_action = 2131558606;
    public static int notification_action_tombstone = 2131558607;
    public static int notification_media_action = 2131558608;
    public static int notification_media_cancel_action = 2131558609;
    public static int notification_template_big_media = 2131558610;
    public static int notification_template_big_media_custom = 2131558611;
    public static int notification_template_big_media_narrow = 2131558612;
    public static int notification_template_big_media_narrow_custom = 2131558613;
    public static int notification_template_custom_big = 2131558614;
    public static int notification_template_icon_group = 2131558615;
    public static int notification_template_lines_media = 2131558616;
    public static int notification_template_media = 2131558617;
    public static int notification_template_media_custom = 2131558618;
    public static int notification_template_part_chronometer = 2131558619;
    public static int notification_template_part_time = 2131558620;
    public static int select_dialog_item_material = 2131558638;
    public static int select_dialog_multichoice_material = 2131558639;
    public static int select_dialog_singlechoice_material = 2131558640;
    public static int support_simple_spinner_dropdown_item = 2131558644;
    public static int ucrop_activity_photobox = 2131558661;
    public static int ucrop_aspect_ratio = 2131558662;
    public static int ucrop_controls = 2131558663;
    public static int ucrop_layout_rotate_wheel = 2131558664;
    public static int ucrop_layout_scale_wheel = 2131558665;
    public static int ucrop_view = 2131558666;
    /**
     * Last and largest value, 2131558667, the upper end of this class's span.
     */
    public static int user_control_layout = 2131558667;
}
