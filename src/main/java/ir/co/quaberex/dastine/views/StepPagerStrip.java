/*
 * Draws a row of rectangles, one per page, each coloured by where it stands relative to the
 * current page. The tab just reached gets its own colour, and a different one when it is the last
 * page. Callers set the page count and the current page, and each setter invalidates the view so
 * onDraw repaints. The row's position inside the view comes from the android:gravity attribute
 * read in the constructor. onMeasure requests just enough space for every tab and its spacing,
 * plus padding.
 */
package ir.co.quaberex.dastine.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import ir.co.quaberex.dastine.ColorIds;
import ir.co.quaberex.dastine.Dimens;

/**
 * A custom view that draws a row of tabs to represent steps in a process,
 * with the current step highlighted.
 */
public class StepPagerStrip extends View {
    /**
     * A one-entry attribute array, so index 0 of the obtained TypedArray is the gravity value.
     */
    private static final int[] GRAVITY_ATTRS = {
            android.R.attr.gravity
    };

    private final float tabWidth;
    private final float tabHeight;
    private final float tabSpacing;

    private final Paint nextTabPaint;
    private final Paint previousTabPaint;
    private final Paint selectedTabPaint;
    private final Paint selectedLastTabPaint;

    /**
     * Used when the layout gives no gravity attribute.
     */
    private int gravity = Gravity.TOP | Gravity.LEFT;
    private final RectF tabBounds = new RectF();

    /**
     * While this is 0, onDraw returns before drawing anything.
     */
    private int pageCount;
    private int currentPage;

    public StepPagerStrip(Context context) {
        this(context, null, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnPageSelectedListener(final OnPageSelectedListener onPageSelectedListener) {
    }

    public interface OnPageSelectedListener {
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, GRAVITY_ATTRS);
        gravity = a.getInteger(0, gravity);
        // Recycling returns the TypedArray to the framework, so it is read before this line.
        a.recycle();

        Resources res = getResources();

        // Read as whole pixels but stored as floats for the drawing arithmetic.
        tabWidth = res.getDimensionPixelSize(Dimens.step_pager_tab_width);
        tabHeight = res.getDimensionPixelSize(Dimens.step_pager_tab_height);
        tabSpacing = res.getDimensionPixelSize(Dimens.step_pager_tab_spacing);

        previousTabPaint = new Paint();
        previousTabPaint.setColor(res.getColor(ColorIds.step_pager_previous_tab_color));

        selectedTabPaint = new Paint();
        selectedTabPaint.setColor(res.getColor(ColorIds.step_pager_selected_tab_color));

        selectedLastTabPaint = new Paint();
        selectedLastTabPaint.setColor(res.getColor(ColorIds.step_pager_selected_last_tab_color));

        nextTabPaint = new Paint();
        nextTabPaint.setColor(res.getColor(ColorIds.step_pager_next_tab_color));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        recalculate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void recalculate() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (pageCount == 0) {
            return;
        }

        float tabWidth = this.tabWidth;

        // n tabs and n-1 gaps: four tabs 20 px wide with 5 px spacing take 4*25-5 = 95 px.
        final float totalTabWidth = pageCount * (tabWidth + tabSpacing) - tabSpacing;

        boolean fullWidthTabs = false;
        float offsetX;

        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Centring ignores padding: a width of 195 and a total of 95 give an offset of 50.
                offsetX = (getWidth() - totalTabWidth) / 2;
                break;
            case Gravity.RIGHT:
                offsetX = getWidth() - getPaddingRight() - totalTabWidth;
                break;
            case Gravity.FILL_HORIZONTAL: {
                // The tabs are widened further down to fill the padded width.
                fullWidthTabs = true;
                offsetX = getPaddingLeft();
                break;
            }
            case Gravity.LEFT:
            case Gravity.START:
            default:
                offsetX = getPaddingLeft();
                break;
        }

        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // The difference is truncated to int before halving, so a height of 11 with
                // tabHeight 4 gives a top of 3.
                tabBounds.top = (int) (getHeight() - tabHeight) / 2;
                break;
            case Gravity.BOTTOM:
                tabBounds.top = getHeight() - getPaddingBottom() - tabHeight;
                break;
            case Gravity.TOP:
            default:
                tabBounds.top = getPaddingTop();
                break;
        }
        tabBounds.bottom = tabBounds.top + tabHeight;

        if (fullWidthTabs) {
            // Spreads the padded width over the tabs: width 200, padding 10 on each side, four
            // pages and spacing 5 give (200-20-15)/4 = 41.25.
            tabWidth = (getWidth() - getPaddingRight() - getPaddingLeft() - (pageCount - 1) * tabSpacing) / pageCount;
        }

        for (int i = 0; i < pageCount; i++) {
            tabBounds.left = offsetX + i * (tabWidth + tabSpacing);
            tabBounds.right = tabBounds.left + tabWidth;

            Paint tabPaint;
            // With currentPage 2 of 4, tabs 0 and 1 use the previous colour, tab 2 the selected
            // colour and tab 3 the next colour; with currentPage 3, tab 3 uses the selected-last
            // colour.
            if (i < currentPage) {
                tabPaint = previousTabPaint;
            } else if (i > currentPage) {
                tabPaint = nextTabPaint;
            } else if (i == pageCount - 1) {
                tabPaint = selectedLastTabPaint;
            } else {
                tabPaint = selectedTabPaint;
            }

            canvas.drawRect(tabBounds, tabPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the same tab-and-gap formula as onDraw; resolveSize then fits the result to the
        // parent's measure spec.
        final int desiredWidth = (int) (pageCount * (tabWidth + tabSpacing) - tabSpacing)
                + getPaddingLeft() + getPaddingRight();
        final int desiredHeight = (int) tabHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(
                resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setCurrentPage(int currentPage) {
        // Only invalidates, so the tabs are redrawn but no new layout pass is requested.
        this.currentPage = currentPage;
        invalidate();
        recalculate();
    }

    public void setPageCount(int pageCount) {
        // Only invalidates; the width measured in onMeasure changes only when another layout pass
        // runs.
        this.pageCount = pageCount;
        invalidate();
    }
}
