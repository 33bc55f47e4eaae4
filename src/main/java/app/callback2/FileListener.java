/*
 * Listener contract: a start signal, then a notice for each produced file.
 */
package app.callback2;

import java.io.File;

public interface FileListener {
    void onStart();
    void onFile(File file);
}
