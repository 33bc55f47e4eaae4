/*
 * Holds one fixed layout resource id as a public static int.
 */
package app.progress;

public abstract class LayoutResIds {


    public static int alert_dialog = 0x7f0d0047;
}
