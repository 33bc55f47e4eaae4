/*
 * Holds integer identifiers under drawable names in public static, non-final fields, named
 * alphabetically with ascending values. cert here and cert in RawIds are distinct fields with
 * different values, so each use must name its class.
 */
package app.resources;

/**
 * Abstract, so it is not instantiated directly.
 */
public abstract class DrawableIds {

	public static int activate = 2131230807;
	public static int border_cluster = 2131230825;
	public static int border_cluster_warning = 2131230826;
	public static int border_cluster_window = 2131230827;
	public static int button_green_ripple = 2131230841;
	public static int button_red_ripple = 2131230844;
	public static int button_round_cancel = 2131230845;
	public static int button_round_ok = 2131230846;
	public static int cert = 2131230854;
	public static int color_cursor = 2131230859;
	public static int dialog_header = 2131230890;
	public static int header = 2131230916;
	public static int ic_notif = 2131230962;
	public static int line = 2131231025;
	public static int lock_reset = 2131231028;
	public static int plus = 2131231115;
	public static int refresh = 2131231123;
	public static int renewcert = 2131231125;
	public static int revoke = 2131231126;
	public static int stop = 2131231152;
	public static int unlock = 2131231186;

}
