/*
 * Empty abstract base type with no members of its own.
 */
package ir.co.quaberex.dastine.util;

public abstract class BaseModel {
}
