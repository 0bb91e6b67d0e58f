/*
 * Schedules background sync through WorkManager as two unique periodic jobs. The "sync" job runs
 * every 4 hours while charging. The "instant" job runs every 20 minutes and is also triggered by
 * new media in the device image store, plus the video store when video upload is on. doWork checks
 * connectivity, logs into the saved account, re-checks the preferences, charging, Wi-Fi and the
 * time since the last sync, scans for files to upload, and then starts SyncService with an extra
 * naming the kind of run. Every exit returns success except an instant run off Wi-Fi, which
 * returns retry.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SyncWorker extends Worker
{
	public static void cancel(Context context)
	{
		cancelSync(context);
		cancelInstant(context);
	}
	public static void schedule(Context context)
	{
		scheduleSync(context);
		scheduleInstant(context);
	}
	public static void cancelSync(Context context)
	{
		// Cancels by the same unique name that scheduleSync enqueues under.
		WorkManager.getInstance(context).cancelUniqueWork("sync");
	}
	public static void scheduleSync(Context context)
	{
		WorkManager workManager = WorkManager.getInstance(context);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		boolean wifi = preferences.getBoolean("wifi", true);
		// The "wifi" preference requires an unmetered network; otherwise any network that is not
		// roaming will do.
		PeriodicWorkRequest workRequest =
			new PeriodicWorkRequest.Builder(SyncWorker.class, 4, TimeUnit.HOURS)
		            .addTag("sync")
		            .setConstraints(
		                    new Constraints.Builder()
		                    		.setRequiresCharging(true)
		                            .setRequiredNetworkType(wifi ? NetworkType.UNMETERED : NetworkType.NOT_ROAMING)
		                            .build())
		            .setInitialDelay(2, TimeUnit.MINUTES)
		            .build();

	        // KEEP leaves an already enqueued "sync" job untouched, so new constraints such as a
	        // changed Wi-Fi preference take effect only after cancelSync and a fresh schedule.
	        workManager.enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, workRequest);
	}
	public static void cancelInstant(Context context)
	{
		WorkManager.getInstance(context).cancelUniqueWork("instant");
	}
	public static void scheduleInstant(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With instant upload off, nothing is enqueued here; an existing "instant" job is removed
		// only by cancelInstant.
		boolean instant = preferences.getBoolean("autouploadInstantly", false);
		if (instant)
		{
			WorkManager workManager = WorkManager.getInstance(context);
			boolean wifi = preferences.getBoolean("instantuploadWIFI", true);
			Constraints.Builder builder = new Constraints.Builder()
	                    		.setRequiresCharging(false)
	                    		.setRequiresDeviceIdle(false)
	                    		.setTriggerContentUpdateDelay(10, TimeUnit.SECONDS)
	                    		.addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
	                            .setRequiredNetworkType(wifi ? NetworkType.UNMETERED : NetworkType.NOT_ROAMING)
	                            ;
			boolean videos = preferences.getBoolean("autouploadvideos", false);
			if (videos)
				builder.addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
			PeriodicWorkRequest workRequest =
				new PeriodicWorkRequest.Builder(SyncWorker.class, 20, TimeUnit.MINUTES)
			            .addTag("instant")
			            .setConstraints(builder.build())
			            .build();
	
		        // KEEP applies here too, so constraint changes need cancelInstant first.
		        workManager.enqueueUniquePeriodicWork("instant", ExistingPeriodicWorkPolicy.KEEP, workRequest);
		}
	}

    public SyncWorker(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public Result doWork()
    {
        try
        {
        	Bravazo.log("SyncWorker doWork " + this.getId());
        	// Without a connection, the worker reports success and does not retry; the next period
        	// tries again.
        	if (!SDKHelper.isConnected(getApplicationContext()))
        	{
        		return Result.success();
        	}        	
			try
			{
				Account account = Account.restore(getApplicationContext());
				if (account == null)
					return Result.success();
	
	        	// Reuses the existing operations singleton if there is one, or creates it from the
	        	// restored account.
	        	Bravazo operations = Bravazo.INSTANCE != null ? Bravazo.INSTANCE  :Bravazo.getInstance(getApplicationContext(), account);
				Account result = operations.getAccount();
				SnapBasicOperations.login(getApplicationContext(), result);
			}
			catch (Throwable te)
			{
				// A missing account file counts as not signed in and is not logged; every failure
				// here still ends the run with success.
				if (!(te instanceof FileNotFoundException))
					Bravazo.log("Error opening account file:", te);
				return Result.success();
			}
		
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The defaults match those used elsewhere: synchronize on, autoupload off. The run
			// stops only when both are off.
			if (!preferences.getBoolean("synchronize", true) && !preferences.getBoolean("autoupload", false))
			{
		        Bravazo.log("SyncWorker doWork, exiting because synchronize and autoupload are false");
		        return Result.success();
			}
        
	        // The tag set in scheduleSync or scheduleInstant tells which job this run belongs to.
	        boolean instant = this.getTags().contains("instant");
	        if (!instant)
	        {
		        // if foreground service exists, we don't want to do anything but exit
		        if (ForegroundService.sInstance != null)
		        {
		        	Bravazo.log("SyncWorker doWork, exiting because ForegroundService exists");
		
		        	return Result.success();
		        }
	
		        // if device is not charging, don't do anything
		        Intent batteryStatus = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		        if (batteryStatus != null)
		        {
		            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		            if (plugged <= 0)
		            {
			        	Bravazo.log("SyncWorker doWork, exiting because device is not charging");
		            	return Result.success();
		            }
		        }
		        
		        // if we are supposed to download on wifi, check for it
		        boolean wifi = preferences.getBoolean("wifi", true);
		        if (wifi)
		        {
		    		if (!SDKHelper.isWIFI(getApplicationContext()))
		    		{
			        	Bravazo.log("SyncWorker doWork, exiting because device is not on wifi");
		    			return Result.success();
		    		}
		        }
	        }
	        else
	        {
		        // for Instant uploads, only upload if we have a wifi connecttion
	        	boolean wifi = preferences.getBoolean("instantuploadWIFI", true);
				if (wifi)
				{
		    		if (!SDKHelper.isWIFI(getApplicationContext()))
		    		{
			        	Bravazo.log("SyncWorker doWork for instant upload, exiting because device is not on wifi");
		    			// Unlike the other exits, retry has WorkManager run this work again later
		    			// under its backoff policy.
		    			return Result.retry();
		    		}
				}
	        }

	        List<String> toUpload = new ArrayList<String>();
	        if (preferences.getBoolean("autoupload", false))
			{
				long autoUploadTime = preferences.getLong("autouploadtime", 0);
				boolean uploadVideos = preferences.getBoolean("autouploadvideos", false);
				// Defaults to the DCIM folder on external storage; scanFiles fills toUpload with
				// paths found there.
				File dir = new File(preferences.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
				SyncService.scanFiles(getApplicationContext(), dir, toUpload, uploadVideos, autoUploadTime);		
			}

        	Intent intent = new Intent();
        	intent.setClass(getApplicationContext(), SyncService.class);

        	if (instant)
	        {
	        	Bravazo.log("SyncWorker doWork instant running because paths: " + toUpload.size());
	        	intent.putExtra("instantupload", true);
	        }
	        else
	        {
		        // if we weren't started less than FREQUENCY from the last run, exit
				String user = preferences.getString("currentUser", null);
				if (user == null)
					user = "";
		
				long now = (new Date()).getTime();
				long date = preferences.getLong("SyncDate" + user, 0);
				int frequencyIndex = preferences.getInt("downloadFrequency", 0);
				long timeSinceSync = now - date;
				// Frequency indexes 4 and above fold back by 4, so index 5 uses the same frequency
				// as index 1. After a reset SyncDate of 0, timeSinceSync equals the current epoch
				// time, which exceeds the frequency.
				long frequency = Constants.getFrequency(frequencyIndex >= 4 ? frequencyIndex - 4 : frequencyIndex);
				// Too soon for a download: the run goes ahead only if automatic upload is on and
				// the scan found at least one file.
				if (timeSinceSync < frequency)
				{
					if (!preferences.getBoolean("autoupload", false) || toUpload.size() == 0)
					{
						Bravazo.log("SyncWorker doWork exiting because not enough time since last sync");
						return Result.success();
					}
					Bravazo.log("SyncWorker doWork sync running because paths: " + toUpload.size());
				}
				else if (preferences.getBoolean("synchronize", true))
				{
					Bravazo.log("SyncWorker doWork sync running because download frequence");
				}
				else
				{
					if (!preferences.getBoolean("autoupload", false) || toUpload.size() == 0)
					{
						Bravazo.log("SyncWorker doWork exiting because download not enabled and nothing to upload");
						return Result.success();
					}
					Bravazo.log("SyncWorker doWork sync running because paths: " + toUpload.size());
				}
		        // Marks the intent as a scheduled run rather than an instant upload.
		        intent.putExtra("schedule", true);
	        }
	
	        SyncService.updateSyncNotification(getApplicationContext(), "Synchronizing with website. This can take a very long time.");

	        // doWork runs on a WorkManager background thread, so these pauses around startService
	        // hold only this worker.
	        Thread.sleep(500);

	        getApplicationContext().startService(intent);

	        Thread.sleep(2000);
        }
        catch (Throwable t)
        {
        	// Any unexpected failure is logged and the foreground service is stopped; the worker
        	// still reports success.
        	Bravazo.log("", t);
        	ForegroundService.stopService();
        }
        
        return Result.success();
    }
}
