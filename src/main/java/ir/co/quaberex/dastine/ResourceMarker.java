/*
 * An empty abstract class with no members, usable only as a type.
 */
package ir.co.quaberex.dastine;

public abstract class ResourceMarker {
}
