/*
 * Holds integer identifiers under layout names in public static, non-final fields, alphabetical
 * with ascending values.
 */
package app.resources;

/**
 * Abstract and holds only static fields.
 */
public abstract class LayoutIds {

	public static int activity_certificate_choose = 2131558433;
	public static int activity_enter_pass = 2131558438;
	public static int activity_general_message = 2131558440;
	public static int activity_main = 2131558453;
	public static int cert_item = 2131558473;
	public static int content_main = 2131558475;
	public static int dialog_change_pass = 2131558494;
	public static int dialog_unblock_pin = 2131558501;

}
