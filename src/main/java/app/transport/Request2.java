/*
 * Abstract class with no members, so only subclasses can be instantiated.
 */
package app.transport;

public abstract class Request2 {

}
