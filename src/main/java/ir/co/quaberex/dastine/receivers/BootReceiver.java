/*
 * Starts DastineServerService as a foreground service whenever a broadcast reaches this receiver.
 * The intent's action is not checked.
 */
package ir.co.quaberex.dastine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import ir.co.quaberex.dastinemodule.service.DastineServerService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // On Android 8 and later, a service started this way must call startForeground shortly
        // after starting, or the system stops it.
        ContextCompat.startForegroundService(context, new Intent(context, DastineServerService.class));
    }
}
