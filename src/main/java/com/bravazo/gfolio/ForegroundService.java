/*
 * Keeps the app running as a foreground service that shows a notification supplied by the caller,
 * driven through the static startService and stopService. All static state is guarded by
 * mInstanceLock. sInstance holds the service once onStartCommand has gone foreground. sStopPending
 * records a stop that arrived before that point. In that case onStartCommand still enters the
 * foreground and then stops at once, while a later startService clears the pending flag.
 */
package com.bravazo.gfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.gfolio.operations.Bravazo;

public class ForegroundService extends Service
{
	public static final String INTENT_NOTIFICATION_ID = "notification.id";
	public static final String INTENT_NOTIFICATION = "notification";

	public static ForegroundService sInstance = null;
	public static Object mInstanceLock = new Object();
	private static boolean sStopPending = false;

	public static void startService(Context context, int notificationId, Notification notification)
	{
		Intent intent = new Intent(context, ForegroundService.class);
		intent.putExtra(INTENT_NOTIFICATION_ID, notificationId);
		intent.putExtra(INTENT_NOTIFICATION, notification);

		Bravazo.log("ForegroundService starting foreground service");
		synchronized (mInstanceLock) {
			// Clears any stale stop request so that this new start is not cancelled by it.
			sStopPending = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}
	}

	public static void stopService()
	{
		synchronized (mInstanceLock) {
			Bravazo.log("ForegroundService stopping foreground: " + sInstance);
			if (sInstance != null) {
				try {
					Bravazo.log("ForegroundService stopping foreground and service");
					sInstance.stopForeground(true);
					sInstance.stopSelf();
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				sInstance = null;
			} else {
				// No running instance exists yet, so the stop is deferred and onStartCommand
				// honours this flag once it has gone foreground.
				sStopPending = true;
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		synchronized (mInstanceLock) {
			Bravazo.log("ForegroundService onDestroy");
			// Clears the static reference under the lock so that stopService never acts on a
			// destroyed instance.
			sInstance = null;
			super.onDestroy();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			// The notification id defaults to 1 when the extra is absent.
			int id = intent.getIntExtra(INTENT_NOTIFICATION_ID, 1);
			Notification notification = intent.getParcelableExtra(INTENT_NOTIFICATION);

			if (notification != null) {
				synchronized (mInstanceLock) {
					Bravazo.log("ForegroundService starting service: " + id);
					// This runs before the stop flag is checked, so a service launched with
					// startForegroundService still enters the foreground before it stops.
					startForeground(id, notification);
					if (sStopPending) {
						sStopPending = false;
						stopForeground(true);
						stopSelf();
					} else {
						sInstance = this;
					}
				}
			}
		}
		// If the system kills the service, it is not recreated; callers must start it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
