package app.progress;

import ir.co.quaberex.dastine.R;

/**
 * The app's animation ids, read from R: aapt v1 cannot pin anim ids to fixed numbers.
 */
public abstract class AnimationResIds {

    public static int error_frame_in = R.anim.error_frame_in;

    public static int error_x_in = R.anim.error_x_in;

    public static int modal_in = R.anim.modal_in;

    public static int modal_out = R.anim.modal_out;

    public static int success_bow_roate = R.anim.success_bow_roate;

    public static int success_mask_layout = R.anim.success_mask_layout;
}
