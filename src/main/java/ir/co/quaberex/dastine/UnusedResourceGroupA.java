/*
 * Declares no members; because it is abstract, it cannot be instantiated directly.
 */
package ir.co.quaberex.dastine;

public abstract class UnusedResourceGroupA {
}
