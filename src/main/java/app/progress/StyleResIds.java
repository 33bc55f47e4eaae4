/*
 * Fixed style resource ids for the dark and light alert dialogs and a dialog button.
 */
package app.progress;

public abstract class StyleResIds {


    public static int alert_dialog_dark = 0x7f130444;

    public static int alert_dialog_light = 0x7f130445;

    public static int dialog_blue_button = 0x7f130449;

}
