/*
 * Single-method callback that hands back a result as an untyped object.
 */
package app.callback2;

public interface ResultCallback {
    void onResult(Object object);
}
