/*
 * Callback contract that delivers either a ready file or the task that failed.
 */
package app.callback2;

import java.io.File;

import app.task.Task;

public interface FileCallback {

    void onFileReady(File file);

    void onFailure(Task task);

}
