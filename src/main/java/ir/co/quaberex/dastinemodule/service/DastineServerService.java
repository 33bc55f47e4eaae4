package ir.co.quaberex.dastinemodule.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import app.resources.DrawableIds;

/**
 * The foreground service that keeps the local signing server (DastineServer) up while the app
 * lives. Every start makes sure the server runs; a start with the extra cmd=close stops the server
 * and the service.
 */
public class DastineServerService extends Service {
    private static final String CHANNEL_ID = "dastine_server";
    private static final int NOTIFICATION_ID = 51357;

    private DastineServer server;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "close".equals(intent.getStringExtra("cmd"))) {
            stopServer();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Dastine", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(DrawableIds.ic_notif)
                .setContentTitle("Dastine")
                .setContentText("Dastine service is running.")
                .build());

        if (DastineServer.getInstance() == null) {
            DastineServerActors.init(new Gson());
            try {
                server = new DastineServer(getApplicationContext());
                server.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return START_STICKY;
    }

    /**
     * The running server, whichever service instance started it, closes its clients and its port.
     */
    private void stopServer() {
        DastineServer running = server != null ? server : DastineServer.getInstance();
        server = null;
        if (running == null)
            return;
        try {
            running.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
