/*
 * Shared state for zae that holds two configuration masks, the drawable's own and its children's.
 * Both are copied from another state when one is given, and newDrawable builds a zae from this
 * state.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

final class zah extends Drawable.ConstantState {
    int OooO00o;
    int OooO0O0;

    zah(zah other) {
        if (other != null) {
            this.OooO00o = other.OooO00o;
            this.OooO0O0 = other.OooO0O0;
        }
    }

    @Override
    public final int getChangingConfigurations() {
        return this.OooO00o;
    }

    @Override
    public final Drawable newDrawable() {
        return new zae(this);
    }
}
