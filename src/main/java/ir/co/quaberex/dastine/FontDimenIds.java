/*
 * Holds a single mutable public static int, desired_font, initialized to 2131296259.
 */
package ir.co.quaberex.dastine;

public abstract class FontDimenIds {
  public static int desired_font = 2131296259;
}
