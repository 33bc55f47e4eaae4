/*
 * Declares a callback that receives a single boolean result when it is invoked.
 */
package app.callback;

public interface BooleanCallback {
    void onResult(boolean value);
}
