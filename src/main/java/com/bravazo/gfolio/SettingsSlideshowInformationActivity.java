/*
 * Shows the slideshow information settings from an XML preference resource, with the same toolbar,
 * padding, lock and test slideshow handling as the other slideshow settings screens. When
 * Constants.fotoFolio is false, the captions entry is relabelled as a show-file-name option.
 * onResume reapplies padding from the calibrate offset after onCreate's first pass, and onPause
 * updates the app lock's last-active time when the lock preference is set.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;

public class SettingsSlideshowInformationActivity extends AppCompatPreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		setTitle(R.string.information);

		View v = findViewById(R.id.mainLayout);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int cal = sharedPref.getInt("calibrate", 0);
		// This padding is provisional: onResume overwrites it with the DPI-scaled margin plus this
		// offset.
		v.setPadding(cal, cal, cal, cal);

		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		enableBackButton();

		addPreferencesFromResource(R.layout.settings_slideshow_information);
		// Only the title changes here. The captions preference keeps its key and its stored value
		// in both cases.
		if (!Constants.fotoFolio)
		{
			Preference pref = this.findPreference("slideshowCaptions");
			pref.setTitle(R.string.settings_showfilename);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("slideshowDisplay".equals(preference.getKey()))
		{
			Intent intent = new Intent();
			intent.setClass(SettingsSlideshowInformationActivity.this, SettingsSlideshowInformationActivity.class);
			startActivity(intent);

			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The test slideshow request is built the same way as on the other slideshow settings
			// screens: an album with id "slideshow", the current account, selection 0 and the four
			// boolean flags.
			case R.id.slideshow:
				SnapAlbum album = new SnapAlbum();
				album.put("id", "slideshow");
				Intent intent = new Intent();
				intent.setClass(SettingsSlideshowInformationActivity.this, GalleryActivity.class);
				intent.putExtra("account", Bravazo.INSTANCE.getAccount());
				intent.putExtra("album", album);
				intent.putExtra("selection", 0);
				intent.putExtra("multiSlideshow", true);
				intent.putExtra("multiSlideshowDelayed", true);
				intent.putExtra("testSlideshow", true);
				intent.putExtra("finish", true);
				startActivity(intent);
				return true;
			case android.R.id.home:
  			finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate( R.menu.slideshowmenu, menu);

		MenuItem item = menu.findItem(R.id.slideshow);
		// A space goes before the title, and the item always shows in the action bar together with
		// its text.
		item.setTitle(" "+item.getTitle());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean lock = sharedPref.getBoolean("lock", false);
		// Does nothing unless the lock preference is true. A null LockManager or app lock is
		// skipped rather than dereferenced.
		if (lock) {
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null) {
				lockManager.getAppLock().setLastActiveMillis();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View v = findViewById(R.id.mainLayout);
		if (v != null) {
			int p = SDKHelper.scaleToDPI(this, 4);
			int o = sharedPref.getInt("calibrate", 0);
			// The top padding is only the calibrate offset, while the other sides also add the
			// scaled 4-unit margin p.
			v.setPadding(p + o, o, p + o, p + o);
		}
		super.onResume();
	}

}
