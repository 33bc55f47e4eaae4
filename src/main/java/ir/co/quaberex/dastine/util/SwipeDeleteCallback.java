/*
 * Lets RecyclerView rows be swiped left only, never dragged, and paints an icon at the row's right
 * edge while a swipe is in progress. The icon switches from closeIcon to deleteIcon, with one
 * short vibration, once the swipe passes 70 percent of the row width, which is also the swipe
 * threshold reported to ItemTouchHelper. The constructor's mode picks the icon pair, and the
 * vibrated flag carries state between onChildDraw calls so the vibration fires once per crossing.
 * Subclasses still supply onSwiped.
 */
package ir.co.quaberex.dastine.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastine.DrawableRes;

public abstract class SwipeDeleteCallback extends ItemTouchHelper.Callback {
    private final Context context;
    private final ColorDrawable background;
    private final int backgroundColor;
    private final Paint paint;
    private final Drawable deleteIcon;
    private final Drawable closeIcon;
    private final int iconWidth;
    private final int iconHeight;
    /**
     * Any mode other than this value selects the close icon pair in the constructor.
     */
    public static int MODE_DELETE = 1;
    /**
     * Set when the swipe first passes the threshold and cleared when it drops back below, which
     * limits vibration to once per crossing.
     */
    private boolean vibrated = false;
    /**
     * On API 26 and above the time argument is ignored and a fixed 100 ms one-shot is used, while
     * older devices vibrate for time milliseconds; nothing happens when no vibrator service is
     * returned.
     */
    public static void vibrate(@NonNull final Context context, final int time) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(v != null)
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            if(v != null)
                v.vibrate(time);
        }
    }

    /**
     * In delete mode both icons are the same bin drawable, so only the vibration marks the
     * threshold. The icon size comes from closeIcon, and both icons are drawn in the same bounds.
     * mutate gives each drawable its own state.
     */
    public SwipeDeleteCallback(@NonNull final Context context, final int mode) {
        this.context = context;
        background = new ColorDrawable();
        // The alpha byte of this ARGB value is zero, so the background rectangle draws nothing
        // visible.
        backgroundColor = Color.parseColor("#00000000");
        paint = new Paint();
        // With CLEAR mode, drawRect erases the rectangle's pixels on the canvas instead of
        // painting over them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if(mode == MODE_DELETE) {
            deleteIcon = ContextCompat.getDrawable(context, DrawableRes.swipe_delete_bin_on).mutate();
            closeIcon = ContextCompat.getDrawable(context, DrawableRes.swipe_delete_bin_on).mutate();
        } else {
            deleteIcon = ContextCompat.getDrawable(context, DrawableRes.swipe_delete_close_on).mutate();
            closeIcon = ContextCompat.getDrawable(context, DrawableRes.swipe_delete_close_off).mutate();
        }
        iconWidth = closeIcon.getIntrinsicWidth();
        iconHeight = closeIcon.getIntrinsicHeight();
    }


    private void drawBackground(@NonNull final Canvas c, @NonNull final Float left, @NonNull final Float top,
                                @NonNull final Float right, @NonNull final Float bottom) {
        c.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public boolean onMove(@NonNull final RecyclerView recyclerView,
                          @NonNull final RecyclerView.ViewHolder viewHolder,
                          @NonNull final RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Matches the 70 percent check in onChildDraw, so the icon change and the swipe threshold sit
     * at the same distance.
     */
    @Override
    public float getSwipeThreshold(@NonNull final RecyclerView.ViewHolder viewHolder) {
        return 0.7f;
    }

    @Override
    public void onChildDraw(@NonNull final Canvas c, @NonNull final RecyclerView recyclerView,
                        @NonNull final RecyclerView.ViewHolder viewHolder, final float dX, final float dY,
                        final int actionState, final boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        final View itemView = viewHolder.itemView;
        final int itemHeight = itemView.getHeight();

        // If nothing happen yet, and if action not selected yet, then draw an empty background
        if (dX == 0f && !isCurrentlyActive) {
            drawBackground(c, itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(),
                    (float) itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        background.setColor(backgroundColor);
        // dX is negative while swiping left, so these bounds cover the strip between the moved
        // item's right edge and the row's original right edge.
        background.setBounds((itemView.getRight() + (int) dX),
                itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        // The icon is centred vertically, and offset reuses that margin from the right edge; e.g.
        // itemHeight 120 and iconHeight 48 give offset 36, so the icon spans top+36 to top+84 and
        // ends 36 px left of the right edge.
        final int iconTop = (itemView.getTop() + (itemHeight - iconHeight) / 2);
        final int offset = (itemHeight - iconHeight) / 2;
        final int iconLeft = (itemView.getRight() - offset - iconWidth);
        final int iconRight = (itemView.getRight() - offset);
        final int iconBottom = iconTop + iconHeight;

        // While swiping left, draw the icon that matches how far the item has been swiped
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // An icon is drawn only for left swipes or at rest (dX <= 0).
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX <= 0) {
            // Uses integer arithmetic: a 1080 px row gives 1080*70/100 = 756, so the delete icon
            // shows once the item has moved more than 756 px.
            int overThis = (int)(viewHolder.itemView.getWidth() * 70 / 100);

            if (Math.abs(dX) > overThis) {
                // Vibrate only once each time the swipe passes the threshold
                if (!vibrated) {
                    vibrated = true;
                    vibrate(itemView.getContext(), 200);
                }
                deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                deleteIcon.draw(c);
            } else {
                vibrated = false;
                closeIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                closeIcon.draw(c);
            }
        }
    }

    @Override
    public int getMovementFlags(@NonNull final RecyclerView recyclerView,
                               @NonNull final RecyclerView.ViewHolder viewHolder) {
        final int position = viewHolder.getItemViewType();
        // Only left swipes are allowed and the drag flags are 0, so no drag ever starts and
        // onMove's false result is never needed.
        final int swipeFlags = ItemTouchHelper.LEFT;
        return makeMovementFlags(0, swipeFlags);
    }
}
