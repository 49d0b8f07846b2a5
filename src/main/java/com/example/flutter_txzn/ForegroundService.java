/*
 * Runs as a started, unbound service whose only job is to put itself in the foreground.
 * goForeground is static so that BleBackgroundService can show the same foreground notice from its
 * own onStartCommand.
 */
package com.example.flutter_txzn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app alive in the foreground while the Flutter side holds the watch's BLE link.
 */
public class ForegroundService extends Service
{
    static final String CHANNEL_ID = "txzn_foregroundService_channelId";

    /**
     * Puts the service in the foreground with a notice on CHANNEL_ID, which is registered first on
     * O and later. The id differs from the disconnected notice's 11.
     */
    static void goForeground(Service service)
    {
        Notification.Builder builder;
        // Channels and the Builder taking a channel id exist only from API 26; creating an
        // existing channel again keeps the one channel, so calling this on every start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else
        {
            builder = new Notification.Builder(service);
        }
        // Both callers pass id 10, so their foreground notices share one id.
        service.startForeground(10, builder.setContentTitle(service.getString(R.string.app_name)).setSmallIcon(R.drawable.app_icon).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        goForeground(this);
        // After the system kills and restarts the service, onStartCommand may get a null intent,
        // which is fine because the intent is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
