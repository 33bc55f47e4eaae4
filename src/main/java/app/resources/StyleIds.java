/*
 * Holds integer identifiers under style names in public static, non-final fields; names sort with
 * capitals first, matching the ascending values.
 */
package app.resources;

/**
 * Abstract and holds only static fields.
 */
public abstract class StyleIds {

	public static int AppTheme = 2131951626;
	public static int AppTheme_AppBarOverlay = 2131951627;
	public static int AppTheme_NoActionBar = 2131951630;
	public static int AppTheme_PopupOverlay = 2131951631;
	public static int LoginTextInputLayoutStyleFilled = 2131951906;
	public static int Theme_Transparent = 2131952253;
	public static int myToast_Is_Error = 2131952730;
	public static int myToast_Is_Information = 2131952731;
	public static int myToast_Is_Successfull = 2131952732;

}
