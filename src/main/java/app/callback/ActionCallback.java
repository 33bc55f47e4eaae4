/*
 * Declares a callback that is invoked with no arguments once an action has finished.
 */
package app.callback;

public interface ActionCallback {
    void onDone();
}
