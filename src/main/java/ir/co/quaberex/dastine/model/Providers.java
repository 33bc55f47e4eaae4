/*
 * Factory hook that lets callers build their own CertItem row view for a context.
 */
package ir.co.quaberex.dastine.model;

import android.content.Context;

import ir.co.quaberex.dastine.views.CertItem;

public class Providers {
    public interface CertItemProvider {
        CertItem provide(Context context);
    }
}
