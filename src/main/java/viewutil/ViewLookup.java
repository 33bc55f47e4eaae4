package viewutil;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds a view by id among the descendants of a layout root, not the root itself, as the view
 * bindings need.
 */
public abstract class ViewLookup {

    /**
     * Searches the root's children in order and returns the first view with the id, or null.
     */
    public static View findChildViewById(View rootView, int id) {
        // A plain View has no children, so the result is null even if its own id matches.
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            // Each child's whole subtree, the child included, is searched before the next child.
            View view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
