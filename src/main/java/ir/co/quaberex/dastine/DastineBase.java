/*
 * Declares an empty abstract base type with no members.
 */
package ir.co.quaberex.dastine;

public abstract class DastineBase {
}
