/*
 * Publishes each R.style id it names as a public static int field with the same name, so callers
 * can read style ids through this class. Each value is copied once, when the class is initialized.
 * Because none of the fields is final, an assignment from any code changes the value for every
 * later reader.
 */
package ir.co.quaberex.dastine;

/**
 * Only static fields are declared, so reading any of them needs no instance.
 */
public abstract class StyleResources {
    /**
     * Names must match their R.style entries exactly, underscores included; renaming one side
     * alone leaves the initializer pointing at nothing.
     */
    public static int AlertDialogCustom = R.style.AlertDialogCustom;
    public static int AppTheme = R.style.AppTheme;
    public static int AppTheme_AppBarOverlay = R.style.AppTheme_AppBarOverlay;
    public static int AppTheme_Dark = R.style.AppTheme_Dark;
    public static int AppTheme_Dark_Dialog = R.style.AppTheme_Dark_Dialog;
    public static int Dropdown = R.style.Dropdown;
    public static int GreenButtonThemeOverlay = R.style.GreenButtonThemeOverlay;
    public static int HelperTextAppearance = R.style.HelperTextAppearance;
    public static int LoginTextInputLayoutStyle = R.style.LoginTextInputLayoutStyle;
    public static int LoginTextInputLayoutStyleFilled = R.style.LoginTextInputLayoutStyleFilled;
    public static int MyAnimation_Window = R.style.MyAnimation_Window;
    public static int MyCustomTheme_ForAnimation = R.style.MyCustomTheme_ForAnimation;
    public static int RedButtonThemeOverlay = R.style.RedButtonThemeOverlay;
    public static int SCBSwitch = R.style.SCBSwitch;
    public static int ShapeAppearance_MyApp_CircularButton = R.style.ShapeAppearance_MyApp_CircularButton;
    public static int TextInputLayoutTheme = R.style.TextInputLayoutTheme;
    public static int WhiteButtonThemeOverlay = R.style.WhiteButtonThemeOverlay;
    public static int WhiteButtonThemeOverlay_with_alpha = R.style.WhiteButtonThemeOverlay_with_alpha;
    /**
     * The four Widget_App_ButtonStyle fields share one prefix and differ only in suffix; all are
     * plain ints, so swapping two compiles silently and shows only as a wrong style at runtime.
     */
    public static int Widget_App_ButtonStyle_green = R.style.Widget_App_ButtonStyle_green;
    public static int Widget_App_ButtonStyle_red = R.style.Widget_App_ButtonStyle_red;
    public static int Widget_App_ButtonStyle_white = R.style.Widget_App_ButtonStyle_white;
    public static int Widget_App_ButtonStyle_white_with_alpha = R.style.Widget_App_ButtonStyle_white_with_alpha;
    public static int Widget_MyApp_CircularMaterialButton = R.style.Widget_MyApp_CircularMaterialButton;
    public static int button = R.style.button;
    public static int customNumberPicker = R.style.customNumberPicker;
    public static int editbox = R.style.editbox;
    /**
     * The same holds for the three myToast_Is_ fields: each holds its own id, and a mix-up is not
     * caught by the compiler.
     */
    public static int myToast_Is_Error = R.style.myToast_Is_Error;
    public static int myToast_Is_Information = R.style.myToast_Is_Information;
    public static int myToast_Is_Successfull = R.style.myToast_Is_Successfull;
    public static int orangeButtonThemeOverlay = R.style.orangeButtonThemeOverlay;
    /**
     * Fields run in ASCII order, uppercase names before lowercase; a new field placed in sequence
     * keeps that order.
     */
    public static int theme_activity_dialog = R.style.theme_activity_dialog;

}
