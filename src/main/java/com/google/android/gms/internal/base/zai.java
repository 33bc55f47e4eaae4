/*
 * Constant state with no changing configurations, whose newDrawable returns zaf.OooO00o on every
 * call.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

final class zai extends Drawable.ConstantState {
    zai() {
    }

    @Override
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override
    public final Drawable newDrawable() {
        return zaf.OooO00o;
    }
}
