/*
 * Shows the slideshow text appearance settings: font, text size and related entries loaded from an
 * XML preference resource. onCreate removes the font entry below API 23, or else shows the saved
 * font as its summary. It then fills the size summary and listens for size changes. A font tap
 * opens a dialog listing fonts from FontListAdapter; picking one saves its name under
 * slideshowFont and refreshes the summary. Padding, lock timing and the test slideshow action work
 * as on the other slideshow settings screens.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.gfolio.adapters.FontListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;

public class SettingsSlideshowTextActivity extends AppCompatPreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		setTitle(R.string.text_appearance);

		View v = findViewById(R.id.mainLayout);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int cal = sharedPref.getInt("calibrate", 0);
		v.setPadding(cal, cal, cal, cal);

		Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		enableBackButton();
		addPreferencesFromResource(R.layout.settings_slideshow_text);
		// Below API 23 the font entry is removed from its category, so the font branch in
		// onPreferenceTreeClick can only be reached on API 23 and up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Preference category = findPreference("slideshowCategory");
			Preference res = findPreference("font");
			((PreferenceCategory)category).removePreference(res);
		}
		else {
			// When no font has been saved, the summary reads "Default".
			String fontName = sharedPref.getString("slideshowFont", "Default");
			Preference res = findPreference("font");
			res.setSummary(fontName);
		}
		// Fills the size summary once at start. The listener below keeps it current afterwards.
		assignSize();
		findPreference("slideshowTextSize").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				// The new value is written and committed before assignSize runs, because
				// assignSize reads the size back from SharedPreferences. Without this write it
				// could still see the previous value. Returning true also lets the preference
				// store the same value itself.
				edit.putString("slideshowTextSize", newValue.toString());
				edit.commit();
				assignSize();
				return true;
			}
		});
	}

	/**
	 * Maps the stored text size string to a summary label. A value outside the five known sizes
	 * leaves the summary as it was.
	 */
	private void assignSize() {
		String size = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowTextSize", "48");
		Preference pref = findPreference("slideshowTextSize");
		// If no size is stored, the value reads as "48". For example, "48" shows medium, "36"
		// small, "24" tiny, "60" large and "72" extra large.
		if (size.equals("48")) {
			pref.setSummary(R.string.medium);
		}
		else if (size.equals("36")) {
			pref.setSummary(R.string.small);
		}
		else if (size.equals("24")) {
			pref.setSummary(R.string.tiny);
		}
		else if (size.equals("60")) {
			pref.setSummary(R.string.large);
		}
		else if (size.equals("72")) {
			pref.setSummary(R.string.extralarge);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("font".equals(preference.getKey()))
		{
			// The dialog is built around a custom listview layout, so its list is found through
			// the dialog rather than the activity.
			final MaterialDialog dialog = new MaterialDialog.Builder(SettingsSlideshowTextActivity.this)
					.title(R.string.text_font)
					.customView(R.layout.listview, false)
					.build();

			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			ListView listView = (ListView)dialog.findViewById(R.id.listview);
			listView.setSelector(R.drawable.focused);
			FontListAdapter listAdapter = new FontListAdapter(this);
			((ListView)dialog.findViewById(R.id.listview)).setAdapter(listAdapter);

			((ListView)dialog.findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					String font = FontListAdapter.getFontName(position);
					edit.putString("slideshowFont", font);
					edit.commit();
					Preference res = findPreference("font");
					res.setSummary(font);
					dialog.dismiss();
				}
			});
			dialog.show();
			return true;
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// Starts a test slideshow in GalleryActivity with an album whose id is "slideshow",
			// the current account, selection 0 and the four slideshow flags set to true.
			case R.id.slideshow:
				SnapAlbum album = new SnapAlbum();
				album.put("id", "slideshow");
				Intent intent = new Intent();
				intent.setClass(SettingsSlideshowTextActivity.this, GalleryActivity.class);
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
		// A space is put before the item's title, and the item is shown in the action bar with its
		// text.
		item.setTitle(" "+item.getTitle());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean lock = sharedPref.getBoolean("lock", false);
		// Only when the lock preference is on, and both the LockManager and its app lock exist, is
		// the last-active time updated.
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
			// With p 8 and calibrate 5, the padding is left 13, top 5, right 13 and bottom 13.
			v.setPadding(p + o, o, p + o, p + o);
		}
		super.onResume();
	}

}
