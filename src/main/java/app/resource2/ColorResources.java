/*
 * Maps color names to integer Android resource ids held in public static int fields, so code can
 * pass a field wherever a color resource id is expected.
 */
package app.resource2;

/**
 * Color resource ids.
 */
public abstract class ColorResources {
    /**
     * The fields are not final, so they are not compile-time constants: each use reads the current
     * value at run time, and none can serve as a switch case label. Ids rise in declaration order
     * but with gaps, for example 2131099661 is followed by 2131099663, so no id can be derived
     * from its neighbour by adding one.
     */
    static public int abc_background_cache_hint_selector_material_dark = 2131099659;
    static public int abc_background_cache_hint_selector_material_light = 2131099660;
    static public int abc_btn_colored_borderless_text_material = 2131099661;
    static public int abc_color_highlight_material = 2131099663;
    static public int abc_primary_text_disable_only_material_dark = 2131099668;
    static public int abc_primary_text_disable_only_material_light = 2131099669;
    static public int abc_primary_text_material_dark = 2131099670;
    static public int abc_primary_text_material_light = 2131099671;
    static public int abc_search_url_text = 2131099672;
    static public int abc_search_url_text_normal = 2131099673;
    static public int abc_search_url_text_pressed = 2131099674;
    static public int abc_search_url_text_selected = 2131099675;
    static public int abc_secondary_text_material_dark = 2131099676;
    static public int abc_secondary_text_material_light = 2131099677;
    static public int abc_tint_btn_checkable = 2131099678;
    static public int abc_tint_default = 2131099679;
    static public int abc_tint_edittext = 2131099680;
    static public int abc_tint_seek_thumb = 2131099681;
    static public int abc_tint_spinner = 2131099682;
    static public int abc_tint_switch_track = 2131099683;
    /**
     * From here on the names lack the abc_ prefix, and most entries come in adjacent dark and
     * light pairs.
     */
    static public int accent_material_dark = 2131099685;
    static public int accent_material_light = 2131099686;
    static public int background_floating_material_dark = 2131099695;
    static public int background_floating_material_light = 2131099696;
    static public int background_material_dark = 2131099697;
    static public int background_material_light = 2131099698;
    static public int bright_foreground_disabled_material_dark = 2131099711;
    static public int bright_foreground_disabled_material_light = 2131099712;
    static public int bright_foreground_inverse_material_dark = 2131099713;
    static public int bright_foreground_inverse_material_light = 2131099714;
    static public int bright_foreground_material_dark = 2131099715;
    static public int bright_foreground_material_light = 2131099716;
    static public int button_material_dark = 2131099718;
    static public int button_material_light = 2131099719;
    static public int dim_foreground_disabled_material_dark = 2131099790;
    static public int dim_foreground_disabled_material_light = 2131099791;
    static public int dim_foreground_material_dark = 2131099792;
    static public int dim_foreground_material_light = 2131099793;
    static public int foreground_material_dark = 2131099804;
    static public int foreground_material_light = 2131099805;
    static public int highlighted_text_material_dark = 2131099814;
    static public int highlighted_text_material_light = 2131099815;
    /**
     * The material_ entries are named by colour and shade rather than by dark or light theme, and
     * their ids skip values between neighbours.
     */
    static public int material_blue_grey_800 = 2131100150;
    static public int material_blue_grey_900 = 2131100152;
    static public int material_blue_grey_950 = 2131100154;
    static public int material_deep_teal_200 = 2131100157;
    static public int material_deep_teal_500 = 2131100159;
    static public int material_grey_100 = 2131100228;
    static public int material_grey_300 = 2131100229;
    static public int material_grey_50 = 2131100230;
    static public int material_grey_600 = 2131100231;
    static public int material_grey_800 = 2131100232;
    static public int material_grey_850 = 2131100233;
    static public int material_grey_900 = 2131100234;
    static public int primary_dark_material_dark = 2131100370;
    static public int primary_dark_material_light = 2131100371;
    static public int primary_material_dark = 2131100373;
    static public int primary_material_light = 2131100374;
    static public int primary_text_default_material_dark = 2131100375;
    static public int primary_text_default_material_light = 2131100376;
    static public int primary_text_disabled_material_dark = 2131100377;
    static public int primary_text_disabled_material_light = 2131100378;
    static public int ripple_material_dark = 2131100384;
    static public int ripple_material_light = 2131100385;
    static public int secondary_text_default_material_dark = 2131100386;
    static public int secondary_text_default_material_light = 2131100387;
    static public int secondary_text_disabled_material_dark = 2131100388;
    static public int secondary_text_disabled_material_light = 2131100389;
    static public int switch_thumb_disabled_material_dark = 2131100397;
    static public int switch_thumb_disabled_material_light = 2131100398;
    static public int switch_thumb_material_dark = 2131100399;
    static public int switch_thumb_material_light = 2131100400;
    static public int switch_thumb_normal_material_dark = 2131100401;
    static public int switch_thumb_normal_material_light = 2131100402;
    /**
     * The ucrop_ entries close the table and run through consecutive ids from 2131100415 to
     * 2131100428.
     */
    static public int ucrop_color_crop_background = 2131100415;
    static public int ucrop_color_default_crop_frame = 2131100416;
    static public int ucrop_color_default_crop_grid = 2131100417;
    static public int ucrop_color_default_dimmed = 2131100418;
    static public int ucrop_color_default_logo = 2131100419;
    static public int ucrop_color_progress_wheel_line = 2131100420;
    static public int ucrop_color_statusbar = 2131100421;
    static public int ucrop_color_toolbar = 2131100422;
    static public int ucrop_color_toolbar_widget = 2131100423;
    static public int ucrop_color_widget = 2131100424;
    static public int ucrop_color_widget_active = 2131100425;
    static public int ucrop_color_widget_background = 2131100426;
    static public int ucrop_color_widget_text = 2131100427;
    static public int ucrop_scale_text_view_selector = 2131100428;
}
