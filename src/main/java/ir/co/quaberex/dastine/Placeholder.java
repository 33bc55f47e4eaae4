/*
 * Declares an empty abstract class with no fields or methods.
 */
package ir.co.quaberex.dastine;

public abstract class Placeholder {}
