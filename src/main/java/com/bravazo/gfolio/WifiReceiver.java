/*
 * Reacts to connectivity broadcasts by starting SyncService with an extra that describes the new
 * state. When no network or a non-Wi-Fi network is active and the "wifi" preference (default true)
 * is set, it sends "wifioff". When Wi-Fi is active and "autouploadInstantly" (default false) is
 * set, it sends "instantupload". The two conditions exclude each other, so one broadcast starts
 * the service at most once.
 */
package com.bravazo.gfolio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class WifiReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
	    // A null active network counts the same as a non-Wi-Fi one.
	    if (activeNetInfo == null || activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI)
	    {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        boolean wifiinium = prefs.getBoolean("wifi",  true);
	        if (wifiinium)
	        {
		        Intent sintent = new Intent(context, SyncService.class); //calling the service
		        sintent.putExtra("wifioff",true); //Extra to check the service call
		        try {
						// An IllegalStateException from startService, which the platform throws
						// when a service cannot be started from the background, is swallowed so
						// the receiver still returns normally.
						context.startService(sintent);
		        } 
		        catch (IllegalStateException ise)
		        {}
	        }
	    }

	    if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
	    {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean upload = prefs.getBoolean("autouploadInstantly", false);
            // The network check repeats the enclosing condition, so only the preference decides
            // here.
            if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && upload)
            {
                Intent sintent = new Intent();
                sintent.setClass(context, SyncService.class); //calling the service
                sintent.putExtra("instantupload", true);
		        try {
						context.startService(sintent);
		        } 
		        catch (IllegalStateException ise)
		        {}
            }
	    }
	}
}
