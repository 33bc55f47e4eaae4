/*
 * Holds named int identifiers as public static fields of an abstract holder with no methods or
 * other state; naming a field is the whole lookup, so ViewIds.toolbar evaluates to 2131362682.
 * Values climb strictly from 2131361846 to 2131362765 in declaration order, so no two fields here
 * share a value. That span lies below every value in LayoutIds and StringIds. Gaps are common, so
 * an id must be taken from its field by name, never derived by arithmetic from a neighbour.
 */
package app.resource;

/**
 * Abstract with only static members, so nothing is instantiated. The fields lack final, so they
 * are not constant expressions: a switch cannot use them as case labels, matching one needs ==
 * comparisons, and an assignment anywhere replaces the value for every reader.
 */
public abstract class ViewIds {
    /**
     * Smallest value in the class; action_bar follows at 2131361850, a step of four.
     */
    public static int action0 = 2131361846;
    public static int action_bar = 2131361850;
    public static int action_bar_activity_content = 2131361851;
    public static int action_bar_container = 2131361852;
    public static int action_bar_root = 2131361853;
    public static int action_bar_spinner = 2131361854;
    public static int action_bar_subtitle = 2131361855;
    public static int action_bar_title = 2131361856;
    public static int action_container = 2131361857;
    public static int action_context_bar = 2131361858;
    public static int action_divider = 2131361859;
    public static int action_image = 2131361860;
    public static int action_menu_divider = 2131361861;
    public static int action_menu_presenter = 2131361862;
    public static int action_mode_bar = 2131361863;
    public static int action_mode_bar_stub = 2131361864;
    public static int action_mode_close_button = 2131361865;
    /**
     * action_mode_close_button sits at 2131361865 and this field at 2131361867, so
     * action_mode_close_button + 1 gives 2131361866, a value no field here holds.
     */
    public static int action_text = 2131361867;
    public static int actions = 2131361868;
    public static int activity_chooser_view_content = 2131361870;
    public static int add = 2131361871;
    public static int alertTitle = 2131361875;
    public static int always = 2131361879;
    public static int async = 2131361890;
    public static int auto = 2131361891;
    public static int beginning = 2131361899;
    public static int blocking = 2131361903;
    public static int bottom = 2131361904;
    /**
     * buttonPanel jumps 79 past bottom, from 2131361904 to 2131361983; neighbours in declaration
     * order are not neighbours in value.
     */
    public static int buttonPanel = 2131361983;
    public static int cancel_action = 2131361993;
    public static int cancel_media_action = 2131361996;
    public static int center = 2131362000;
    public static int checkbox = 2131362011;
    public static int chronometer = 2131362020;
    public static int collapseActionView = 2131362028;
    public static int confirm_media_result = 2131362031;
    /**
     * container, content and contentPanel hold the consecutive values 2131362034 to 2131362036, so
     * picking the wrong one of these similar names still compiles and yields a nearby but
     * different id.
     */
    public static int container = 2131362034;
    public static int content = 2131362035;
    public static int contentPanel = 2131362036;
    public static int controlPanel = 2131362042;
    public static int coordinator = 2131362043;
    public static int crop_icon = 2131362047;
    public static int crop_image = 2131362048;
    public static int crop_text = 2131362049;
    public static int custom = 2131362051;
    public static int customPanel = 2131362052;
    public static int decor_content_parent = 2131362072;
    public static int default_activity_button = 2131362073;
    public static int design_bottom_sheet = 2131362078;
    public static int design_menu_item_action_area = 2131362079;
    public static int design_menu_item_action_area_stub = 2131362080;
    public static int design_menu_item_text = 2131362081;
    public static int design_navigation_view = 2131362082;
    public static int disableHome = 2131362087;
    public static int edit_query = 2131362114;
    public static int end = 2131362124;
    public static int end_padder = 2131362126;
    public static int expand_activities_button = 2131362170;
    public static int expanded_menu = 2131362171;
    public static int fill = 2131362176;
    public static int filled = 2131362179;
    public static int fixed = 2131362189;
    public static int flash_switch_view = 2131362190;
    public static int forever = 2131362196;
    public static int front_back_camera_switcher = 2131362199;
    public static int ghost_view = 2131362202;
    public static int glide_custom_view_target_tag = 2131362210;
    public static int group_divider = 2131362214;
    /**
     * home and homeAsUp take adjacent values 2131362225 and 2131362226, as do showCustom, showHome
     * and showTitle at 2131362565 to 2131362567.
     */
    public static int home = 2131362225;
    public static int homeAsUp = 2131362226;
    public static int horizontal_gallery_list = 2131362228;
    public static int icon = 2131362233;
    public static int icon_group = 2131362235;
    public static int ifRoom = 2131362238;
    public static int image = 2131362243;
    public static int image_view = 2131362250;
    public static int image_view_crop = 2131362251;
    public static int image_view_logo = 2131362252;
    /**
     * The three image_view_state_ fields take 2131362253 to 2131362255, while state_aspect_ratio,
     * state_rotate and state_scale further down take 2131362599 to 2131362601; the shared suffixes
     * do not make the two groups interchangeable.
     */
    public static int image_view_state_aspect_ratio = 2131362253;
    public static int image_view_state_rotate = 2131362254;
    public static int image_view_state_scale = 2131362255;
    public static int info = 2131362266;
    public static int italic = 2131362272;
    public static int item_touch_helper_previous_elevation = 2131362277;
    public static int labeled = 2131362282;
    public static int layout_aspect_ratio = 2131362284;
    public static int layout_rotate_wheel = 2131362285;
    public static int layout_scale_wheel = 2131362286;
    public static int left = 2131362320;
    /**
     * line1 is 2131362326 and line3 directly follows at 2131362327, so the digits in these names
     * do not track the values.
     */
    public static int line1 = 2131362326;
    public static int line3 = 2131362327;
    public static int listMode = 2131362338;
    public static int list_item = 2131362340;
    public static int masked = 2131362357;
    public static int media_actions = 2131362379;
    public static int menu_crop = 2131362380;
    public static int menu_loader = 2131362384;
    public static int message = 2131362385;
    public static int middle = 2131362387;
    public static int mini = 2131362388;
    public static int mtrl_child_content_container = 2131362410;
    public static int mtrl_internal_children_alpha_tag = 2131362411;
    public static int multiply = 2131362423;
    public static int navigation_header_container = 2131362434;
    public static int never = 2131362437;
    public static int none = 2131362445;
    public static int normal = 2131362446;
    /**
     * notification_background, notification_main_column and notification_main_column_container run
     * 2131362448 to 2131362450 without a gap.
     */
    public static int notification_background = 2131362448;
    public static int notification_main_column = 2131362449;
    public static int notification_main_column_container = 2131362450;
    public static int outline = 2131362456;
    public static int parallax = 2131362462;
    public static int parentPanel = 2131362464;
    public static int parent_matrix = 2131362466;
    public static int photo_preview_container = 2131362474;
    public static int photo_video_camera_switcher = 2131362475;
    public static int pin = 2131362476;
    public static int previewAspectFrameLayout = 2131362483;
    public static int previewContainer = 2131362484;
    public static int preview_activity_container = 2131362485;
    public static int preview_control_panel = 2131362486;
    public static int progress_circular = 2131362490;
    public static int progress_horizontal = 2131362492;
    public static int radio = 2131362493;
    public static int re_take_media = 2131362501;
    /**
     * The four record_ fields from here run 2131362502 to 2131362505, directly after re_take_media
     * at 2131362501.
     */
    public static int record_button = 2131362502;
    public static int record_duration_text = 2131362503;
    public static int record_panel = 2131362504;
    public static int record_size_mb_text = 2131362505;
    public static int right = 2131362513;
    public static int right_icon = 2131362515;
    public static int right_side = 2131362517;
    public static int rotate_scroll_wheel = 2131362522;
    public static int save_non_transition_alpha = 2131362527;
    public static int scale_scroll_wheel = 2131362531;
    public static int screen = 2131362532;
    public static int scrollIndicatorDown = 2131362534;
    public static int scrollIndicatorUp = 2131362535;
    public static int scrollView = 2131362536;
    public static int scrollable = 2131362537;
    /**
     * The search_ fields from search_badge to search_voice_btn form a gapless run of ten,
     * 2131362539 through 2131362548.
     */
    public static int search_badge = 2131362539;
    public static int search_bar = 2131362540;
    public static int search_button = 2131362541;
    public static int search_close_btn = 2131362542;
    public static int search_edit_frame = 2131362543;
    public static int search_go_btn = 2131362544;
    public static int search_mag_icon = 2131362545;
    public static int search_plate = 2131362546;
    public static int search_src_text = 2131362547;
    public static int search_voice_btn = 2131362548;
    public static int select_dialog_listview = 2131362552;
    public static int selected = 2131362553;
    public static int settings_view = 2131362561;
    public static int shortcut = 2131362564;
    public static int showCustom = 2131362565;
    public static int showHome = 2131362566;
    public static int showTitle = 2131362567;
    public static int snackbar_action = 2131362576;
    public static int snackbar_text = 2131362577;
    public static int spacer = 2131362582;
    public static int split_action_bar = 2131362586;
    /**
     * src_atop, src_in and src_over take 2131362591 to 2131362593, and start follows at
     * 2131362595, two above src_over.
     */
    public static int src_atop = 2131362591;
    public static int src_in = 2131362592;
    public static int src_over = 2131362593;
    public static int start = 2131362595;
    public static int state_aspect_ratio = 2131362599;
    public static int state_rotate = 2131362600;
    public static int state_scale = 2131362601;
    public static int status_bar_latest_event_content = 2131362604;
    public static int stretch = 2131362607;
    public static int submenuarrow = 2131362608;
    public static int submit_area = 2131362609;
    public static int tabMode = 2131362615;
    /**
     * tag_transition_group sits ten above tabMode at 2131362615; the three tag_ fields then run
     * without a gap to 2131362627.
     */
    public static int tag_transition_group = 2131362625;
    public static int tag_unhandled_key_event_manager = 2131362626;
    public static int tag_unhandled_key_listeners = 2131362627;
    public static int text = 2131362633;
    public static int text2 = 2131362634;
    public static int textSpacerNoButtons = 2131362637;
    public static int textSpacerNoTitle = 2131362638;
    public static int text_view_rotate = 2131362653;
    public static int text_view_scale = 2131362654;
    /**
     * textinput_counter, textinput_error and textinput_helper_text take 2131362655 to 2131362657,
     * straight after text_view_scale at 2131362654.
     */
    public static int textinput_counter = 2131362655;
    public static int textinput_error = 2131362656;
    public static int textinput_helper_text = 2131362657;
    public static int time = 2131362665;
    public static int title = 2131362672;
    public static int titleDividerNoCustom = 2131362673;
    public static int title_template = 2131362676;
    public static int toolbar = 2131362682;
    public static int toolbar_title = 2131362683;
    public static int top = 2131362684;
    public static int topPanel = 2131362685;
    public static int touch_outside = 2131362687;
    /**
     * The five transition_ fields hold the consecutive values 2131362690 through 2131362694, and
     * the next field, ucrop, jumps 29 to 2131362723.
     */
    public static int transition_current_scene = 2131362690;
    public static int transition_layout_save = 2131362691;
    public static int transition_position = 2131362692;
    public static int transition_scene_layoutid_cache = 2131362693;
    public static int transition_transform = 2131362694;
    /**
     * ucrop, ucrop_frame and ucrop_photobox take 2131362723 to 2131362725; uniform then skips
     * 2131362726 and takes 2131362727.
     */
    public static int ucrop = 2131362723;
    public static int ucrop_frame = 2131362724;
    public static int ucrop_photobox = 2131362725;
    public static int uniform = 2131362727;
    public static int unlabeled = 2131362728;
    public static int up = 2131362729;
    public static int useLogo = 2131362731;
    public static int userContainer = 2131362732;
    public static int video_preview = 2131362735;
    public static int view_offset_helper = 2131362738;
    public static int view_overlay = 2131362739;
    public static int visible = 2131362746;
    public static int withText = 2131362754;
    public static int wrap_content = 2131362758;
    public static int wrapper_controls = 2131362762;
    public static int wrapper_reset_rotate = 2131362763;
    public static int wrapper_rotate_by_angle = 2131362764;
    /**
     * Largest value in the class, 2131362765, closing the four wrapper_ fields that run from
     * 2131362762.
     */
    public static int wrapper_states = 2131362765;
}
