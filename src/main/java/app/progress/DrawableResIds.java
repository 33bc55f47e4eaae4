/*
 * Public static int fields holding fixed drawable resource ids for button backgrounds, dialog
 * backgrounds and the error, success and warning images, read by name instead of through R.
 */
package app.progress;

public abstract class DrawableResIds {


    public  static int blue_button_background = 0x7f080067;

    public   static int dialog_background = 0x7f0800a8;

    public   static int dialog_background_dark = 0x7f0800a9;

    public   static int error_center_x = 0x7f0800b1;

    public   static int error_circle = 0x7f0800b2;

    public static int gray_button_background = 0x7f0800c0;

    public static int green_button_background = 0x7f0800c1;

    public static int red_button_background = 0x7f080192;

    public static int success_bow = 0x7f0801b2;

    public static int success_circle = 0x7f0801b3;

    public static int warning_circle = 0x7f0801d8;

    public static int warning_sigh = 0x7f0801d9;

}
