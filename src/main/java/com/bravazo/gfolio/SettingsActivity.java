/*
 * The top settings screen: a toolbar layout with preferences from R.layout.settings. The
 * "display", "downloads" and "slideshow" entries open their own activities, and "logout" runs the
 * logout task behind a progress dialog that stopProgress dismisses. Other clicks go to the
 * framework. The layout's padding comes from the "calibrate" preference, and pausing records
 * activity for the app lock.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.LogoutFacebookAsyncTask;

public class SettingsActivity extends AppCompatPreferenceActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.menu_settings);

		View mainLayout = findViewById(R.id.mainLayout);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int calibrate = prefs.getInt("calibrate", 0);
		// Calibrate pads all four sides equally here; onResume overwrites this with wider left,
		// right and bottom padding.
		mainLayout.setPadding(calibrate, calibrate, calibrate, calibrate);

		Toolbar toolbar = findViewById(R.id.actionbar);
		// Set before enableBackButton so the up arrow goes on this toolbar.
		setSupportActionBar(toolbar);
		enableBackButton();

		addPreferencesFromResource(R.layout.settings);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("display".equals(preference.getKey()))
		{
			startActivity(new Intent(this, SettingsDisplayActivity.class));
			return true;
		}
		else if ("downloads".equals(preference.getKey()))
		{
			startActivity(new Intent(this, SettingsDownloadActivity.class));
			return true;
		}
		else if ("slideshow".equals(preference.getKey()))
		{
			startActivity(new Intent(this, SettingsSlideshowActivity.class));
			return true;
		}
		else if ("logout".equals(preference.getKey()))
		{
			setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
			new LogoutFacebookAsyncTask(this).execute();
			return true;
		}
		// Returning true marks a click as handled; other keys keep the framework's behaviour, such
		// as opening nested screens.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow shown by enableBackButton closes this screen.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	protected void onPause()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// With the lock on, leaving this screen counts as activity, so the lock's timeout is
		// measured from this moment.
		if (prefs.getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null)
		{
			int scale = SDKHelper.scaleToDPI(this, 4);
			int calibrate = prefs.getInt("calibrate", 0);
			scale += calibrate;
			// The top gets only calibrate, while the other sides add a 4 dp margin. With calibrate
			// 10 and 4 dp scaling to 8 px, the padding is 18, 10, 18, 18.
			mainLayout.setPadding(scale, calibrate, scale, scale);
		}
		super.onResume();
	}
}
