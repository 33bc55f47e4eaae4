/*
 * Holds color resource ids as plain ints, for passing to calls that take a color resource id.
 */
package app.ekyc;

/**
 * The class is abstract only to prevent instantiation; it has no methods.
 */
public abstract class ColorRes {
    /**
     * The fields are non-final, so their values are not inlined into callers. An assignment at
     * runtime changes what every later read sees, and each value must match an id in the app's
     * generated resource table. The ids ascend in declaration order.
     */
    public static int Ghadir_Primary = 2131099648;
    public static int Ghadir_Primary_dark = 2131099649;
    public static int Ghadir_Primary_lite = 2131099650;
    public static int Ghadir_accent = 2131099651;
    public static int Ghadir_accent_dark = 2131099652;
    public static int Ghadir_accent_lite = 2131099653;
    public static int Ghadir_blue = 2131099654;
    public static int Ghadir_gray = 2131099655;
    public static int Ghadir_green = 2131099656;
    public static int QRCodeBlackColor = 2131099657;
    public static int QRCodeWhiteColor = 2131099658;
    public static int alert_danger = 2131099690;
    public static int alert_success = 2131099691;
    public static int blue = 2131099704;
    public static int colorAccent = 2131099727;
    public static int colorPrimary = 2131099731;
    public static int colorPrimaryDark = 2131099732;
    public static int ekyc_primary = 2131099795;
    public static int ekyc_primary_dark = 2131099796;
    public static int ekyc_secondary = 2131099797;
    public static int error_details_text_color = 2131099800;
    public static int error_text_color = 2131099802;
    public static int ic_launcher_background = 2131099816;
    public static int information_details_text_color = 2131099817;
    public static int information_text_color = 2131099818;
    public static int mellatAlizarin = 2131100306;
    public static int mellatOrange = 2131100307;
    public static int mellatSuccessButton = 2131100308;
}
