/*
 * Holds layout resource ids as plain ints, for calls that inflate a layout or set a content view
 * by id.
 */
package app.ekyc;

public abstract class LayoutRes {
    public static int activity_first_starter = 2131558439;
    public static int activity_live_ness_do_sign = 2131558448;
    public static int activity_live_ness_ehraz = 2131558449;
    public static int activity_live_ness_scan_image = 2131558450;
    public static int activity_live_ness_scan_meli_card = 2131558451;
    public static int activity_live_ness_sign = 2131558452;
    public static int activity_main = 2131558453;
    public static int activity_sign = 2131558458;
    public static int activity_speech_verify = 2131558462;
    public static int activity_start_en_ekyc = 2131558463;
    public static int activity_start_fa_ekyc = 2131558464;
    public static int activity_video_capture = 2131558469;
    /**
     * Like the other fields, this value must match the generated layout id. A mismatch inflates a
     * different layout or throws Resources.NotFoundException.
     */
    public static int images_dialog = 2131558545;
}
