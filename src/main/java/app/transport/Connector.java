/*
 * Declares a Connector type with no members of its own, plus a nested Exchange interface pairing a
 * request accessor with a respond method.
 */
package app.transport;

public interface Connector {
    interface Exchange {
        Request2 request();

        Response2 respond(Request2 request);
    }
}
