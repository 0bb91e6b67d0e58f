/*
 * At process start this applies the language preference and, if the "lock" preference is set,
 * turns on the PIN lock. refreshLocale can run again after the preference changes, and savedLocale
 * rebuilds a locale from its string form.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

import java.util.Locale;

public class Application extends android.app.Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		refreshLocale();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("lock", false))
			enableLock(this);
	}

	/**
	 * Turns on the PIN lock: every lock activity asks for the PIN through SnapAppLockActivity.
	 */
	@SuppressWarnings("unchecked")
	public static void enableLock(Context context)
	{
		LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(context, SnapAppLockActivity.class);
	}

	/**
	 * Applies the "english" preference: English, or back to the system language.
	 */
	public void refreshLocale()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Locale locale = null;
		if (prefs.getBoolean("english", false))
		{
			// The system locale is saved only on the first switch to English, in a process-wide
			// system property, so repeated calls keep the real original.
			if (System.getProperty("oldSysLocale") == null)
				System.setProperty("oldSysLocale", Locale.getDefault().toString());
			locale = new Locale("en");
		}
		else if (System.getProperty("oldSysLocale") != null)
		{
			// Turning English off restores the saved locale once and forgets it. With nothing
			// saved, no locale is changed.
			locale = savedLocale(System.getProperty("oldSysLocale"));
			System.getProperties().remove("oldSysLocale");
		}
		if (locale != null)
		{
			Locale.setDefault(locale);
			Configuration config = new Configuration(getResources().getConfiguration());
			config.locale = locale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	/**
	 * The locale saved as Locale.toString(): language[_country[_variant]]
	 */
	public static Locale savedLocale(String saved)
	{
		// A limit of 3 keeps any further underscores inside the variant. "en_US" gives language en
		// and country US; "de" gives only the language de.
		String[] parts = saved.split("_", 3);
		return parts.length > 2 ? new Locale(parts[0], parts[1], parts[2])
				: parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
