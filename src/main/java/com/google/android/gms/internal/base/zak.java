/*
 * An ImageView subclass built with a null context. Its drawing and measuring overrides, and each
 * of its three static methods, throw NoSuchMethodError when called.
 */
package com.google.android.gms.internal.base;

import android.graphics.Canvas;
import android.net.Uri;
import android.widget.ImageView;

public final class zak extends ImageView {
    protected zak() {
        super(null);
    }

    public static int OooO0O0() {
        throw new NoSuchMethodError();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        throw new NoSuchMethodError();
    }

    @Override
    protected final void onMeasure(int i, int i2) {
        throw new NoSuchMethodError();
    }

    public static void OooO00o(Uri uri) {
        throw new NoSuchMethodError();
    }

    public static void OooO0OO(int i) {
        throw new NoSuchMethodError();
    }
}
