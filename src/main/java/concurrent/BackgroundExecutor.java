package concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool that runs the module's short jobs (opening a screen for a command) off the
 * thread that handles the command.
 */
public final class BackgroundExecutor {
    /**
     * Threads are made as needed and reused; idle ones end after 60 s. The pool is never shut
     * down.
     */
    private static final ExecutorService instance = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    public static ExecutorService getInstance() {
        return instance;
    }
}
