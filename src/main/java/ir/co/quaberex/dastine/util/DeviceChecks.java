package ir.co.quaberex.dastine.util;

import android.os.Debug;

/**
 * Checks of the running process: a debugger attached or waiting.
 */
public class DeviceChecks {

    public static boolean isUnsafeEnvironment() {
        // True while a debugger is attached or the process waits for one.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }
}
