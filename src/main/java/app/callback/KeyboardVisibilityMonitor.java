package app.callback;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells whether the soft keyboard is shown: after each layout of the activity's content, the
 * keyboard counts as shown when the visible part of the window is shorter than the window's root
 * view by more than a quarter of the root view's height. The callback hears only changes.
 */
public abstract class KeyboardVisibilityMonitor {

    public static void setListener(Activity activity, BooleanCallback callback) {
        View content = activity.findViewById(android.R.id.content);
        // An array so the lambda can change it; starting false means a keyboard open at start is
        // reported on the first layout.
        boolean[] shown = {false};
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            content.getWindowVisibleDisplayFrame(visible);
            // Root 2000 px and visible 1100: 900 > 500, so shown.
            boolean keyboard = content.getRootView().getHeight() - visible.height() > content.getRootView().getHeight() / 4;
            if (keyboard != shown[0]) {
                shown[0] = keyboard;
                callback.onResult(keyboard);
            }
        });
    }

    public static void observe(Activity activity, BooleanCallback callback) {
        setListener(activity, callback);
    }
}
