/*
 * Abstract class with no members; it can only be extended.
 */
package jobs;

public abstract class ExtrasFreeJobInfoBuilder {
}
