/*
 * Listener contract taking a listener, task and data per event, plus completion.
 */
package app.callback2;

import app.task.Task;

public interface TaskListener {
    void onEvent(Object listener, Task task, Object data);
    void onDone();
}
