package app.progress;

/**
 * Hard-coded ids; they must equal the ids generated for the app's animation resources.
 */
public abstract class AnimationResIds {

    public static int error_frame_in = 0x7f010030;

    public static int error_x_in = 0x7f010031;

    public static int modal_in = 0x7f010035;

    public static int modal_out = 0x7f010036;

    public static int success_bow_roate = 0x7f01003f;

    public static int success_mask_layout = 0x7f010040;
}
