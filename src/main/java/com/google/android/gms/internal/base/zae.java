/*
 * Draws a start drawable and fades an end drawable in over it. OooO0O0 arms the fade, and each
 * draw then moves the state from armed to running to idle, working out the end drawable's alpha
 * from the elapsed time. Until the fade is done, every draw calls invalidateSelf to get the next
 * frame. Both children share this drawable's bounds, colour filter and callbacks, and their
 * changing configurations are gathered into a zah state.
 */
package com.google.android.gms.internal.base;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

// Cross-fades from a start drawable to an end drawable.
public final class zae extends Drawable implements Drawable.Callback {
    /**
     * When true, the start drawable fades out as the end drawable fades in; the state constructor
     * sets it to true.
     */
    private boolean OooOO0o;
    private int OooO0oO;
    /**
     * Records that mutate has already run.
     */
    private boolean OooOOO0;
    /**
     * Cached result of getOpacity, valid once OooOOoo is true.
     */
    private int OooOo00;
    private boolean OooOOoo;
    private Drawable OooOOOO;
    private Drawable OooOOOo;
    private zah OooOOO;
    /**
     * Together with OooOOo, caches whether both children have a constant state; this flag marks
     * that the answer has been worked out.
     */
    private boolean OooOOo0;
    private boolean OooOOo;
    /**
     * Fade state: 0 is idle, 1 is armed by OooO0O0, 2 is running.
     */
    private int OooO0o0 = 0;
    /**
     * Overall alpha, 255 by default.
     */
    private int OooO;
    /**
     * Uptime in milliseconds at which the running fade began.
     */
    private long OooO0o;
    /**
     * Length of the fade in milliseconds.
     */
    private int OooOO0;
    /**
     * Current alpha of the end drawable: 0 before a fade, and equal to OooO0oo once a fade
     * finishes.
     */
    private int OooOO0O;
    /**
     * Alpha the end drawable reaches when the fade ends, taken from OooO when the fade starts.
     */
    private int OooO0oo;

    public zae(Drawable drawable, Drawable drawable2) {
        this(null);
        // A null start or end drawable is replaced by zaf.OooO00o.
        if (drawable == null) {
            drawable = zaf.OooO00o;
        }
        this.OooOOOO = drawable;
        // With this drawable as its callback, the child's invalidate and schedule requests pass
        // through this drawable's own callback.
        drawable.setCallback(this);
        zah state = this.OooOOO;
        state.OooO0O0 |= drawable.getChangingConfigurations();
        if (drawable2 == null) {
            drawable2 = zaf.OooO00o;
        }
        this.OooOOOo = drawable2;
        drawable2.setCallback(this);
        state = this.OooOOO;
        state.OooO0O0 |= drawable2.getChangingConfigurations();
    }

    zae(zah state) {
        this.OooO = 255;
        this.OooOO0O = 0;
        this.OooOO0o = true;
        this.OooOOO = new zah(state);
    }

    private final boolean OooO00o() {
        if (!this.OooOOo0) {
            // This drawable can be cloned or mutated only if both children have a constant state,
            // and that answer is worked out once and cached.
            boolean z = (this.OooOOOO.getConstantState() == null || this.OooOOOo.getConstantState() == null) ? false : true;
            this.OooOOo = z;
            this.OooOOo0 = true;
        }
        return this.OooOOo;
    }

