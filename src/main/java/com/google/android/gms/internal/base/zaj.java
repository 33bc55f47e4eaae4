/*
 * Passes 10 to the SizedCollection constructor and adds nothing else.
 */
package com.google.android.gms.internal.base;

import collection.SizedCollection;

public final class zaj extends SizedCollection {
    public zaj() {
        super(10);
    }
}
