/*
 * Runs as an Android background service that does three jobs: automatic offline download of
 * albums, automatic upload of new camera files, and a queue of manual uploads. Start intents,
 * power and battery broadcasts and file observers lead to powerOn, powerOff or an instant upload.
 * powerOn schedules a StartSync timer task whose sync call first runs autoUpload, then downloads
 * missing thumbnails and photos and deletes local files the server no longer lists. Manual uploads
 * arrive as serialized UploadData in intent extras; checkUploadData merges them into m_uploads and
 * an UploadSync task drains them through upload(). Bound clients use MyServiceBinder to read the
 * queue, cancel entries and get change callbacks, while status text is shared through
 * m_lastMessage and downloadsChanged.
 */
package com.bravazo.gfolio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapCollection;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.SnapUploadOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every job runs on a thread created by java.util.Timer, while intents, broadcasts and binder
 * calls arrive on other threads. The boolean flags and shared fields are therefore read across
 * threads without locking, except where m_uploads or an UploadData is used as a monitor.
 */
public class SyncService extends Service 
{
	/**
	 * Binder returned by onBind. Its methods run on the caller's thread and read or replace the
	 * service's queue and listener fields directly.
	 */
	public class MyServiceBinder extends Binder implements SyncServiceBinder
	{
		@Override
		public List<UploadData> getUploadData()
		{
			// m_uploads stays null until a first batch arrives or onCreate restores earlier
			// failures. The method returns a new list holding the same UploadData objects, so
			// callers can iterate it while upload() keeps changing the queue.
			if (m_uploads == null)
				return new ArrayList<UploadData>();

			return new ArrayList<UploadData>(m_uploads);
		}

		@Override
		public void	setListener(UploadData data, UploadListener listener)
		{
			// Listeners are keyed by the upload's m_url, so two entries with the same URL share
			// one listener. upload() looks them up by that URL before and after each transfer.
			m_uploadListeners.put(data.m_url, listener);
		}
			
		@Override
		public void cancel(UploadData data)
		{
			// A status of -3 marks the entry as cancelled. upload() reads the status under this
			// same monitor before it sets 1, so a cancel that takes the lock first stops the entry
			// from being sent.
			synchronized (data)
			{
				data.m_status = -3L;
			}

			synchronized (m_uploads)
			{
				// while the upload task runs, cancelled entries stay in place and are skipped
				if (m_uploadTask == null)
					m_uploads.remove(data);
			}

			if (m_uploadServiceListener != null)
			   m_uploadServiceListener.uploadsChanged();
		}

		@Override
		public void setUploadServiceListener(UploadServiceListener listener)
		{
			m_uploadServiceListener = listener;
		}

		@Override
		public void cancel()
		{
			// upload() checks this flag between entries and stops the whole run when it is set.
			// checkUploadData clears it again when a new batch arrives.
			m_cancelUploads = true;
			synchronized (m_uploads)
			{
				// Builds a new queue: entries whose status is 2 are dropped, and every other entry
				// is marked -2 and kept so the client can still list it. Example: statuses [2, 1,
				// 0] become a two-entry list with both statuses set to -2.
				List<UploadData> newUploads = new ArrayList<UploadData>();
				
				for (UploadData ud : m_uploads)
				{
					if (ud.m_status != 2)
					{
						ud.m_status = -2;
						newUploads.add(ud);
					}
				}
				m_uploads = newUploads;
			}
			
			if (m_uploadServiceListener != null)
			   m_uploadServiceListener.uploadsChanged();
		}

		@Override
		public void clear()
		{
			// Drops the client's callbacks so later progress events are no longer delivered to it.
			// The listener map is replaced, not cleared in place, which leaves any map upload()
			// already holds untouched.
			m_uploadServiceListener = null;
			m_uploadListeners = new HashMap<String, UploadListener>();
		}

		@Override
		public void setDownloadServiceListener(DownloadServiceListener listener) 
		{
			m_downloadServiceListener = listener;
		}

		@Override
		public void removeDownloadServiceListener() 
		{
			m_downloadServiceListener = null;
		}

		@Override
		public boolean isRunning() 
		{
			// The value is true from the moment powerOn schedules a StartSync until sync finishes
			// or fails, or until shutdown or onDestroy clears m_startTimer.
			return m_startTimer != null;
		}

		@Override
		public String getLastStatus() 
		{
			return m_lastMessage;
		}
	}

	
	/**
	 * Preference key prefixes. commitCounts and powerOn append the current user id, so user "u1"
	 * reads and writes "SyncDateu1", "SyncAlbumsu1", and so on.
	 */
	public static final	String SYNC_DATE = "SyncDate";
	public static final	String SYNC_ALBUMS = "SyncAlbums";
	public static final	String SYNC_THUMBNAILS = "SyncThumbnails";
	public static final	String SYNC_PRINTS = "SyncPrints";
	public static final	String SYNC_THUMBSIZE = "SyncThumbSize";
	public static final	String SYNC_PRINTSIZE = "SyncPrintSize";
	
	/**
	 * Notification ids. SYNC is the ongoing sync notification, UPLOADING is the manual upload
	 * progress notification, and FINISHED is the failure summary, which is cancelled each time one
	 * of the other two is posted.
	 */
	private static final int UPLOADING = 654;
	private static final int SYNC = 653;
	private static final int FINISHED = 655;

	/**
	 * Set at the end of every start() call and never cleared. While it is still false, start() may
	 * schedule the search cache cleanup.
	 */
	private boolean 		m_active = false;
	/**
	 * Guards the one-time registration of the power receivers and the first battery check in
	 * start(). onDestroy clears it.
	 */
	private boolean 		m_started = false;
	/**
	 * Set by shutdown and onDestroy to stop a running sync at its next isCancelled check.
	 * resetCancel clears it when a sync or instant upload begins.
	 */
	private boolean 		m_cancel = false;
	/**
	 * Remembers whether the last powerOn was forced. sync skips its Wi-Fi check while this is true
	 * and then resets it, so later runs check Wi-Fi again.
	 */
	private boolean 		m_force = false;
	private	NotificationManager m_notificationManager;

	/**
	 * Receivers are kept in fields so onDestroy can unregister exactly the ones start()
	 * registered. m_powerOffReceiver stays null when the single battery-changed receiver is used.
	 */
	private BroadcastReceiver 	m_powerOnReceiver = null;
	private BroadcastReceiver 	m_powerOffReceiver = null;
	/**
	 * The pending or running sync task. It is non-null from scheduling until sync ends, and
	 * isRunning reports it.
	 */
	private StartSync			m_startTimer = null;
	private SearchDelete		m_searchTimer = null;
	/**
	 * Holds the last failure from sync. It is only logged, and then cleared, at the start of the
	 * next sync run.
	 */
	private Throwable			m_exception = null;
	/**
	 * Wake and Wi-Fi locks are shared by powerOn and sync. cleanupLocks releases them and sets
	 * both fields to null.
	 */
	private WakeLock			m_wakeLock = null;
	private WifiLock			m_wifiLock = null;
	/**
	 * The status line shown to users through getLastStatus. This starting text is what a client
	 * sees before any power event has happened.
	 */
	private String				m_lastMessage = "Connect power to start auto offline";
	
	/**
	 * One observer per watched directory, because a FileObserver does not watch subdirectories.
	 * start() and onDestroy stop them all and drop the list.
	 */
	private List<FileObserver>					m_fileObservers = null;
	
	/**
	 * The manual upload queue. Its current object also serves as the lock for queue edits, and
	 * several methods replace it with a new list.
	 */
	private	List<UploadData>					m_uploads = null;
	private Map<String, UploadListener>			m_uploadListeners = new HashMap<String, UploadListener>();
	private MyServiceBinder						m_serviceBinder = new MyServiceBinder();
	private UploadServiceListener				m_uploadServiceListener = null;
	private DownloadServiceListener				m_downloadServiceListener = null;
	/**
	 * Non-null while an UploadSync is scheduled or running. checkUploadData only schedules a new
	 * task when this is null, and the binder's cancel(data) only removes entries when it is null.
	 */
	private UploadSync							m_uploadTask = null;
	private boolean								m_cancelUploads = false;

	/**
	 * Also returns true when the system property "flickcancel" is set. A stop request can
	 * therefore come through the process-wide system properties as well as through m_cancel.
	 */
	public boolean isCancelled()
	{
		return (m_cancel || (System.getProperty("flickcancel") != null));
	}

	public void	resetCancel()
	{
		m_cancel = false;
		System.getProperties().remove("flickcancel");
	}

	/**
	 * Only below API 24: sets an inexact daily repeating alarm that starts this service with the
	 * "schedule" extra, first firing about two minutes from now. The matching pending intent is
	 * cancelled first, so repeated calls keep a single alarm. On API 24 and above this does
	 * nothing.
	 */
	public static void schedule(Context context)
	{
		if (Build.VERSION.SDK_INT < 24)
		{
			Bravazo.log("Scheduling syncservice");
			Intent serviceIntent = new Intent();
           	serviceIntent.setClass(context, SyncService.class);
           	serviceIntent.putExtra("schedule", true);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			Bravazo.log("Scheduling syncservice - canceled pending, next run at: "+System.currentTimeMillis()+86400000L);
			// The interval is 86400000 ms, which is 24 hours. The first trigger comes 2*60*1000 =
			// 120000 ms after now.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+2*60*1000, 86400000L, pendingIntent);
		}
	}
	
	/**
	 * Removes the upload wording when auto upload is off or the build flag is set. Example: "Auto
	 * offline and upload complete" becomes "Auto offline complete".
	 */
	public static String correctMessage(boolean autoUpload, String message)
	{
		if (Constants.AMAZON || !autoUpload)
			return message.replace("offline and upload", "offline"); 

		return message;
	}

