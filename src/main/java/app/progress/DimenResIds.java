/*
 * Fixed dimension resource ids kept as public static ints; ProgressWheelController reads circle
 * width and radius from them.
 */
package app.progress;

public abstract class DimenResIds {

    public static int alert_width = 0x7f0702e8;

    public static int buttons_stroke_width = 0x7f0702ed;

    public static int common_circle_width = 0x7f0702f2;

    public static int custom_image_size = 0x7f0702fa;

    public static int progress_circle_radius = 0x7f07050c;
}
