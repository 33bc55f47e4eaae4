/*
 * Empty abstract type; concrete subclasses are needed to create instances.
 */
package app.transport;

public abstract class Response2 {

}