    @Override
    public final void draw(Canvas canvas) {
        boolean z = false;
        boolean done = true;
        int i = this.OooO0o0;
        // The first frame after OooO0O0 records the start time and counts as not done while the
        // end alpha is still 0, so a next frame is requested.
        if (i == 1) {
            this.OooO0o = SystemClock.uptimeMillis();
            this.OooO0o0 = 2;
            done = false;
        } else if (i == 2) {
            if (this.OooO0o >= 0) {
                // Example: 125 ms into a 250 ms fade gives 0.5, so a target of 255 makes the end
                // alpha 127. At 250 ms or more the progress clamps to 1, the state goes back to
                // idle and this frame counts as done.
                float progress = ((float) (SystemClock.uptimeMillis() - this.OooO0o)) / ((float) this.OooOO0);
                if (progress >= 1.0f) {
                    z = true;
                }
                if (z) {
                    this.OooO0o0 = 0;
                }
                this.OooOO0O = (int) ((((float) this.OooO0oo) * Math.min(progress, 1.0f)) + 0.0f);
                done = z;
            }
        }
        int i2 = this.OooOO0O;
        boolean z2 = this.OooOO0o;
        Drawable drawable = this.OooOOOO;
        Drawable drawable2 = this.OooOOOo;
        // When not fading, only the start drawable shows while the end alpha is 0, and only the
        // end drawable shows once it has reached full alpha.
        if (done) {
            if (!z2 || i2 == 0) {
                drawable.draw(canvas);
            }
            if (i2 == this.OooO) {
                drawable2.setAlpha(this.OooO);
                drawable2.draw(canvas);
                return;
            }
            return;
        }
        if (z2) {
            // The start drawable takes the complementary alpha, for example 255 - 127 = 128, and
            // is then restored to the overall value.
            drawable.setAlpha(this.OooO - i2);
        }
        drawable.draw(canvas);
        if (z2) {
            drawable.setAlpha(this.OooO);
        }
        if (i2 > 0) {
            drawable2.setAlpha(i2);
            drawable2.draw(canvas);
            drawable2.setAlpha(this.OooO);
        }
        // Requests another frame while the fade is still in progress.
        invalidateSelf();
    }

    @Override
    public final int getChangingConfigurations() {
        return (super.getChangingConfigurations() | this.OooOOO.OooO00o) | this.OooOOO.OooO0O0;
    }

    @Override
    public final ConstantState getConstantState() {
        if (!OooO00o()) {
            return null;
        }
        zah state = this.OooOOO;
        // Writes the current changing configurations into the shared state before handing it out.
        state.OooO00o = getChangingConfigurations();
        return this.OooOOO;
    }

    public final Drawable OooO0OO() {
        return this.OooOOOo;
    }

    @Override
    public final int getIntrinsicHeight() {
        // Example: children of height 32 and 16 give 32, and the width is worked out the same way.
        return Math.max(this.OooOOOO.getIntrinsicHeight(), this.OooOOOo.getIntrinsicHeight());
    }

    @Override
    public final int getIntrinsicWidth() {
        return Math.max(this.OooOOOO.getIntrinsicWidth(), this.OooOOOo.getIntrinsicWidth());
    }

    @Override
    public final int getOpacity() {
        // Resolved from both children on the first call, then cached for later calls.
        if (!this.OooOOoo) {
            this.OooOo00 = Drawable.resolveOpacity(this.OooOOOO.getOpacity(), this.OooOOOo.getOpacity());
            this.OooOOoo = true;
        }
        return this.OooOo00;
    }

    @Override
    public final void invalidateDrawable(Drawable drawable) {
        Callback callback = getCallback();
        if (callback != null) {
            // Reports this drawable rather than the child, so the host redraws the whole
            // cross-fade.
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public final Drawable mutate() {
        // Runs only once. The children are mutated only if both have a constant state; otherwise
        // it throws.
        if (!this.OooOOO0 && super.mutate() == this) {
            if (OooO00o()) {
                this.OooOOOO.mutate();
                this.OooOOOo.mutate();
                this.OooOOO0 = true;
            } else {
                throw new IllegalStateException("One or more children of this LayerDrawable does not have constant state; this drawable cannot be mutated.");
            }
        }
        return this;
    }

    @Override
    protected final void onBoundsChange(Rect rect) {
        this.OooOOOO.setBounds(rect);
        this.OooOOOo.setBounds(rect);
    }

    @Override
    public final void scheduleDrawable(Drawable drawable, Runnable runnable, long j) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, runnable, j);
        }
    }

    @Override
    public final void setAlpha(int i) {
        // If the end drawable is already fully shown, it follows the new alpha; for example,
        // changing 255 to 100 leaves both at 100, so a finished fade stays finished.
        if (this.OooOO0O == this.OooO) {
            this.OooOO0O = i;
        }
        this.OooO = i;
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.OooOOOO.setColorFilter(colorFilter);
        this.OooOOOo.setColorFilter(colorFilter);
    }

    // Starts a 250 ms fade to the end drawable.
    public final void OooO0O0(int i) {
        this.OooO0oO = 0;
        // The target is the current overall alpha, and the end drawable starts again from 0.
        this.OooO0oo = this.OooO;
        this.OooOO0O = 0;
        this.OooOO0 = 250;
        this.OooO0o0 = 1;
        invalidateSelf();
    }

    @Override
    public final void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, runnable);
        }
    }
}
