/*
 * Callback interface whose single method receives a result as a plain Object.
 */
package app.ui;

public interface ResultCallback {
    void onResult(Object dto);
}
