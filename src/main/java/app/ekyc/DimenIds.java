/*
 * Empty abstract class with no fields or methods; new DimenIds() does not compile.
 */
package app.ekyc;

public abstract class DimenIds {
}
