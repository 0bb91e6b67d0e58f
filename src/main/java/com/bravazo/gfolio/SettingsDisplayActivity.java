/*
 * Shows the display settings screen. It prunes entries from the settings_display resource that do
 * not apply to the device type, platform level or build flag, and handles the entries that need
 * custom actions. onCreate removes items from the displayCategory group, binds the theme listener
 * and mirrors the lock flag into the pin switch. onPreferenceTreeClick launches calibration, lock
 * setup, the overlay chooser or the starting-folder picker. The lock flag in default shared
 * preferences is shared by the pin switch, onActivityResult and onPause, and onResume applies the
 * stored calibration offset as padding.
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
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class SettingsDisplayActivity extends AppCompatPreferenceActivity 
{
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_display);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		Toolbar actionBar = findViewById(R.id.actionbar);
		setSupportActionBar(actionBar);
		enableBackButton();

		// Preferences must be inflated before any lookup below. Each removal casts displayCategory
		// to PreferenceCategory, so these keys are expected to live in that group.
		addPreferencesFromResource(R.layout.settings_display);
		// On TV, autoRotate, maxBrightness, overlay and swipeToRefresh are dropped. Elsewhere only
		// the calibration entry is removed, so calibration appears only on TV.
		if (SDKHelper.isTV(this))
		{
			Preference displayCategory = findPreference("displayCategory");
			Preference autotate = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("autoRotate");
			((PreferenceCategory)displayCategory).removePreference(autotate);
			autotate = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("maxBrightness");
			((PreferenceCategory)displayCategory).removePreference(autotate);
			autotate = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("overlay");
			((PreferenceCategory)displayCategory).removePreference(autotate);			
			autotate = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("swipeToRefresh");
			((PreferenceCategory)displayCategory).removePreference(autotate);			
		}
		else
		{
			Preference displayCategory = findPreference("displayCategory");
			Preference calibrate = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("calibration");
			((PreferenceCategory)displayCategory).removePreference(calibrate);			
		}
		
		// The level 11 and level 21 checks each remove one more entry on older platform levels.
		if (Build.VERSION.SDK_INT < 11)
		{
			Preference displayCategory = findPreference("displayCategory");
			Preference swipeAnimation = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("swipeAnimation");
			((PreferenceCategory)displayCategory).removePreference(swipeAnimation);
		}

		if (Build.VERSION.SDK_INT < 21)
		{
			Preference displayCategory = findPreference("displayCategory");
			Preference slideBackground = (Preference)findPreference("slideBackground");
			((PreferenceCategory)displayCategory).removePreference(slideBackground);
		}

		// Below level 29 both theme lists are removed. From level 29 on, the theme list gets a
		// listener instead.
		if (Build.VERSION.SDK_INT < 29)
		{
			Preference displayCategory = findPreference("displayCategory");
			Preference theme = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("theme");
			((PreferenceCategory)displayCategory).removePreference(theme);
			theme = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("theme_photos");
			((PreferenceCategory)displayCategory).removePreference(theme);
		}
		else
		{
			Preference displayCategory = findPreference("displayCategory");
			android.preference.ListPreference theme = (android.preference.ListPreference)getPreferenceScreen().getPreferenceManager().findPreference("theme");
			theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The value is written here before assignTheme runs, because the framework
					// persists it only after this listener returns true.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("theme", newValue.toString());
					editor.apply();
					SelectAlbumActivity.assignTheme(SettingsDisplayActivity.this);
					return true;
				}
			});
		}
				
		Preference displayCategory = findPreference("displayCategory");
		
		SwitchPreference pin = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("pin");
		// The switch state comes from the lock key rather than its own pin key, so it shows
		// whether the lock is currently enabled.
		pin.setChecked(prefs.getBoolean("lock", false));
		
		Preference pauseVideos = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("pauseVideos");
		// pauseVideos is removed on every device and platform level whenever it is present.
		if (pauseVideos != null) 
			((PreferenceCategory)displayCategory).removePreference(pauseVideos);
		
		
		// When Constants.fotoFolio is set, five more entries are dropped. Each is null-checked, so
		// a resource lacking one of them is tolerated.
		if (Constants.fotoFolio) {
			Preference alwaysList = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("alwaysList");
			if (alwaysList != null) 
				((PreferenceCategory)displayCategory).removePreference(alwaysList);

			Preference startingFolder = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("startingFolder");
			if (startingFolder != null) 
				((PreferenceCategory)displayCategory).removePreference(startingFolder);

			Preference readonly = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("readonly");
			if (readonly != null) 
				((PreferenceCategory)displayCategory).removePreference(readonly);

			Preference videoRotation = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("videoRotation");
			if (videoRotation != null) 
				((PreferenceCategory)displayCategory).removePreference(videoRotation);

			Preference usevlc = (Preference)getPreferenceScreen().getPreferenceManager().findPreference("usevlc");
			if (usevlc != null) 
				((PreferenceCategory)displayCategory).removePreference(usevlc);
		}
	}			
		
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
	{
		// Calibration and starting folder return true to consume the click. Pin and overlay do
		// their own work and then fall through to the default handling.
		if (preference.getKey().equals("calibration"))
		{
			CalibrateActivity.startActivity(this);
			return true;
		}
		else if (preference.getKey().equals("pin"))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean enabled = prefs.getBoolean("lock", false);
			// Turning the lock on opens the lock screen with type 0 and request code 1; the flag
			// is set only when that result arrives in onActivityResult. Turning it off clears the
			// flag and the lock configuration at once.
			if (!enabled)
			{
				Intent i = new Intent(SettingsDisplayActivity.this, SnapAppLockActivity.class);
				i.putExtra("type", 0);
				startActivityForResult(i, 1);
			}
			else
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("lock", false);
				editor.commit();
				LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();	    		
			}
		}
		else if (preference.getKey().equals("overlay"))
		{
			CharSequence[] cs = { getResources().getString(R.string.autohide), getResources().getString(R.string.taptotoggle), getResources().getString(R.string.Off) };
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        // The stored index 0, 1 or 2 maps to autohide, tap to toggle and off, in the order of
	        // cs.
	        int idx = prefs.getInt("overlay", 0);
			MaterialDialog ss = new MaterialDialog.Builder(this)
					.title(R.string.overlay)
					.items(cs)
					.itemsCallbackSingleChoice(idx, new MaterialDialog.ListCallbackSingleChoice() {
												@Override
												public boolean onSelection(MaterialDialog arg0, View arg1, int arg2, CharSequence arg3) 
												{
													SharedPreferences.Editor editor = prefs.edit();
													editor.putInt("overlay", arg2);
													SDKHelper.commit(editor);
													return true;
												}
	
				})
				.build();
			// The rounded background is set on the built dialog's window before show is called.
			ss.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			ss.show();
		}
		else if (preference.getKey().equals("startingFolder"))
		{
			Intent i = new Intent();
			i.setClass(this, StartingLocationActivity.class);
			i.putExtra("skipPath", true);
			startActivity(i);
			return true;
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
                finish();
                return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			case 1:
				// Request code 1 comes only from the pin branch. The lock is enabled and the flag
				// saved without checking resultCode.
				Application.enableLock(getBaseContext());
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putBoolean("lock", true);
	    		editor.commit();
				break;
		}
	}
	
	@Override
	protected void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean enabled = prefs.getBoolean("lock", false);
		// While the lock is on, the last-active time is stamped on every pause. Both the manager
		// and its app lock are null-checked first.
		if (enabled)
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
		View v = findViewById(R.id.mainLayout);
		if (v != null) {
			// Padding is 4 dp scaled to pixels plus the stored calibration offset on the left,
			// right and bottom, with the offset alone on top. For example, if 4 dp scales to 8 px
			// and calibrate is 10, the padding is 18, 10, 18, 18.
			int defaultPadding = SDKHelper.scaleToDPI(this, 4);
			int calibrate = prefs.getInt("calibrate", 0);
			v.setPadding(defaultPadding+calibrate, calibrate, defaultPadding+calibrate, defaultPadding+calibrate);
		}

	    super.onResume();
	}
}
