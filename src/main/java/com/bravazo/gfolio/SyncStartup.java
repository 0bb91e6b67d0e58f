/*
 * Broadcast receiver that re-arms background sync and can open the app. Below Android 7.0 (API 24)
 * it starts SyncService directly and schedules it only when "downloadFrequency", default 2, is 4
 * or more; from 7.0 on it schedules SyncWorker in every case.
 */
package com.bravazo.gfolio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.operations.Bravazo;

public class SyncStartup extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			context.startService(new Intent(context, SyncService.class));
			if (prefs.getInt("downloadFrequency", 2) >= 4)
				SyncService.schedule(context);
		}
		else
			SyncWorker.schedule(context);
		
		// With "startOnBoot" on, SelectAlbumActivity is launched as a launcher MAIN intent;
		// FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity, and
		// any failure to start is logged so the receiver still returns normally.
		if (prefs.getBoolean("startOnBoot", false))
		{
			{
				Intent startIntent = new Intent();  
				startIntent.setAction("android.intent.action.MAIN");
				startIntent.addCategory("android.intent.category.LAUNCHER");
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startIntent.setComponent(new ComponentName(context, SelectAlbumActivity.class));
				try
				{
					context.startActivity(startIntent);
				}
				catch (Throwable t)
				{
					Bravazo.log("", t);
				}
			}
		}
	}

}
