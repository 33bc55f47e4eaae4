/*
 * Exposes the fontPath attribute id for the font setup in PaymentFragment.
 */
package ir.co.quaberex.dastine;

public abstract class AttrIds {
    public static int fontPath = R.attr.fontPath;
}