	public void downloadsChanged()
	{
		// The listener is copied to a local first, so a removeDownloadServiceListener call on
		// another thread between the check and the call cannot cause a null dereference.
		DownloadServiceListener listener = m_downloadServiceListener;
		if (listener != null)
			listener.downloadsChanged();
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		SelectAlbumActivity.checkLogging(this);
		m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try
		{
            // Looks up startForeground and stopForeground on this class by reflection. If a method
            // is missing, both fields are set to null.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } 
		catch (NoSuchMethodException e)
		{
			Bravazo.log("", e);
            mStartForeground = mStopForeground = null;
        }

		// Manual uploads that failed in a previous run, saved by persistManualUploadFailures, are
		// restored into the queue so clients see them again.
		List<UploadData> failedUploads = readManualUploadFailures(this);
		if (failedUploads != null && failedUploads.size() > 0)
			m_uploads = failedUploads;

		start();
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		Account account = null;

		try 
		{
			account = Account.restore(this);
		} 
		catch (Throwable e) 
		{
			Bravazo.log("Error opening account file:", e);
			return;
		}
		
		if (account == null)
			return;
		
		if (intent != null)
			checkUploadData(intent);

		if (intent != null && intent.getBooleanExtra("poweron", false)) 
		{
			powerOn();
		} 
		else if (intent != null && intent.getBooleanExtra("poweroff", false)) 
		{
			powerOff();
		} 
		else if (intent != null && intent.getBooleanExtra("wifioff", false)) 
		{
			wifiOff();
		} 
		else if (intent != null && intent.getBooleanExtra("forceon", false)) 
		{
			powerOn(true);
		} 
		else if (intent != null && intent.getBooleanExtra("forceoff", false)) 
		{
			powerOff();
		}
		else if (intent != null && intent.getBooleanExtra("instantupload", false)) 
		{
			Bravazo.log("SyncService...  onStart... scheduling instant upload");
			// The instant upload runs about 8 seconds later on a new Timer thread, and it returns
			// before start() is called. Several file events inside that window each schedule their
			// own task; because autoUpload is synchronized, those tasks run one at a time.
			new Timer().schedule(new InstantUpload(), 8*1000L);
			return;
		}
		else if (intent != null && intent.getBooleanExtra("schedule", false)) 
		{
			// Calling registerReceiver with a null receiver registers nothing and returns the last
			// sticky ACTION_BATTERY_CHANGED broadcast. That broadcast tells whether the device is
			// plugged in right now.
			Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			// Are we charging / charged?
			if (batteryIntent != null) 
			{
				int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0) // plugged in
					powerOn();
			}
		}
		
		start();
	}

	private void createFileObservers(List<FileObserver> fileObservers, String path)
	{
		// Any path that contains a hidden segment is skipped, together with everything below it.
		// Example: /sdcard/DCIM/Camera is watched, but /sdcard/DCIM/.thumbnails is not.
		if (path != null && path.indexOf("/.") == -1)
		{
			Bravazo.log("registering FileObserver on: "+path);	
			FileObserver observer = new FileObserver(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
				@Override
				public void onEvent(int event, String file) 
				{
					Bravazo.log("SyncService...  FileObserver... "+event+" "+file);
					if (event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO)
					{
						// The null name and ".probe" are ignored. Other names are matched with
						// contains rather than endsWith, so a name such as "a.jpg.tmp", or any
						// name containing "video", also starts an instant upload.
						if (file == null || file.equals(".probe"))
							return;
						
						String filemod = file.toLowerCase();
						if (filemod.contains(".jpg") || filemod.contains(".mp4") || filemod.contains(".3gp") || filemod.contains(".m4v") || filemod.contains("video") || filemod.contains(".mov"))
						{
							Intent serviceIntent = new Intent();
			            	serviceIntent.setClass(SyncService.this, SyncService.class);
			            	serviceIntent.putExtra("instantupload", true);
			            	startService(serviceIntent);
						}
					}
				}
			};
			observer.startWatching();
			// The observer is kept in the list so it can be stopped later. Android also stops
			// delivering events to a FileObserver once it has been garbage collected.
			fileObservers.add(observer);
			File fs = new File(path);
			if (fs.exists()  && fs.isDirectory())
			{
				File[] files = fs.listFiles();
				if (files != null)
				{
					for (File file : files)
					{
						if (file != null && file.isDirectory())
							createFileObservers(fileObservers, file.getAbsolutePath());
					}
				}
			}
		}
	}

	public void start()
	{
		// Called from onCreate and from every onStart. The file observers are rebuilt on each
		// call, while the receivers and the first battery check run only once per service
		// instance.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String userid = prefs.getString("currentUser", null);
		// Setup goes ahead if offline sync (default on) or auto upload (default off) is enabled.
		boolean	allowed = prefs.getBoolean("synchronize", true) || prefs.getBoolean("autoupload", false);

		Bravazo.log("SyncService...  onStart... isStarted? "+m_started+" allowed? "+allowed);
		if (prefs.getBoolean("autoupload", false) && prefs.getBoolean("autouploadInstantly", false))
		{
			if (m_fileObservers != null)
			{
				for (FileObserver observer : m_fileObservers)
				{
					observer.stopWatching();
				}
				m_fileObservers = null;
			}
			// Watches the "uploadLocation" preference, which defaults to the DCIM folder on
			// external storage. This is the same root that autoUpload scans.
			File path = new File(prefs.getString("uploadLocation", Environment.getExternalStorageDirectory()+"/DCIM"));	
			m_fileObservers = new ArrayList<FileObserver>();
			createFileObservers(m_fileObservers, path.getAbsolutePath());
		}
		else
		{
			if (m_fileObservers != null)
			{
				for (FileObserver observer : m_fileObservers)
				{
					observer.stopWatching();
				}
				m_fileObservers = null;
			}
		}

		if (!m_started && allowed)
		{
			m_started = true;
			// A downloadFrequency of 4 or more turns on the daily alarm. powerOn subtracts 4 to
			// get the interval index, so a value of 5 schedules the alarm and uses interval index
			// 1.
			int frequency = prefs.getInt("downloadFrequency", 0);
			if (frequency >= 4)
			{
				schedule(this);
			}
			
			// In this branch a single battery-changed receiver handles both cases by reading the
			// plugged extra. The other branch registers separate connect and disconnect receivers,
			// and its connect receiver ignores events on API 24 and above.
			if (SDKHelper.VERSION == 3)
			{
				m_powerOnReceiver = new BroadcastReceiver() {
					     public void onReceive(Context context, Intent intent) 
					     {
							if (intent != null) 
							{
								int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
								if (plugged > 0) // plugged in
								{
									Bravazo.log("SyncService - receiving a power on... "+plugged);
									powerOn();
								}
								else
								{
									Bravazo.log("SyncService - receiving a power off... "+plugged);
									powerOff();
								}
							}
					     }
					 };
					 
				this.registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			else
			{
		        m_powerOnReceiver = new BroadcastReceiver() 
				{
		            public void onReceive(Context context, Intent intent) 
		            {
                		if (Build.VERSION.SDK_INT < 24)
                			powerOn();
					}
		       	};
		
		        m_powerOffReceiver = new BroadcastReceiver() 
				{
		            public void onReceive(Context context, Intent intent) 
		            {
						powerOff();
		            }
		       	};
		       	
		        this.registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		        this.registerReceiver(m_powerOffReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
				Bravazo.log("SyncService...  Power On and Off receivers registered");
			}

			// simulate power on if already on
			Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryIntent != null) 
			{
				Bravazo.log("SyncService - got a battery changed event...");
				int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0)
				{
					Bravazo.log("SyncService - emulating a power on... "+plugged);
					powerOn();
				}
			}
		}
        else
		{
			// Reached on later calls, or when setup is not allowed. Because m_active is never
			// reset, the cleanup is only scheduled on the first start() of this instance, and only
			// when both sync and auto upload are disabled. It replaces any earlier cleanup timer
			// and fires after 30 s.
			if (!m_active && !allowed)
			{
				if (m_searchTimer != null)
				{
					m_searchTimer.cancel();
					m_searchTimer = null;
				}

				m_searchTimer = new SearchDelete();
				Bravazo.log("service started...  deleting search cache...");
				new Timer().schedule(m_searchTimer, 30*1000L);
			}
		}

		m_active = true;
	}

