/*
 * Holds integer identifiers under view names in public static, non-final fields, alphabetical with
 * ascending values. Being non-final, they are not compile-time constants and cannot be used as
 * switch case labels.
 */
package app.resources;

/**
 * Abstract and holds only static fields, so it is not instantiated directly.
 */
public abstract class ViewIds {

	public static int btn_cancel = 2131361952;
	public static int btn_ok = 2131361960;
	public static int et_confirmpin = 2131362143;
	public static int et_newpin = 2131362155;
	public static int et_oldpin = 2131362157;
	public static int et_pass = 2131362162;
	public static int et_puk = 2131362167;
	public static int fab = 2131362172;
	public static int icon = 2131362233;
	public static int insert_card = 2131362267;
	public static int iv_main = 2131362279;
	public static int recycleView = 2131362508;
	public static int root = 2131362520;
	public static int tv_issuer = 2131362696;
	public static int tv_message = 2131362697;
	public static int tv_not_found = 2131362698;
	public static int tv_subject = 2131362701;
	public static int tv_title = 2131362703;
	public static int tv_valid_date = 2131362704;
	public static int username_text_input_layout = 2131362733;

}
