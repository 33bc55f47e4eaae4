package snackbar;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a long right-to-left snackbar with the given background drawable, anchored at the given
 * view or, when there is none, at the content view of the activity that the context is.
 */
public abstract class SnackbarHelper {

    public static void show(Context context, String message, View anchor, int background) {
        // Without an anchor the context must be an Activity, or the cast throws
        // ClassCastException.
        View parent = anchor != null ? anchor : ((Activity) context).findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        // Set on the snackbar's own view, replacing its default background.
        view.setBackgroundResource(background);
        // Forces right-to-left layout whatever the device locale is.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        snackbar.show();
    }

    /**
     * Same as show; both names only call it.
     */
    public static void showMessage(Context context, String message, View anchor, int background) {
        show(context, message, anchor, background);
    }

    public static void showSnackbar(Context context, String message, View anchor, int background) {
        show(context, message, anchor, background);
    }
}