	/**
	 * With the "wifi" preference on (the default), returns true only when the active network is
	 * Wi-Fi, and false when there is no active network. With the preference off, any network is
	 * allowed. It is checked before every download and every periodic upload.
	 */
	public boolean isNetworkAllowed()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean	wifi = prefs.getBoolean("wifi", true);
		if (wifi)
		{
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);	
	        NetworkInfo info = connManager.getActiveNetworkInfo();
        	return info == null ? false : (info.getType() == ConnectivityManager.TYPE_WIFI);
		}
		
		return true;
	}
	
	private void powerOn()
	{
		powerOn(false);
	}

	/**
	 * Decides whether to schedule a sync. Unless forced, a non-Wi-Fi connection stops everything
	 * at once. Otherwise the sync runs when forced, when the time since the last completed sync
	 * exceeds the interval, or whenever auto upload is on. Locks are taken now so the device stays
	 * awake during the delay.
	 */
	public void powerOn(boolean force)
	{
		m_force = force;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean	wifi = !force && prefs.getBoolean("wifi", true);
		if (wifi)
		{
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);	
	        NetworkInfo info = connManager.getActiveNetworkInfo();
        	if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)
			{
				Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
				m_lastMessage = "Auto offline didn't start since connection is not WIFI";
				downloadsChanged();
				stopSyncNotification();
				return;
			}
		}
		
		// Any locks left from an earlier call are released before new ones are created, so a
		// replaced lock object is not left held.
		cleanupLocks();

        String userid = prefs.getString("currentUser", null);
		if (userid == null)
			userid = "";
			
		Bravazo.log("SyncService - power connected...  kicking off timer to kick off sync... forced="+force);
		long lastSync = prefs.getLong(SYNC_DATE+userid, 0);
		// The elapsed time is measured from the SYNC_DATE that commitCounts writes when a run
		// finishes. With no stored date the value is 0, so delta equals the current time and
		// exceeds any interval.
		long delta = (new Date().getTime()) - lastSync;
		Bravazo.log("power connected...  checking last sync..."+(delta/1000)+" seconds have passed");
		// Only one StartSync may be pending. A new power event cancels the previous task before it
		// fires.
		if (m_startTimer != null)
		{
			Bravazo.log("power connected...  m_startTimer != null, so cancelling it...");
			m_startTimer.cancel();
			m_startTimer = null;
		}
		
		int frequency = prefs.getInt("downloadFrequency", 0);
		if (frequency >= 4)
			frequency -= 4;
		
		Bravazo.log("power connected...  download frequency is set to "+Constants.getFrequency(frequency)+"ms");
		
		if (force || delta > Constants.getFrequency(frequency) || prefs.getBoolean("autoupload", false))
		{
			try 
			{
				PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
				// A new wake lock object is created on every call, so isHeld is false and acquire
				// always runs. It has no timeout and stays held until cleanupLocks runs.
				m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gfolioWakeLock");
				if (!m_wakeLock.isHeld())
				{
					m_wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}
				
				// wifi is true only for an unforced run with the Wi-Fi preference on, so a forced
				// run holds no Wi-Fi lock here. sync takes one later if the device is on Wi-Fi.
				if (wifi)
				{
					if (m_wifiLock == null || !m_wifiLock.isHeld())
					{
						ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				        NetworkInfo info = connManager.getActiveNetworkInfo();
			        	if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
						{
							try
							{
								WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
								m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "gfolioWifiLock");
								if (!m_wifiLock.isHeld())
								{
									m_wifiLock.acquire();
									Bravazo.log("acquired wifi lock");
								}
							}
							catch (Throwable t)
							{
								Bravazo.log("unable to get wifi lock");
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("unable to acquire wake lock", t);
			}

			m_startTimer = new StartSync(force);
			Bravazo.log("power connected...  scheduling sync...");
			long msDelay = 1000L;
			if (force)
			{
				m_lastMessage = "Starting auto offline...";
				updateSyncNotification("Starting auto offline...");
				downloadsChanged();
			}
			else
			{
				m_lastMessage = "AC power connected.  Auto offline will start soon...";
				updateSyncNotification("AC power connected.  Auto offline will start soon...");
				downloadsChanged();
				// Forced runs start after 1 s. Unforced runs wait 40 s below API 24 and 10 ms on
				// API 24 and above.
				msDelay = Build.VERSION.SDK_INT >= 24 ? 10L : 40*1000L;
			}
			try
			{
				// Each new Timer creates its own thread, so sync runs off the thread that
				// delivered the intent or broadcast.
				new Timer().schedule(m_startTimer, msDelay);
			}
			catch(Throwable t)
			{
				Bravazo.log("", t);
				stopSyncNotification();
			}
		}
		else
		{
			m_lastMessage = "Auto offline skipped. Not enough time has passed since last download.";
			downloadsChanged();
			stopSyncNotification();
		}
	}
	
	public void powerOff()
	{
		Bravazo.log("SyncService - power disconnected...  stop any scheduled or running sync...");
		shutdown("Auto offline and upload stopped due to power disconnect or user action.");
		stopSyncNotification();
	}
	
	public void wifiOff()
	{
		Bravazo.log("SyncService - wifi disconnected...  stop any scheduled or running sync...");
		shutdown("Auto offline and upload stopped due to loss of WIFI connection.");
		stopSyncNotification();
	}

	/**
	 * TimerTask.cancel only stops a task that has not started yet. A sync already running stops at
	 * its next isCancelled check, because m_cancel is set here. m_cancel and the message are only
	 * set when a sync is scheduled or running.
	 */
	private void shutdown(String message)
	{
		if (m_startTimer != null)
		{
			m_startTimer.cancel();
			m_startTimer = null;
			m_cancel = true;
			m_lastMessage = message;
			downloadsChanged();
		}
		
		if (m_searchTimer != null)
		{
			m_searchTimer.cancel();
			m_searchTimer = null;
		}

		cleanupLocks();

		stopSyncNotification();
	}

	@Override
	public void onDestroy() 
	{
		Bravazo.log("SyncService...  onDestroy... ");
		// The cancel flags are set first, so a sync, upload or deletion still running on a timer
		// thread stops at its next check. Then every receiver, observer, timer and listener is
		// released.
		m_force = false;
		m_cancel = true;
		m_cancelUploads = true;
		m_started = false;
		if (m_fileObservers != null)
		{
			for (FileObserver observer : m_fileObservers)
			{
				observer.stopWatching();
			}
			m_fileObservers = null;
		}
			
		if (m_powerOnReceiver != null)
		{
			this.unregisterReceiver(m_powerOnReceiver);
			m_powerOnReceiver = null;
		}
		if (m_powerOffReceiver != null)
		{
			this.unregisterReceiver(m_powerOffReceiver);
			m_powerOffReceiver = null;
		}
		if (m_startTimer != null)
		{
			m_startTimer.cancel();
			m_startTimer = null;
			m_lastMessage = "Auto offline stopped due to Android OS";
			downloadsChanged();
			stopSyncNotification();
		}
		if (m_searchTimer != null)
		{
			m_searchTimer.cancel();
			m_searchTimer = null;
		}

		if (m_uploadTask != null)
		{
			m_uploadTask.cancel();
			m_uploadTask = null;
		}

		m_uploads = null;
		m_uploadListeners = new HashMap<String, UploadListener>();
		// With the binder set to null, any later onBind on this instance returns null.
		m_serviceBinder = null;
		m_uploadServiceListener = null;
		m_downloadServiceListener = null;

		// Both foreground notifications are removed. Each stop call first sleeps for 1 s on the
		// calling thread.
		stopForegroundCompat(SYNC, false);
		stopForegroundCompat(UPLOADING, false);

		cleanupLocks();
		
		super.onDestroy();
	}

	/**
	 * Releases both shared locks and sets the fields to null so the next holder creates fresh
	 * ones. Any exception is caught and printed, so callers on every exit path can call this
	 * without guarding it.
	 */
	public void cleanupLocks()
	{
		try
		{
			if (m_wakeLock != null)
			{
				m_wakeLock.release();
				m_wakeLock = null;
			}
			if (m_wifiLock != null)
			{
				m_wifiLock.release();
				m_wifiLock = null;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return m_serviceBinder;
	}

	/**
	 * Set for the whole of sync, so a second StartSync that fires during a run returns at once.
	 * The finally block in sync clears it.
	 */
	boolean mRunning;

	/**
	 * delete search directories
	 */	
	public void searchDelete()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String dir = SDKHelper.getDataDirectoryProperty(this);
		try 
		{
			File fdirs[] = new File(dir+SDKHelper.getStorageLocation(this)).listFiles();
			if (fdirs != null)
			{
				for (File fdir : fdirs)
				{
					if (fdir.getName().startsWith(".SEARCH"))
					{
						Bravazo.log("Delete search cache: "+fdir);
						delete(fdir);
					}
				}
			}
		} 
		catch (Throwable e) 
		{
			Bravazo.log("UserException while deleting search cache", e);
		}
	}
	
	public void sync(boolean force)
	{
		// Order of work: guard and reset cancel, Wi-Fi check, locks, account, automatic upload,
		// album refresh, then per album remove stale local files and download missing thumbnails
		// and then photos, remove unknown album directories, clear icon caches, and finally commit
		// the counts. Each early return sets m_lastMessage, notifies clients and removes the
		// notification.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String userid = prefs.getString("currentUser", null);
		boolean autouplod = prefs.getBoolean("autoupload", false);

		if (mRunning)
			return;
		try
		{
			mRunning = true;
			resetCancel();

			Bravazo.log("SyncService - running");
			
			// The Wi-Fi check follows m_force, which powerOn set. m_force is cleared just after,
			// so scheduled runs that come later check Wi-Fi again.
			if (!m_force)
			{
				boolean	wifi = prefs.getBoolean("wifi", true);
				if (wifi)
				{
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);	
					NetworkInfo info = connManager.getActiveNetworkInfo();
					if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)
					{
						Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
				       	m_lastMessage = correctMessage(autouplod, "Auto offline and upload didn't start since connection is not WIFI");
			    		downloadsChanged();
			   			// Clearing the timer makes isRunning report false and lets the next power
			   			// event schedule a fresh run.
			   			m_startTimer = null;
						stopSyncNotification();
						return;
					}
				}
			}
			
			m_force = false;
	       	m_lastMessage = correctMessage(autouplod, "Auto offline and upload in progress...");
			downloadsChanged();
			updateSyncNotification(m_lastMessage);
			
			try 
			{
				// The locks taken by powerOn are reused if they are still held. A timer that fired
				// after cleanupLocks gets new locks here.
				if (m_wakeLock == null || !m_wakeLock.isHeld())
				{
					PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
					m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gfolioWakeLock");
					if (!m_wakeLock.isHeld())
					{
						m_wakeLock.acquire();
						Bravazo.log("acquired wake lock");
					}
				}
			} 
			catch (Throwable e)
			{
				Bravazo.log("unable to acquire wake lock", e);
			}
				
			try 
			{
			   if (m_wifiLock == null || !m_wifiLock.isHeld())
			   {
				   ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				   NetworkInfo info = connManager.getActiveNetworkInfo();
				   if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
				   {
						WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					   	m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "gfolioWifiLock");
						if (!m_wifiLock.isHeld())
						{
							m_wifiLock.acquire();
							Bravazo.log("acquired wifi lock");
						}
					}
				}
			} 
			catch (Throwable e)
			{
				Bravazo.log("unable to acquire wifi lock", e);
			}

			if (m_exception != null)
			{
				Bravazo.log("SyncService - Died on last run due to: "+m_exception, m_exception);
				m_exception = null;
			}
			
			Account account = null;

			try 
			{
				account = Account.restore(this);
			} 
			catch (Throwable e) 
			{
				Bravazo.log("Error opening account file:", e);
				m_exception = e;

				// restore the original start timer so that we will try again later
				m_startTimer = null;
		       	m_lastMessage = correctMessage(autouplod, "Auto offline and upload failed.  Unable to open account file.");
				downloadsChanged();
				stopSyncNotification();
				return;
			}
			
			if (isCancelled())
			{
		       	m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
				downloadsChanged();
				stopSyncNotification();
				return;
			}
			
			if (account != null)
			{
				Bravazo myd = Bravazo.getInstance(this, account);
				
				if (isCancelled())
				{
					m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
					downloadsChanged();
					stopSyncNotification();
					return;
				}

				// periodic auto upload
				try 
				{
					// Periodic automatic upload runs before any download. It gets the album list
					// fetched with false as the last argument, while the download phase fetches
					// the list again with true.
					autoUpload(myd, myd.getAlbums(this, 0, false), false);

					if (isCancelled())
					{
						m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
						downloadsChanged();
						stopSyncNotification();
						return;
					}
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
					m_exception = e;

					// restore the original start timer so that we will try again later
					m_startTimer = null;

			       	m_lastMessage = correctMessage(autouplod, "Auto offline and upload failed.  Unable to refresh folders.");
					downloadsChanged();
					stopSyncNotification();
					return;
				}
				
				// With offline sync disabled, the run ends after uploading. commitCounts is not
				// called, so SYNC_DATE is not updated.
				if (!prefs.getBoolean("synchronize", true))
				{
					// restore the original start timer so that we will try again later
					m_startTimer = null;

			       	m_lastMessage = correctMessage(autouplod, "Auto upload complete");
					downloadsChanged();
					stopSyncNotification();
					return;
				}

				SnapAlbum[] albums = null;
				
				try 
				{
					albums = myd.getAlbums(this, 0, true);
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
					m_exception = e;

					// restore the original start timer so that we will try again later
					m_startTimer = null;

			       	m_lastMessage = correctMessage(autouplod, "Auto offline and upload failed.  Unable to refresh folders.");
					downloadsChanged();
					stopSyncNotification();
					return;
				}
		
				if (isCancelled())
				{
					m_lastMessage = "Auto offline stopped due to power disconnect or user action.";
					downloadsChanged();
					stopSyncNotification();
					return;
				}

				long bytesDownloaded = 0;
				long bytesUploaded = 0;
				int currentFolder = 0;
				int photosDownloaded = 0;
				int thumbsDownloaded = 0;

				// Despite its name, the map holds albums that are not downloaded, only counted. It
				// collects the ids in "syncAlbums" plus every preference "sync<id>" stored as
				// false; for example, "syncA1" set to false adds "A1".
				String albumstring = prefs.getString("syncAlbums", "");
				HashMap<String, String> albumList = new HashMap<String, String>();
				if (albumstring.length() > 0)
				{
					StringTokenizer tok = new StringTokenizer(albumstring, ",");
					while (tok.hasMoreTokens())
					{
						String token = tok.nextToken();
						albumList.put(token, token);
					}
				}

				Map<String, ?> prefsMap = prefs.getAll();
				Set<String> keys = prefsMap.keySet();
				for (String key : keys)
				{
					if (key.startsWith("sync") && Boolean.FALSE.equals(prefsMap.get(key)))
					{
						String key2 = key.substring(4);
						albumList.put(key2, key2);
					}
				}

				// Category ids from "syncCategories". An album in any listed category is treated
				// like an album listed in albumList.
				HashMap<String, String> catList = new HashMap<String, String>();
				String catstring = prefs.getString("syncCategories", "");
				if (catstring.length() > 0)
				{
					StringTokenizer tok = new StringTokenizer(catstring, ",");
					while (tok.hasMoreTokens())
					{
						String token = tok.nextToken();
						catList.put(token, token);
					}
				}

				String dir = SDKHelper.getDataDirectoryProperty(this);
		
				if (albums != null)
				{
			       	m_lastMessage = "Auto offline in progress.  Inspecting folders...";
					downloadsChanged();

					// the array can grow while looping when subfolders are found
					for (int albumIndex = 0; albumIndex < albums.length; albumIndex++)
					{
						SnapAlbum album = albums[albumIndex];
						if (isCancelled())
						{
				       		m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
							downloadsChanged();
							stopSyncNotification();
							return;
						}
						
						String albumid = (String)album.get("id");

						// These two special ids are skipped entirely: they are neither counted nor
						// downloaded.
						if ("CONTACTLIST".equals(albumid) || "GROUPLIST".equals(albumid))
							continue;

						boolean allowed = albumList.containsKey(albumid);
						List<SnapCollection> cats = (List)album.get("category");
						if (cats != null)
						{
							for (SnapCollection cat : cats)
							{
								if (catList.containsKey(cat.getId()))
								{
									allowed = true;
									break;
								}
							}
						}
						
						if (allowed)
						{
							// listed folders only have their local files counted
							try
							{
								// With NEW_DIRECTORIES every album shares the storage directory,
								// so the whole directory is counted instead of the album's own
								// hidden folder.
								File f = new File(dir+SDKHelper.getStorageLocation(this)+"."+albumid);
								if (Constants.NEW_DIRECTORIES)
								{
									f = new File(dir+SDKHelper.getStorageLocation(this));
								}
								if (f.exists())
								{
									Counter counter = new Counter();
									count(f, counter);
									if (counter.thumbnails > 0 || counter.photos > 0)
									{
										// A folder is counted only when it holds files. Thumbnail
										// bytes go into bytesDownloaded and photo bytes into
										// bytesUploaded; commitCounts stores them as
										// SYNC_THUMBSIZE and SYNC_PRINTSIZE.
										currentFolder++;
										thumbsDownloaded += counter.thumbnails;
										bytesDownloaded += counter.thumbnailSizes;
										photosDownloaded += counter.photos;
										bytesUploaded += counter.photoSizes;
									}
								}
							}
							catch (Throwable e2)
							{
								Bravazo.log("Exception while counting photos", e2);
							}
							continue;
						}

						currentFolder++;
						if (isCancelled())
						{
				       		m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
							downloadsChanged();
							stopSyncNotification();
							return;
						}
						
						try
						{
							// look to see if any photos have been deleted on the server
							List<SnapImage> photos = null;
							// allThumbnails and allPhotos map each expected local absolute path to
							// its download URL, and allMedia maps the same paths to the image.
							// Paths found on disk are removed from these maps later, so what
							// remains is exactly what gets downloaded.
							HashMap<String, String> allPhotos = new HashMap<String, String>();
							HashMap<String, String> allThumbnails = new HashMap<String, String>();
							HashMap<String, SnapImage> allMedia = new HashMap<String, SnapImage>();
							HashMap<String, Boolean> allDownsample = new HashMap<String, Boolean>();
							final String url = album.getURL(null);
							photos = myd.getImages(this, album, 0, true, url);

							if (photos != null)
							{
								for (SnapImage image : photos)
								{
									// A subfolder entry is appended to albums by copying the array
									// into one that is one element longer. The outer loop re-reads
									// albums.length, so the subfolder is handled after the current
									// albums; for example, 3 albums with one subfolder become 4
									// iterations.
									if ("folder".equals(image.get("type")))
									{
										SnapAlbum albumExtra = new SnapAlbum();
										albumExtra.put("id", image.get("id"));
										albumExtra.put("title", image.get("name"));
										albumExtra.put("modifiedDate", image.get("modifiedDate"));
										albumExtra.put("folder", true);
										
										SnapAlbum newAlbums[] = new SnapAlbum[albums.length+1];
										for (int i = 0; i < albums.length; i++)
										{
											newAlbums[i] = albums[i];
										}
										
										newAlbums[albums.length] = albumExtra;
										albums = newAlbums;
										continue;
									}
								
									final String url2 = image.getURLForType(this, "album");
									String id = (String) image.get("id");
									// Example ids: "abc.jpg" gives thumbnail "abc-Ti.jpg" and
									// photo "abc.jpg"; "x.gif" keeps "x.gif"; "x.png" gives
									// "x.png-Ti.jpg" and "x.png.jpg", because only a .jpg ending
									// is removed and every name except a gif gets ".jpg" added.
									if (id.endsWith(".jpg"))
									{
										id = id.substring(0, id.lastIndexOf('.'));
									}
									
									String thumbName = id+"-Ti.jpg";
				
									// Each image gets its own hidden directory inside the album's
									// hidden directory. With NEW_DIRECTORIES all files sit
									// directly in the storage directory.
									String path = dir+SDKHelper.getStorageLocation(this)+"."+albumid+"/."+image.get("id")+"/";
									File f = new File(path);

									if (Constants.NEW_DIRECTORIES)
									{
										path = dir+SDKHelper.getStorageLocation(this);
										f = new File(path);
									}
									
									File ft = new File(f, thumbName);
									allThumbnails.put(ft.getAbsolutePath(), url2);
									allMedia.put(ft.getAbsolutePath(), image);

									final String url3 = image.getURLForType(this, "image");
									id = (String) image.get("id");
									boolean isGif = id.endsWith(".gif");
									if (id.endsWith(".jpg"))
									{
										id = id.substring(0, id.lastIndexOf('.'));
									}
									if (!isGif)
										id += ".jpg";
			
									File fp = new File(f, id);
									allPhotos.put(fp.getAbsolutePath(), url3);
									allMedia.put(fp.getAbsolutePath(), image);

									if (image.get("downsample") != null)
									   allDownsample.put(fp.getAbsolutePath(), true);

									String type = (String) image.get("type");
									// The local video path is the image file URL with its
									// extension replaced by the item's name. The value is a
									// separate download URL, taken from the Drive API
									// files().get() call or from SnapImageOperations when
									// Constants.fotoFolio is set. Video entries are not added to
									// allMedia.
									if (prefs.getBoolean("synchronizeVideos", false) && "video".equals(type))
									{
										String purl = myd.getImageFileURL(this, (String)album.get("id"), (String)image.get("id"), url3,
												false);
										purl = purl.substring(0, purl.lastIndexOf('.'));
										purl += (String)image.get("name");
										if (Constants.fotoFolio)
										{
											String furl = SnapImageOperations.getFacebookVideoURL(this, image);
											Bravazo.log("Dana - video: "+purl+" url: "+furl);
											allPhotos.put(purl, furl);
										}
										else
										{
											com.google.api.services.drive.model.File gimage = Account.getDrive(this).files().get((String)image.get("id")).execute();
											String durl = gimage.getDownloadUrl();
											Bravazo.log("Dana - video: "+purl+" url: "+durl);
											allPhotos.put(purl,  durl);
										}
									}
								}
							}

							// These are the per-image subdirectories of the album directory. With
							// NEW_DIRECTORIES the one storage directory is checked in their place.
							File f = new File(dir+SDKHelper.getStorageLocation(this)+"."+albumid+"/");
							File afiles[] = f.listFiles();
							if (Constants.NEW_DIRECTORIES)
							{
								String path = dir+SDKHelper.getStorageLocation(this);
								f = new File(path);

								afiles = new File[1];
								afiles[0] = f;
							}
							
							if (afiles == null)
							{
								// afiles is null when the album path is missing or is not a
								// directory. Deleting a path that does not exist just returns
								// false.
								f.delete();
							}
							else
							{
								for (File fchild : afiles)
								{
									// listFiles also returns null for a plain file, so a stray
									// file at this level is removed as well.
									File files[] = fchild.listFiles();
									if (files == null)
									{
										// delete empty folders, even if they aren't albums
										Bravazo.log("SyncService - Deleting directory: "+fchild.getAbsolutePath());
										fchild.delete();
										continue;
									}
									
									boolean deleted = false;
									boolean hasfiles = false;
									for (File file : files)
									{
										// Zero-length files are neither counted nor deleted. Their
										// paths stay in the maps, so they are downloaded again.
										if (file.length() > 0)
										{
											String fpath = file.getAbsolutePath();
											if (allThumbnails.get(fpath) != null)
											{
												hasfiles = true;
												thumbsDownloaded++;
												bytesDownloaded += file.length();
												allThumbnails.remove(fpath);
											}
											else if (allPhotos.get(fpath) != null)
											{
												hasfiles = true;
												photosDownloaded++;
												bytesUploaded += file.length();
												allPhotos.remove(fpath);
											}
											else
											{
												// delete extra photos
												if (!Constants.NEW_DIRECTORIES)
												{
													Bravazo.log("SyncService - Deleting file: "+file.getAbsolutePath());
													file.delete();
													deleted = true;
												}
											}
										}
									}
									
									// if it had files, and we deleted them, delete the directory
									if (deleted && !hasfiles)
									{
										Bravazo.log("SyncService - Deleting directory: "+fchild.getAbsolutePath());
										fchild.delete();
									}
									
									if (isCancelled())
									{
										m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
										downloadsChanged();
										stopSyncNotification();
										return;
									}
								}
							}
							

							String temp = dir+SDKHelper.getStorageLocation(this);
							File ft = new File(temp);
							ft.mkdirs();
							String defaultStorage = ft.getPath();

							// now make sure there is enough space left to download
							StatFs stat = new StatFs(defaultStorage);
							long blockSize = stat.getBlockSize();
							long availableBlocks = stat.getAvailableBlocks();
							long availableSpace = blockSize*availableBlocks;
							
							Bravazo.log("SD space available: "+(availableSpace-Constants.RESERVE_FREE_SPACE));
							if (availableSpace > Constants.RESERVE_FREE_SPACE)
							{
								availableSpace -= Constants.RESERVE_FREE_SPACE;

								try
								{
									if (isCancelled())
									{
										m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
										downloadsChanged();
										stopSyncNotification();
										return;
									}

									// now download and populate thumbnails
									int index = 1;
									// Each download first checks cancel and network. If either
									// check fails, the whole sync returns, and the finally block
									// still releases the locks. After a download the space budget
									// shrinks by the file size; once it goes negative the loop
									// stops and photos are skipped.
									for (String fp: allThumbnails.keySet())
									{
										try
										{
											if (!isCancelled() && isNetworkAllowed())
											{
												Bravazo.log("Downloading thumbnail - "+fp);
												File fpp = new File(fp);
												String pp = fp.substring(0, fp.lastIndexOf('/'));
												new File(pp).mkdirs();
												SnapImage image = allMedia.get(fp);

												Bravazo.downloadBitmap(this, null, myd.getAccount(), fpp, image, true, false);
												
												thumbsDownloaded++;
												bytesDownloaded += new File(fp).length();
												availableSpace -= new File(fp).length();

												// Counts are saved after every file with finished
												// set to false, so the stats screen shows progress
												// while SYNC_DATE stays unchanged until the run
												// completes.
												commitCounts(currentFolder, thumbsDownloaded, photosDownloaded, bytesDownloaded, bytesUploaded, false);
												
												// The total is the number of thumbnails still
												// missing, not all thumbnails in the album. Example:
												// "Processing folder 2 of 5. Downloaded thumbnail 3
												// of 10...".
												m_lastMessage = "Processing folder "+currentFolder+" of "+albums.length+". Downloaded thumbnail "+index+" of "+allThumbnails.size()+"...";
												downloadsChanged();
												
												if (availableSpace < 0)
												{
													break;
												}

												index++;
											}
											else
											{
												if (isCancelled())
												{
													m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
													downloadsChanged();
													stopSyncNotification();
												}
												else
												{
									       			m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped since network is not WIFI.");
													downloadsChanged();
													stopSyncNotification();
												}
												return;
											}
										}
										catch (UserException e)
										{
											if (e.getCause() != null)
												Bravazo.log("UserException while downloading thumbnails, cause -", e.getCause());
											else
												Bravazo.log("UserException while downloading thumbnails, cause -", e);
										}
									}

									// now download all the photos
									index = 1;

									// The "thumbnailsOnly" preference skips full-size photos, and
									// an exhausted space budget skips them too.
									if (availableSpace > 0 && !prefs.getBoolean("thumbnailsOnly", false))
									{
										for (String fp: allPhotos.keySet())
										{
											try
											{
												if (!isCancelled() && isNetworkAllowed())
												{
													Bravazo.log("Downloading photo - "+fp);
													File fpp = new File(fp);
													String pp = fp.substring(0, fp.lastIndexOf('/'));
													new File(pp).mkdirs();
													SnapImage image = allMedia.get(fp);
													// .jpg paths go through downloadBitmap with the
													// downsample flag for that path. Gifs and videos are
													// fetched with HttpHelpers.getImage from the URL
													// stored in the map.
													if (fp.endsWith(".jpg"))
													{
														Bravazo.downloadBitmap(this, null, myd.getAccount(), fpp, image, false, allDownsample.get(fp) == null ? false : true);
													}
													else
													{
														Bravazo.log("Dana - downloading video: "+fp);
														File fppp = new File(fp);
														String durl = allPhotos.get(fp);
														HttpHelpers.getImage(null, myd, fppp, durl);
													}

													photosDownloaded++;
													bytesUploaded += new File(fp).length();
													availableSpace -= new File(fp).length();

													commitCounts(currentFolder, thumbsDownloaded, photosDownloaded, bytesDownloaded, bytesUploaded, false);
													
													m_lastMessage = "Processing folder "+currentFolder+" of "+albums.length+". Downloaded photo "+index+" of "+allPhotos.size()+"...";
													downloadsChanged();
													
													if (availableSpace < 0)
													{
														break;
													}
													
													index++;
													// Waits 250 ms between photo downloads; thumbnail
													// downloads have no pause.
													Thread.sleep(250L);
												}
												else
												{
													if (isCancelled())
													{
														m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
														downloadsChanged();
														stopSyncNotification();
													}
													else
													{
										       			m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped since network is not WIFI.");
														downloadsChanged();
														stopSyncNotification();
													}
													return;
												}
											}
											catch (UserException e)
											{
												if (e.getCause() != null)
													Bravazo.log("UserException while downloading photos, cause -", e.getCause());
												else
													Bravazo.log("UserException while downloading photos, cause -", e);
											}
										}
									}
								}
								catch (Throwable e)
								{
									Bravazo.log("Exception while downloading photos", e);
								}
							}
						}
						catch (Throwable e)
						{
							Bravazo.log("Exception while processing sync", e);

							m_exception = e;
							commitCounts(currentFolder, thumbsDownloaded, photosDownloaded, bytesDownloaded, bytesUploaded, false);
							// restore the original start timer so that we will try again later
							m_startTimer = null;
							String errorMessage = e.getMessage();
							if (errorMessage == null)
								errorMessage = e.toString();
				       		m_lastMessage = "Auto offline failed due to error: "+errorMessage;
							downloadsChanged();
							stopSyncNotification();
							return;
						}
					}

					try
					{
						// delete extra albums
						if (!Constants.NEW_DIRECTORIES)
						{
							File fs[] = new File(dir+SDKHelper.getStorageLocation(this)).listFiles();
							if (fs != null)
							{
								for (File file : fs)
								{
									String fname = file.getName();
									if (isCancelled())
									{
							       		m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
										downloadsChanged();
										stopSyncNotification();
										return;
									}
									
									if (fname.startsWith(".") && !fname.startsWith(".contact"))
									{
										boolean found = false;
										String aid = fname.substring(1);
										for (SnapAlbum a : albums)
										{
											if (aid.equals(String.valueOf(a.get("id"))))
											{
												found = true;
												break;
											}
										}
										if (isCancelled())
										{
								       		m_lastMessage = correctMessage(autouplod, "Auto offline and upload stopped due to power disconnect or user action.");
											downloadsChanged();
											stopSyncNotification();
											return;
										}
										if (!found)
										{
											delete(file);
										}
									}
								}
							}
						}
					}
					catch (Throwable e)
					{
						Bravazo.log("UserException while deleting photos", e);
					}
				}

				try
				{
					// a check for stale buddy icons
					String temp = dir+SDKHelper.getStorageLocation(this)+".buddyicons/";
					File ft = new File(temp);
					File foldericons[] = ft.listFiles();
					if (foldericons != null)
					{
						for (File file : foldericons)
						{
							if (file != null && file.exists())
								file.delete();
						}
					}

					// a check for stale contact images
					String files[] = null;
					// fileList lists the app's private files, and those prefixed CONTACT_IMAGES or
					// GROUP_IMAGES are deleted on every completed run.
					files = fileList();
					if (files != null)
					{
						for (String file : files)
						{
							if (file.startsWith("CONTACT_IMAGES"))
							{
								Bravazo.log("Deleting contact image file:"+file);
								deleteFile(file);
							}
							else if (file.startsWith("GROUP_IMAGES"))
							{
								Bravazo.log("Deleting group image file:"+file);
								deleteFile(file);
							}
						}
					}
				}
				catch (Throwable t)
				{
					Bravazo.log("Exception while processing sync", t);
					m_exception = t;
				}
				
				// finished set to true stamps SYNC_DATE, so the interval check in powerOn measures
				// from this point.
				commitCounts(currentFolder, thumbsDownloaded, photosDownloaded, bytesDownloaded, bytesUploaded, true);
				Bravazo.log("Sync Service - Synchronization Finished "+currentFolder+" images: "+photosDownloaded+" thumbnails: "+thumbsDownloaded);

				cleanupLocks();
				m_startTimer = null;

		       	m_lastMessage = correctMessage(autouplod, "Auto offline and upload complete");
				downloadsChanged();
				stopSyncNotification();
			}
		}
		finally
		{
			// This runs on every exit, including each early return, so the locks are released and
			// the next StartSync can run.
			cleanupLocks();
			mRunning = false;
		}
	}

	
	/**
	 * Mutable totals filled by count(). A file whose name contains "-Ti" after its first character
	 * counts as a thumbnail; every other file counts as a photo.
	 */
	class Counter
	{
		int thumbnails = 0;
		int photos = 0;
		long thumbnailSizes = 0;
		long photoSizes = 0;
	}

	/**
	 * Runs sync on the Timer thread. m_startTimer keeps a reference to it so shutdown can cancel
	 * it before it fires.
	 */
	public class StartSync extends TimerTask
	{
		boolean force = false;
		
		public StartSync(boolean force)
		{
			this.force = force;
		}
		
		public void run()
		{
			Bravazo.log("Timer task...  starting sync...");
			sync(force);
		}
	}

	public class SearchDelete extends TimerTask
	{
		public void run()
		{
			Bravazo.log("Timer task...  deleting search results...");
			searchDelete();
		}
	}
	
	/**
	 * Runs the upload started by a file observer. It clears any earlier stop request, applies its
	 * own "instantuploadWIFI" preference (default off) instead of "wifi", and calls autoUpload
	 * with always set to true. Only UserException is caught, and the notification is always
	 * removed afterwards.
	 */
	public class InstantUpload extends TimerTask
	{
		public void run()
		{
			resetCancel();
			Bravazo.log("Timer task...  instant upload...");
			try 
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean	instantuploadWIFI = prefs.getBoolean("instantuploadWIFI", false);
				if (instantuploadWIFI)
				{
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);	
			        NetworkInfo info = connManager.getActiveNetworkInfo();
		        	if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)
					{
						Bravazo.log("SyncService - network type is not wifi...  skipping instant upload... ");
						m_lastMessage = "Instant upload didn't start since connection is not WIFI";
						downloadsChanged();
						return;
					}
				}

				Bravazo myd = null;
				SnapAlbum[] albums = null;
				myd = Bravazo.getInstance(SyncService.this, Account.restore(SyncService.this));
				albums = myd.getAlbums(SyncService.this, 0, false);
				autoUpload(myd, albums, true);
			} 
			catch (UserException e) 
			{
				Bravazo.log("", e);
			}
			finally
			{
				stopSyncNotification();
			}
		}
	}

	/**
	 * Synchronized, so instant uploads and the upload step of sync never run at the same time. It
	 * works only when no "currentUser" preference is stored and "autoupload" is on. It scans for
	 * files newer than "autouploadtime", drops those recorded in U1, uploads the rest and sorts
	 * failures into retry tiers.
	 */
	public synchronized void autoUpload(Bravazo myd, SnapAlbum[] albums, boolean always) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userid = prefs.getString("currentUser", null);
		if (userid != null)
			return;
		
		if (prefs.getBoolean("autoupload", false))
		{
			Bravazo.log("starting autoupload...");
			try
			{
				if (!SDKHelper.isConnected(this))
				{
					Bravazo.log("not connected, so exiting auto upload");
					return;
				}
				
				long lastUpload = prefs.getLong("autouploadtime", 0);
				Bravazo.log("using a cutoff time of "+lastUpload);
				boolean excludeVideos = !prefs.getBoolean("autouploadvideos", false);
				String uploadalbum = prefs.getString("autouploadalbum", null);
				
				SnapAlbum uploadAlbum = null;
				// Target album choice: the album whose id matches "autouploadalbum", else the
				// first album with albumType "InstantUpload", else the first album. An empty album
				// list leaves nothing to choose, so the upload is skipped.
				if (uploadalbum != null)
				{
					for (SnapAlbum a: albums)
					{
						if (uploadalbum.equals(a.get("id")))
						{
							uploadAlbum = a;
						}
					}
				}
				if (uploadAlbum == null)
				{
					for (SnapAlbum a: albums)
					{
						if ("InstantUpload".equals(a.get("albumType")))
						{
							uploadAlbum = a;
							break;
						}
					}
				}
				if (uploadAlbum == null && albums.length > 0)
					uploadAlbum = albums[0];
				
				if (uploadAlbum == null)
				{
					m_lastMessage = "Did not find target album for auto upload.  Skipping auto upload.";
					Bravazo.log("Did not find upload album: "+uploadalbum+", aborting auto upload");
					return;
				}
				
				m_lastMessage = "Looking for files to auto upload...";
				downloadsChanged();
				updateSyncNotification(m_lastMessage);

				System.currentTimeMillis();
	
				List<String> uploads = new ArrayList<String>();
				File fpath = new File(prefs.getString("uploadLocation", Environment.getExternalStorageDirectory()+"/DCIM"));	
				scanFiles(this, fpath, uploads, !excludeVideos, lastUpload);
				
				if (isCancelled())
				{
					m_lastMessage = "Auto offline and upload stopped due to power disconnect or user action.";
					downloadsChanged();
					return;
				}

				// Below API 29 the file paths are sorted. On API 29 and above the MediaStore
				// order, newest first, is kept.
				if (Build.VERSION.SDK_INT < 29)
					Collections.sort(uploads);
				
				int count = uploads.size();
				
				Bravazo.log("scanned files, found "+count+" to possibly upload");
				if (count == 0)
				{
					m_lastMessage = "Auto upload did not find new files to upload.";
					downloadsChanged();
					Bravazo.log("Setting last upload time to: "+System.currentTimeMillis());
					return;
				}

				Map<String, String> uploaded = readUploads();
				
				List<String> newUploads = new ArrayList<String>();
				for (String u : uploads)
				{
					// The hash is the path relative to the upload root. Example: root
					// "/sdcard/DCIM" and file "/sdcard/DCIM/Camera/a.jpg" give "/Camera/a.jpg". On
					// API 29 and above u is a content URI that does not contain the root, so the
					// hash is the whole URI.
					String hash = getHash(fpath.getAbsolutePath(), u);
					if (uploaded.containsKey(hash))
						continue;
					
					Bravazo.log("Adding file to upload list: "+u);
					newUploads.add(u);
				}
				
				if (newUploads.size() == 0)
				{
					m_lastMessage = "Auto upload did not find new files to upload.";
					downloadsChanged();
					Bravazo.log("Potentials already uploaded, setting last upload time to: "+System.currentTimeMillis());
					return;
				}
				
				if (isCancelled())
				{
					m_lastMessage = "Auto offline and upload stopped due to power disconnect or user action.";
					downloadsChanged();
					return;
				}

				m_lastMessage = "Found "+newUploads.size()+" new files to auto upload...";
				downloadsChanged();

				// short pause before uploading
				try 
				{
					// Waits 5 s before the first upload; an interruption is ignored.
					Thread.sleep(5*1000L);
				} 
				catch (Throwable t) 
				{
				}

				Map<String, String> failures1 = readFailures(1);
				Map<String, String> failures2 = readFailures(2);
				Map<String, String> failures3 = readFailures(3);
				
				int current = 0;
				boolean failed = false;
				for (String u : newUploads)
				{
					int dirIndex = u.lastIndexOf('/');
					String fileName = u.substring(dirIndex+1);
					long fileSize = 0;
					// On API 29 and above, size and display name come from the content provider.
					// Any error while reading them leaves the caption null.
					if (Build.VERSION.SDK_INT >= 29)
					{
						Cursor returnCursor =	getContentResolver().query(Uri.parse(u), null, null, null, null);

						try
						{
							returnCursor.moveToFirst();
							int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
							if (sizeIndex >= 0)
								fileSize = returnCursor.getLong(sizeIndex);

							int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							fileName = nameIndex >= 0 ? returnCursor.getString(nameIndex) : null;
						}
						catch (Throwable t)
						{
							Bravazo.log("", t);
							fileName = null;
						}
						finally
						{
							if (returnCursor != null)
								returnCursor.close();
						}
					}

					UploadData ud = new UploadData();
					ud.m_album = (String)uploadAlbum.get("id");
					ud.m_caption = fileName;
					ud.m_hidden = true;
					if (Build.VERSION.SDK_INT < 29)
					{
						ud.m_url = Uri.fromFile(new File(u)).toString();
						ud.m_size = new File(u).length();
					}
					else
					{
						ud.m_url = u;
						ud.m_size = fileSize;
					}
					
					current++;
					
					m_lastMessage = "Uploading "+current+" of "+newUploads.size()+"...";
					downloadsChanged();
					
					try
					{
						// Instant uploads ignore the Wi-Fi preference. A periodic upload stops the
						// whole run as soon as the network is not allowed.
						if (always || isNetworkAllowed())
						{
							SnapUploadOperations.upload(this, ud);
							// A file is recorded in U1 only after upload returns without throwing,
							// which keeps it out of later scans.
							storeUpload(fpath.getAbsolutePath(), u);
						}
						else
						{
				       		m_lastMessage = "Auto offline and upload stopped since network is not WIFI.";
							downloadsChanged();
							stopSyncNotification();
							return;
						}
						
						if (isCancelled())
						{
							m_lastMessage = "Auto offline and upload stopped due to power disconnect or user action.";
							downloadsChanged();
							return;
						}
					}
					catch (Throwable t)
					{
						// Failure tiers count only for periodic uploads on Wi-Fi. The first
						// failure goes into F1, the second moves it to F2 and the third to F3. The
						// fourth records it in U1 as if uploaded, so it is never tried again.
						if (!always && SDKHelper.isWIFI(this))
						{
							String hash = getHash(fpath.getAbsolutePath(), u);
							if (failures3.containsKey(hash))
							{
								Bravazo.log("File has failed four times to upload: "+hash);
								storeUpload(fpath.getAbsolutePath(), u);
								failures3.remove(hash);
								saveFailures(failures3.keySet(), 3);
							}
							else if (failures2.containsKey(hash))
							{
								Bravazo.log("File has failed three times to upload: "+hash);
								failures3.put(hash, null);
								failures2.remove(hash);
								
								saveFailures(failures3.keySet(), 3);
								saveFailures(failures2.keySet(), 2);
							}
							else if (failures1.containsKey(hash))
							{
								Bravazo.log("File has failed two times to upload: "+hash);
								failures2.put(hash, null);
								failures1.remove(hash);
								
								saveFailures(failures2.keySet(), 2);
								saveFailures(failures1.keySet(), 1);
							}
							else
							{
								Bravazo.log("File has failed to upload: "+hash);
								failures1.put(hash, null);
								saveFailures(failures1.keySet(), 1);
							}
						}
						
						String errorMessage = t.getMessage();
						if (errorMessage == null)
							errorMessage = t.toString();
				       		m_lastMessage = "Upload "+current+" failed due to "+errorMessage;
						downloadsChanged();
						Bravazo.log("Exception while auto uploading...", t);
						// A failure does not stop the loop; the remaining files are still tried.
						failed = true;
					}
				}
				
				// "autouploadtime" moves forward only when every file succeeded. After a failure
				// the next scan sees the same files again, and U1 filters out the ones already
				// sent.
				if (!failed)
				{
					m_lastMessage = "Auto upload completed.";
					downloadsChanged();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("autouploadtime", System.currentTimeMillis());
					SDKHelper.commit(editor);
					Bravazo.log("Finished auto upload with no failures");
				}
				else
				{
					m_lastMessage = "Auto upload completed with errors. Try again later.";
					downloadsChanged();
					Bravazo.log("Finished auto upload with failures");
				}

				// Refreshes for instant uploads, or when offline sync is off; otherwise the later
				// getAlbums call in sync refreshes the list.
				if (always || !prefs.getBoolean("synchronize", true))
				{
					// make sure the photos show updated
					myd.getAlbums(this, 0, true);
					myd.getImages(this, uploadAlbum, 0, true, null);
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("Exception while auto uploading...", t);
			}
		}
	}
	
	/**
	 * Below API 29, walks the directory tree, skipping dot-prefixed directories, and keeps files
	 * modified after the cutoff that have an image extension, or a video extension when videos are
	 * included. On API 29 and above it queries MediaStore images, and videos if included.
	 */
	public static void scanFiles(Context context, File fpath, List<String> uploads, boolean includeVideos, long lastUpload)
	{
		if (Build.VERSION.SDK_INT < 29)
		{
			File files[] = fpath.listFiles();
			if (files != null)
			{
				Bravazo.log("scanFiles "+files.length+" files for directory: "+fpath.getAbsolutePath());
				for (File file : files)
				{
					if (file.isDirectory())
					{
						if (!file.getName().startsWith("."))
						   scanFiles(context, file, uploads, includeVideos, lastUpload);
					}
					else if (file.lastModified() > lastUpload)
					{
						Bravazo.log("scanFiles "+file.getName()+" last modified: "+file.lastModified() + " > "+lastUpload);
						String name = file.getName().toLowerCase();
						if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".heic"))
						{
							uploads.add(file.getAbsolutePath());
						}
						else if (includeVideos)
						{
							if (name.endsWith(".3gp") || name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".mov"))
							{
								uploads.add(file.getAbsolutePath());
							}
						}
					}
					else
					{
						Bravazo.log("scanFiles "+file.getName()+" last modified "+file.lastModified() + " < "+lastUpload);
					}
				}
			}
		}
		else
		{
			scanMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uploads, lastUpload);
			if (includeVideos)
			{
				scanMediaStore(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uploads, lastUpload);
			}
		}
	}

	public static void scanMediaStore(Context context, Uri baseUri, List<String> uploads, long lastUpload)
	{
		Cursor cursor = null;
		try
		{
			// Rows are sorted by DATE_MODIFIED descending, so the loop can stop at the first row
			// that is not newer than the cutoff.
			cursor = context.getContentResolver().query(baseUri, null, null, null, MediaStore.Images.Media.DATE_MODIFIED+" DESC");
			if (cursor == null)
			{
				return;
			}

			cursor.moveToFirst();

			int column_index_id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int column_index_type = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
			int date_modified_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
			int caption_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

			int count = cursor.getCount();
			// moveToFirst fails on an empty cursor, and this count check keeps the loop from
			// reading rows that do not exist.
			if (count > 0)
			{
				do
				{
					long id = cursor.getLong(column_index_id);
					String getImageType = cursor.getString(column_index_type);
					// DATE_MODIFIED is stored in seconds and the cutoff in milliseconds; for
					// example, 5 seconds becomes 5000 ms.
					long modified = cursor.getLong(date_modified_index)*1000L;
					if (modified > lastUpload)
					{
						String getImageCaption = cursor.getString(caption_index);
						int paths_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
						String relativePath = cursor.getString(paths_index);
						// Only items under DCIM or Pictures are kept, except the DCIM folder named
						// after this app. Items with no relative path are kept too.
						if (relativePath == null || relativePath.startsWith(Environment.DIRECTORY_DCIM) || relativePath.startsWith(Environment.DIRECTORY_PICTURES))
						{
							if (relativePath == null || !relativePath.contains(Environment.DIRECTORY_DCIM+"/"+context.getResources().getString(R.string.app_name)))
							{
								String captionName = getImageCaption == null ? null : getImageCaption.toLowerCase();
								// Names ending in .webp or .heic are not in this list, so on API
								// 29 and above they are skipped unless the display name is null.
								if (captionName == null || captionName.endsWith(".jpg") || captionName.endsWith(".png")|| captionName.endsWith(".jpeg") || captionName.endsWith(".gif"))
								{
									Uri uri = ContentUris.withAppendedId(baseUri, id);
									uploads.add(uri.toString());
								}
								else if (captionName.endsWith(".3gp") || captionName.endsWith(".mp4") || captionName.endsWith(".m4v") || captionName.endsWith(".mov"))
								{
									Uri uri = ContentUris.withAppendedId(baseUri, id);
									uploads.add(uri.toString());	
								}
							}
						}
					}
					else
					{
						break;
					}
				} while (cursor.moveToNext());
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("Dana -", t);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Removes the root path from the file path; the result is the key in U1 and in the failure
	 * files.
	 */
	public String getHash(String fpath, String file)
	{
		return file.replace(fpath, "");
	}
	
	public void storeUpload(String fpath, String file)
	{
		if (file == null)
			return;
		
		try
		{
			String hash = getHash(fpath, file);
			// Appends one record in DataOutputStream.writeUTF format (a two-byte length followed
			// by modified UTF-8) to the private file U1. readUploads reads those records back
			// until end of file.
			FileOutputStream f = SDKHelper.openFileOutput(this, "U1", Context.MODE_APPEND);
			DataOutputStream dout = new DataOutputStream(f);
			dout.writeUTF(hash);
			dout.close();
			f.flush();
			
			dout.close();
			f.close();
			Bravazo.log("Stored "+file+" with hash "+hash+" in Uploads");
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception saving upload", t);
		}
	}
	
	public Map<String, String> readUploads()
	{
		try
		{
			// Values are always null; the map only serves as a set of hashes. A missing file gives
			// an empty map. An empty file throws EOF on the first read, which the Throwable
			// handler logs before an empty map is returned.
			Map<String, String> files = new HashMap<String, String>();
			FileInputStream f = SDKHelper.openFileInput(this, "U1");
			DataInputStream din = new DataInputStream(f);
			
			String file = din.readUTF();
			while (file != null)
			{
				try
				{
					files.put(file, null);
					file = din.readUTF();
				}
				catch (EOFException eo)
				{
					break;
				}
			}
			din.close();
			f.close();
			
			return files;
		}
		catch (FileNotFoundException fn)
		{
			// ignore
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception reading uploads", t);
		}
		
		return new HashMap<String, String>();
	}

	/**
	 * Reads F1, F2 or F3 in the same record format as U1. A missing or empty file gives an empty
	 * map without logging.
	 */
	public Map<String, String> readFailures(int type)
	{
		try
		{
			Map<String, String> files = new HashMap<String, String>();
			FileInputStream f = SDKHelper.openFileInput(this, "F"+type);
			DataInputStream din = new DataInputStream(f);
			
			String file = din.readUTF();
			while (file != null)
			{
				try
				{
					files.put(file, null);
					file = din.readUTF();
				}
				catch (EOFException eo)
				{
					break;
				}
			}
			din.close();
			f.close();
			
			return files;
		}
		catch (EOFException | FileNotFoundException eo)
		{
			// ignore
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception reading failures", t);
		}
		
		return new HashMap<String, String>();
	}

	public void saveFailures(Collection<String> fails, int type)
	{
		try
		{
			// Mode 0 replaces the file, so each save rewrites the complete tier set handed in.
			FileOutputStream f = SDKHelper.openFileOutput(this, "F"+type, 0);
			DataOutputStream dout = new DataOutputStream(f);
			
			for (String fail : fails)
			{
				dout.writeUTF(fail);
			}
			dout.close();
			f.flush();
			
			dout.close();
			f.close();
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception saving upload", t);
		}
	}
	/**
	 * Writes the per-user totals under the SYNC_* keys; a null user id gives an empty suffix. Only
	 * a finished run stamps SYNC_DATE, which powerOn compares against the frequency interval.
	 */
	public void commitCounts(int currentAlbum, int thumbsDownloaded, int photosDownloaded, long bytesDownloaded, long bytesUpladed, boolean finished)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String userid = prefs.getString("currentUser", null);

		if (userid == null)
			userid = "";
			
		SharedPreferences.Editor editor = prefs.edit();
		if (finished)
		{
			editor.putLong(SYNC_DATE+userid, new Date().getTime());
		}
		editor.putInt(SYNC_ALBUMS+userid, currentAlbum);

		editor.putInt(SYNC_THUMBNAILS+userid, thumbsDownloaded);
		editor.putInt(SYNC_PRINTS+userid, photosDownloaded);
		editor.putLong(SYNC_THUMBSIZE+userid, bytesDownloaded);
		editor.putLong(SYNC_PRINTSIZE+userid, bytesUpladed);
		SDKHelper.commit(editor);
	}

	/**
	 * Depth-first recursive delete. If cancelled partway, it returns before deleting the directory
	 * itself, leaving a partly emptied tree.
	 */
	private void delete(File file)
	{
		if (file != null)
		{
			File files[] = file.listFiles();
			if (files != null)
			{
				for (File fp: files)
				{
					if (isCancelled())
						return;
					if (fp.isDirectory())
						delete(fp);
					else
					{
						Bravazo.log("SyncService - Deleting file: "+fp.getAbsolutePath());
						fp.delete();
					}
				}
			}
			file.delete();
		}
	}

	/**
	 * Recursively adds every file under the directory to the counter. It stops early if cancelled,
	 * which leaves partial totals.
	 */
	private void	count(File file, Counter counter)
	{
		if (file != null)
		{
			File files[] = file.listFiles();
			if (files != null)
			{
				for (File fp: files)
				{
				    if (isCancelled())
				        return;

					if (fp.isDirectory())
						count(fp, counter);
					else
					{
						if (fp.getName().indexOf("-Ti") > 0)
						{
							counter.thumbnails++;
							counter.thumbnailSizes += fp.length();
						}
						else
						{
							counter.photos++;
							counter.photoSizes += fp.length();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs upload() on the Timer thread scheduled by checkUploadData.
	 */
	public class UploadSync extends TimerTask
	{
		public void run()
		{
			upload();
		}
	}
	
	private void checkUploadData(Intent intent) 
	{
		// A new batch clears the cancel flag, so uploads can start again after a cancel().
		m_cancelUploads = false;
		// The extra is expected to be an ArrayList of UploadData under the key "UploadData".
		List<UploadData> uda = (ArrayList<UploadData>)intent.getSerializableExtra("UploadData");
		boolean bReset = intent.getBooleanExtra("reset", false);
		
		if (uda != null)
		{
			Bravazo.log("SyncService - CheckUploadData found "+uda.size()+" new uploads");
			// The first batch, or a reset, replaces the queue and deletes the persisted failures.
			// Otherwise, queued entries whose URL matches an incoming one are removed and the
			// whole batch is appended; for example, [a, b] plus [b', c] becomes [a, b', c].
			if (m_uploads == null || bReset)
			{
				m_uploads = new ArrayList<UploadData>(uda);
				resetManualUploadFailures();
			}
			else
			{
				Map<String, UploadData> map = new HashMap<String, UploadData>();
				for (UploadData ud : uda)
				{
					map.put(ud.m_url, ud);
				}
				synchronized (m_uploads)
				{
					List<UploadData> l = new ArrayList<UploadData>(m_uploads);
				    for (int i = 0; i < l.size(); i++)
					{
				       UploadData ud = l.get(i);
				       UploadData in = map.get(ud.m_url);
				       if (in != null)
				          m_uploads.remove(ud);
				    }

				    m_uploads.addAll(uda);
				}
			}
			
			Bravazo.log("SyncService - m_uploads is now uploading "+m_uploads.size()+" photos");
			

			if (m_uploadServiceListener != null)
			   m_uploadServiceListener.uploadsChanged();

			// If a task is already pending or running, it picks up the new entries, because
			// upload() walks the queue by index. Otherwise a new task starts after 4 s.
			if (m_uploadTask == null)
			{
				m_uploadTask = new UploadSync();
				new Timer().schedule(m_uploadTask, 4*1000L);
			}
		}
	}

	/**
	 * Overwrites "UploadFailures" with each entry written as a serialized Java object.
	 * readManualUploadFailures reads them back until the stream ends.
	 */
	private void persistManualUploadFailures(List<UploadData> data2)
	{
		try
		{
			Bravazo.log("Persisting manual upload failures: "+data2.size());
			FileOutputStream fos = SDKHelper.openFileOutput(this, "UploadFailures", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			for (UploadData ud : data2)
			{
				out.writeObject(ud);
			}
			out.close();
			fos.flush();
			
			out.close();
			fos.close();
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception saving manual upload failures", t);
		}
	}
	
	public static List<UploadData> readManualUploadFailures(Context context)
	{
		List<UploadData> list = new ArrayList<UploadData>();
		try
		{
			FileInputStream fis = SDKHelper.openFileInput(context, "UploadFailures");
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Reading continues until readObject throws, which is how the end of the stream is
			// detected. Any error returns the entries read so far, and a missing file gives an
			// empty list.
			while (true)
			{
				UploadData obj = (UploadData)ois.readObject();
				if (obj == null)
					break;
				
				list.add(obj);
			}
		}
		catch (Throwable t)
		{
		}

		Bravazo.log("read manual upload failures: "+list.size());
		return list;
	}
	
	private void resetManualUploadFailures()
	{
		SDKHelper.deleteFile(this, "UploadFailures");
	}
	
	public void updateSyncNotification(String text)
	{
		updateSyncNotification(this, text);
	}

	/**
	 * Only on API 24 and above: builds an ongoing low-importance notification that opens
	 * SyncStatsActivity and is posted through ForegroundService. The channel id is this class
	 * name, and an earlier FINISHED notification is cancelled first.
	 */
	public static void updateSyncNotification(Context context, String text)
	{
		if (Build.VERSION.SDK_INT < 24)
			return;
		
		String text1 = context.getResources().getString(R.string.app_name);
		NotificationManager nManager =	(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(FINISHED);
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(context, SyncStatsActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent tabPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentIntent(tabPendingIntent)
			.setSmallIcon(R.drawable.ic_menu_upload) 
			.setContentTitle(text1)
			.setContentText("Synchronizing... This can take a very long time.")
			.setStyle(new NotificationCompat.BigTextStyle().bigText("Synchronizing... This can take a very long time."))
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setOnlyAlertOnce(true);

		if (Build.VERSION.SDK_INT >= 26)
		{
			String channelId = SyncService.class.getName();
			String name = context.getResources().getString(R.string.settings_autostats);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_MIN);
			notificationChannel.enableVibration(false);
			nManager.createNotificationChannel(notificationChannel);
			builder.setChannelId(channelId);
		}

		startForegroundCompat(nManager, context, SYNC, builder.build(), false);
	}

	/**
	 * Only on API 24 and above, matching updateSyncNotification.
	 */
	private void stopSyncNotification()
	{
		if (Build.VERSION.SDK_INT < 24)
			return;
		
		stopForegroundCompat(SYNC, false);
	}

	/**
	 * A current value greater than maxscore means the run is done. With no failures, the failure
	 * notice is cancelled; otherwise an auto-cancelling "Upload failed" notice is posted under
	 * FINISHED. A run in progress shows an ongoing "Uploading n of m" foreground notification
	 * under UPLOADING.
	 */
	private void updateUploadNotification(int current, int maxscore, List<UploadData> alreadyUploaded, boolean showFinished)
	{
		String text1 = getResources().getString(R.string.app_name);
		m_notificationManager.cancel(FINISHED);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_menu_upload) 
			.setContentTitle(text1+" Upload");
		
		builder.setContentText("Starting upload of "+maxscore+(maxscore > 1 ? " photos" : " photo"))
			.setWhen(System.currentTimeMillis());

		Notification note = builder.build();
		if (note != null) 
		{
			Intent notificationIntent = new Intent();
			// upload() always passes true, so a tap opens the uploader screen on tab 1.
			if (showFinished)
			{
				notificationIntent.setClass(this, UploaderActivity.class);
				notificationIntent.putExtra("TAB", 1);
				notificationIntent.setAction("TAB");
			}
			else
			{
				notificationIntent.setClass(this, SyncStatsActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			PendingIntent tabPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				
			if (current >	maxscore)
			{
				if (alreadyUploaded.isEmpty())
				{
					m_notificationManager.cancel(FINISHED);
				}
				else
				{
					NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this)
						.setContentIntent(tabPendingIntent)
						.setSmallIcon(R.drawable.ic_menu_upload) 
						.setContentTitle(text1+" Upload Failed")
						.setContentText("Upload failed for "+alreadyUploaded.size()+" photos")
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis());

					if (Build.VERSION.SDK_INT >= 26)
					{
						String channelId = getClass().getName();
						String name = getResources().getString(R.string.menu_upload);
						NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
						notificationChannel.enableVibration(false);
						NotificationManager nManager =	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						nManager.createNotificationChannel(notificationChannel);
						builder2.setChannelId(channelId);
					}
					Notification notification = builder2.build();
					m_notificationManager.notify(FINISHED, notification);
				}
				return;
			}
			else
			{
				NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this)
					.setContentIntent(tabPendingIntent)
					.setSmallIcon(R.drawable.ic_menu_upload) 
					.setContentTitle(text1+" Upload")
					.setContentText("Uploading "+current+" of "+maxscore+" photos")
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setOnlyAlertOnce(true)
					;

				if (Build.VERSION.SDK_INT >= 26)
				{
					String channelId = getClass().getName();
					String name = getResources().getString(R.string.menu_upload);
					NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
					notificationChannel.enableVibration(false);
					NotificationManager nManager =	(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					nManager.createNotificationChannel(notificationChannel);
					builder2.setChannelId(channelId);
				}

				startForegroundCompat(UPLOADING, builder2.build(), true);
			}
		}
	}

	private void stopUploadNotification()
	{
		stopForegroundCompat(UPLOADING, true);
	}

	/**
	 * Runs on the UploadSync thread with its own local locks, which use tags separate from sync's.
	 * It walks the queue by index, so entries appended during the run are still sent. Failed
	 * entries are collected, become the new queue, are persisted for the next onCreate, and the
	 * touched albums are refreshed.
	 */
	private void upload() 
	{
		SelectAlbumActivity.checkLogging(this);

		Bravazo.log("SyncService - starting uploads...");
		WakeLock wakeLock = null;
		WifiLock wifiLock = null;
		try 
		{
			try 
			{
				PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gfolioWakeLock2");
				if (!wakeLock.isHeld())
				{
					wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}
			}
			catch (Throwable t)
			{
			}

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info != null)
			{
				if (info.getType() == ConnectivityManager.TYPE_WIFI)
				{
					try
					{
						WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "gfolioWifiLock2");
						if (!wifiLock.isHeld())
						{
							wifiLock.acquire();
							Bravazo.log("acquired wifi lock");
						}
					}
					catch (Throwable t)
					{
					}
				}
			}
			
			List<UploadData> alreadyUploaded = new ArrayList<UploadData>();
			// The persisted failures are deleted because onCreate already loaded them into the
			// queue being retried now; the file is written again when the run ends.
			resetManualUploadFailures();
			
			if (m_cancelUploads)
			{
				Bravazo.log("m_cancelUploads is true, so exiting");
				m_uploadListeners = new HashMap<String, UploadListener>();
				m_uploadTask = null;
				return;
			}

			Account account = Account.restore(this);
			Bravazo myd = Bravazo.getInstance(this, account);
			Map<String, Integer> folders = new HashMap<String, Integer>();
			UploadData ud = null;
			int current = 0;
			boolean refreshed = false;
			while (!refreshed)
			{
				synchronized (m_uploads)
				{
					// The binder's cancel() may replace m_uploads between iterations, and the
					// index then continues in the new list.
					if (m_uploads != null && m_uploads.size() > current)
					{
						ud = m_uploads.get(current);
						current++;
						updateUploadNotification(current, m_uploads.size(), alreadyUploaded, true);
					}
					else
					{
						Bravazo.log("uploads complete, so exiting after "+current+" with upload size of "+m_uploads.size());
						// Passing current+1 and current tells updateUploadNotification the run is
						// complete.
						updateUploadNotification(current+1, current, alreadyUploaded, true);
						// Finished entries are dropped, and only failed entries stay visible to
						// clients.
						m_uploads = alreadyUploaded;
						refreshed = true;
					}
				}
				
				if (refreshed)
				{
					Bravazo.log("uploads finished, refreshing and exiting");
					
					m_uploadTask = null;
					m_uploadListeners = new HashMap<String, UploadListener>();
					
					try
					{
						refresh(myd, folders);
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
					if (m_uploadServiceListener != null)
					   m_uploadServiceListener.uploadsChanged();

					persistManualUploadFailures(alreadyUploaded);
					
					stopUploadNotification();
					return;
				}

				if (m_cancelUploads)
				{
					Bravazo.log("m_cancelUploads is true, so exiting");
					stopUploadNotification();
					m_uploadListeners = new HashMap<String, UploadListener>();
					refresh(myd, folders);
					m_uploadTask = null;
					return;
				}

				try
				{
					boolean skip = false;
					synchronized (ud)
					{
						if (ud.m_status == -3)
				 			skip = true;
				 		else			 		
				 			ud.m_status = 1;
					}
				 	if (!skip)
				 	{
						UploadListener l = m_uploadListeners != null ? m_uploadListeners.get(ud.m_url) : null;
						if (l != null)
						{
							l.changed(ud);
						}
						
						SnapUploadOperations.upload(this, ud);
					}
				}
				catch (Throwable t)
				{
					// A status of -2 can also come from the binder's cancel() during the transfer;
					// such entries are then collected as failures too.
					ud.m_status = -2;
					t.printStackTrace();
				}
				
				if (ud.m_status == -2)
				{
					alreadyUploaded.add(ud);
				}

				{
					UploadListener l = m_uploadListeners != null ? m_uploadListeners.get(ud.m_url) : null;
					if (l != null)
					{
						l.changed(ud);
					}
				}
				
				// The value is ignored; the map collects the ids of albums that received uploads,
				// for refresh.
				folders.put(ud.m_album, 0);
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception while uploading", t);
			m_uploadTask = null;
			stopUploadNotification();
		}
		finally
		{
			try
			{
				if (wakeLock != null)
				{
					wakeLock.release();
				}
				if (wifiLock != null)
				{
					wifiLock.release();
				}
			}
			catch(Throwable t)
			{
			}
		}
	}

	/**
	 * Fetches the album list again, then the images of each listed album, using a SnapAlbum that
	 * holds only the id and type "folder". The first UserException stops the remaining refreshes.
	 */
	public void refresh(Bravazo myd, Map<String, Integer> map)
	{
		Iterator<?> i = map.keySet().iterator();
		try
		{
			myd.getAlbums(this, 0, true);
			while (i.hasNext())
			{
				String key = (String)i.next();
				SnapAlbum album = new SnapAlbum();
				album.put("id", key);
				album.put("type", "folder");
				myd.getImages(this, album, 0, true, null);
			}
		}
		catch (UserException e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Parameter types for the reflective lookup of startForeground(int, Notification) and
     * stopForeground(boolean) in onCreate.
     */
    private static final Class[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
    private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    void startForegroundCompat(int id, Notification notification, boolean upload)
    {
        startForegroundCompat(m_notificationManager, this, id, notification, upload);
    }
    /**
     * On API 24 and above, the notification is handed to UploadForegroundService or
     * ForegroundService depending on the upload flag. Below that, context must be a Service,
     * because it is cast in order to call startForeground. In both cases the notification is then
     * posted through the manager.
     */
    public static void startForegroundCompat(NotificationManager notificationManager, Context context, int id, Notification notification, boolean upload)
    {
    	if (Build.VERSION.SDK_INT >= 24)
    	{
			if (upload)
				UploadForegroundService.startService(context, id, notification);
			else
				ForegroundService.startService(context, id, notification);
    	}
		else
		{
        	((Service)context).startForeground(id, notification);
        	notificationManager.notify(id, notification);
		}
        notificationManager.notify(id, notification);
    }

    void stopForegroundCompat(int id, boolean upload)
    {
    	// Sleeps 1 s on the calling thread before stopping. On API 24 and above it stops the
    	// helper service chosen by the flag; below that, stopForeground(true) also removes the
    	// notification.
    	try { Thread.sleep(1000L);} catch (Throwable t) {}
		if (Build.VERSION.SDK_INT >= 24)
		{
			if (upload)
				UploadForegroundService.stopService();
			else
				ForegroundService.stopService();
		}
		else
		{
	        stopForeground(true);
		}
    }
}
