/*
 * Abstract class with no fields or methods, meant only for extension.
 */
package jobs;

public abstract class KeepAliveBase {
}
