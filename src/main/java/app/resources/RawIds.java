/*
 * Holds integer identifiers under raw names in public static, non-final fields, alphabetical with
 * ascending values; because they are not final, any code can change them at run time.
 */
package app.resources;

public abstract class RawIds {

	/**
	 * Shares its name with DrawableIds.cert but holds a different value.
	 */
	public static int cert = 2131820544;
	public static int dastine = 2131820548;
	public static int dastine_cer = 2131820549;
	public static int dastine_combined = 2131820550;
	public static int dastine_ssl = 2131820551;
	public static int dastine_ssl_new = 2131820552;
	public static int idincert = 2131820554;
	public static int install_ssl_locally = 2131820555;
	public static int install_ssl_locally_no_pass = 2131820556;
	public static int keystore = 2131820559;
	public static int mytruststore = 2131820560;
	public static int old_certum_chain = 2131820561;
	public static int test = 2131820562;
	public static int test_certificate = 2131820563;

}
