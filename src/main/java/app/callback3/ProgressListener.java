/*
 * Callback that receives a progress value as a float.
 */
package app.callback3;

public interface ProgressListener {
    void onProgress(float progress);
}
