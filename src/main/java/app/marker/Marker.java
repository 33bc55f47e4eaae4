/*
 * Empty public interface declaring no methods or constants.
 */
package app.marker;

public interface Marker {
}
