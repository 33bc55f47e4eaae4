/*
 * Auto-complete field that offers suggestions without waiting for typed text.
 */
package ir.co.quaberex.dastine;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class InstantAutoComplete extends AutoCompleteTextView {
    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public InstantAutoComplete(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Always true, so no minimum text length holds back filtering.
     */
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * On gaining focus, filters with the current text, even when it is empty, so suggestions are
     * ready at once; 0 is the key code passed.
     */
    protected void onFocusChanged(boolean z, int i, Rect rect) {
        super.onFocusChanged(z, i, rect);
        if (z && getFilter() != null) {
            performFiltering(getText(), 0);
        }
    }
}
