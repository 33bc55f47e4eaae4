/*
 * Holds integer identifiers under string names in public static, non-final fields, alphabetical
 * with ascending values.
 */
package app.resources;

/**
 * Abstract and holds only static fields.
 */
public abstract class StringIds {

	public static int action_settings = 2131886196;
	public static int app_name = 2131886204;
	public static int cancel = 2131886229;
	public static int open_settings = 2131886522;
	public static int overlay_permission_message = 2131886523;
	public static int overlay_permission_title = 2131886524;
	public static int sm_keyVersion = 2131886591;
	public static int sm_seed = 2131886592;
	public static int update = 2131886656;
	public static int update_message = 2131886657;

}
