/*
 * Runs a service in the foreground that shows a notification supplied by the caller. startService
 * puts the notification id and the notification into the intent and uses startForegroundService on
 * API 26 and later. onStartCommand then calls startForeground and records the running instance in
 * sInstance. stopService sets sStopRequested and stops any recorded instance. If the stop comes
 * before onStartCommand has run, the flag makes onStartCommand stop the service right after
 * startForeground. START_NOT_STICKY means the system does not restart the service after killing
 * it.
 */
package com.bravazo.gfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.gfolio.operations.Bravazo;

public class UploadForegroundService extends Service {
    public final static String INTENT_NOTIFICATION = "notification";
    public final static String INTENT_NOTIFICATION_ID = "notification.id";

    private static UploadForegroundService sInstance;
    /**
     * volatile because it can be written by a caller's thread and read in onStartCommand.
     */
    private static volatile boolean sStopRequested;

    /*
     * Start of service.
     */
    public static void startService(Context context, int notificationId, Notification notification) {
        Intent startIntent = new Intent(context, UploadForegroundService.class);
        startIntent.putExtra(INTENT_NOTIFICATION_ID, notificationId);
        startIntent.putExtra(INTENT_NOTIFICATION, notification);
        Bravazo.log("UploadForegroundService starting upload foreground service");
        // Cleared first, so a stop request from an earlier session does not cancel this start.
        sStopRequested = false;
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(startIntent);
        else
            context.startService(startIntent);
    }

    /*
     * Service stop.
     */
    public static void stopService() {
        Bravazo.log("UploadForegroundService stopping foreground: " + sInstance);
        sStopRequested = true;
        if (sInstance != null) {
            try {
                Bravazo.log("UploadForegroundService stopping foreground and service");
                // The true argument also removes the notification; any error while stopping is
                // ignored, and the instance is still cleared.
                sInstance.stopForeground(true);
                sInstance.stopSelf();
            } catch (Throwable t) {
            }
            sInstance = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Bravazo.log("UploadForegroundService onDestroy");
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The id defaults to 1 when the extra is missing.
            int notificationId = intent.getIntExtra(INTENT_NOTIFICATION_ID, 1);
            Notification notification = intent.getParcelableExtra(INTENT_NOTIFICATION);
            // Without a notification, startForeground is not called and sInstance is not recorded.
            if (notification != null) {
                startForeground(notificationId, notification);
                sInstance = this;
                // Handles a stopService call that arrived between startService and this method.
                if (sStopRequested)
                    stopService();
            }
        }
        return START_NOT_STICKY;
    }
}
