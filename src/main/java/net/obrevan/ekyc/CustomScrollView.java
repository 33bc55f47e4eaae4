/*
 * A ScrollView whose scrolling can be switched off at run time through setEnableScrolling.
 */
package net.obrevan.ekyc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView{

	private boolean scrollingEnabled = true;

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context) {
		super(context);
	}

	public boolean isScrollingEnabled() {
		return scrollingEnabled;
	}

	public void setEnableScrolling(boolean value) {
		scrollingEnabled = value;
	}

	
	
    // allow scrolling only if scrollingEnabled is true(enable) (initialized to true)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled, not intercepting lets child views still receive their
        // touches.
        if (isScrollingEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        return false; // prevents from scrolling
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here reports the gesture as unconsumed, so this view never scrolls while
        // disabled.
        if (isScrollingEnabled()) {
            return super.onTouchEvent(ev);
        }
        return false; // prevents from scrolling
    }
	

}
