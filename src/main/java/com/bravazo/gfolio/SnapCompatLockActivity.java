/*
 * Base activity for PIN-guarded screens. On Android 10 (API 29) and later it picks a theme and
 * navigation bar colour, then applies SDKHelper's private-window setting before the parent's
 * onCreate runs. Each start-activity overload passes the intent through noAnimation, an empty
 * hook, and the overloads that take a Bundle pass null to the parent instead of the caller's
 * options. When paused with the "lock" preference on, it stamps the lock manager's last active
 * time.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public abstract class SnapCompatLockActivity extends PinCompatActivity
{
	public void startActivityForResult(Intent intent, int requestCode)
	{
		noAnimation(intent);
		super.startActivityForResult(intent, requestCode);
	}
	public void startActivityForResult(Intent intent, int requestCode, Bundle options)
	{
		noAnimation(intent);
		super.startActivityForResult(intent, requestCode, null);
	}
	public void startActivity(Intent intent)
	{
		noAnimation(intent);
		super.startActivity(intent);
	}
	public void startActivity(Intent intent, Bundle options)
	{
		noAnimation(intent);
		super.startActivity(intent, null);
	}
	public void startActivityFromChild(Activity child, Intent intent, int requestCode)
	{
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode);
	}
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options)
	{
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode, null);
	}
	
	/**
	 * Empty hook called with each intent before it is started; a subclass can override it to
	 * change the intent first.
	 */
	public void noAnimation(Intent intent)
	{
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		boolean themed = false;
		// Gallery, video, comments and info screens take their theme from GalleryActivity and
		// colour the bar by the flag it returns; every other screen uses SelectAlbumActivity's
		// theme and SDKHelper.isLightTheme for the bar colour.
		if (this instanceof GalleryActivity ||
			this instanceof VideoActivity ||
			this instanceof CommentsActivity ||
			this instanceof InfoActivity)
			themed = true;
		if (android.os.Build.VERSION.SDK_INT >= 29) 
		{
			boolean lightTheme = true;
			if (themed)
			{
				lightTheme = GalleryActivity.assignTheme(this);
			}
			else
				SelectAlbumActivity.assignTheme(this);
				
			if (themed) 
			{
				if (lightTheme)
					this.getWindow().setNavigationBarColor(getResources().getColor(R.color.ef_white));
				else
					this.getWindow().setNavigationBarColor(getResources().getColor(R.color.primary_dark));
			}
			else
			{
				if (SDKHelper.isLightTheme(this)) 
					this.getWindow().setNavigationBarColor(getResources().getColor(R.color.ef_white));
				else
					this.getWindow().setNavigationBarColor(getResources().getColor(R.color.primary_dark));
			}
		}
		
		// The theme and window setting are applied before super.onCreate, so they are already in
		// place when the parent sets up the window.
		SDKHelper.setPrivateWindow(this);
		super.onCreate(savedInstanceState);
	}

	@Override
    protected void onPause()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      
		// Only with the "lock" preference on is the last active time recorded, and only when a
		// lock manager with an app lock exists.
		if (prefs.getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
			{
				lockManager.getAppLock().setLastActiveMillis();
			}	
		}
	
        super.onPause();	
    }
	
	@Override
	public void setSupportActionBar(Toolbar tb) 
	{
		super.setSupportActionBar(tb);
		// On TV with Android 9 (API 28) or later, the toolbar is told not to block focus in touch
		// mode so D-pad focus can reach its items.
		if (SDKHelper.isTV(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
		{
			tb.setTouchscreenBlocksFocus(false);
		}

	}

}
