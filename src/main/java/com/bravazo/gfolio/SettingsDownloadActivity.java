/*
 * Builds the download and upload settings screen from R.layout.settings_download. Each entry is
 * then enabled, disabled or removed according to the stored "synchronize", "autoupload",
 * "currentUser" and "resizeUpload" values, the API level and the Constants flags. Clicks arrive in
 * onPreferenceTreeClick, which keeps dependent entries in step with the toggled switch, opens
 * related activities or dialogs, and starts SyncService. Turning auto upload on runs through a
 * choice dialog and then onAutoUpload, which asks for storage read permission on API 23 and later
 * before onAutoUploadPermission enables the upload entries; onDownloadLocation follows the same
 * pattern with write permission, and both answers return through onRequestPermissionsResult under
 * request codes 2 and 3. The default SharedPreferences are the state read and written throughout.
 */
package com.bravazo.gfolio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

public class SettingsDownloadActivity extends AppCompatPreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Account restored in onCreate and handed as the "account" extra to UploadLocationActivity and
	 * DownloadLocationActivity.
	 */
	private Account m_account = null;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		setTitle(R.string.settings_downloads);
		
		View mainLayout = findViewById(R.id.mainLayout);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// "calibrate" is a pixel padding that defaults to 0 and is applied to all four sides here;
		// onResume later replaces this padding with its own values.
		int calibrate = prefs.getInt("calibrate", 0);
		mainLayout.setPadding(calibrate, calibrate, calibrate, calibrate);

		Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);

		this.enableBackButton();


		Intent i = this.getIntent();
		// Restored before any preference click can run, since the click handlers pass m_account on
		// in intents.
		m_account = Account.restore(this);
		addPreferencesFromResource(R.layout.settings_download);
    	// The sync-dependent entries start enabled only while "synchronize" is on, read with the
    	// same default of true that the click handler uses, so both agree on a fresh install.
    	getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency").setEnabled(prefs.getBoolean("synchronize", true));
    	getPreferenceScreen().getPreferenceManager().findPreference("synchronizeVideos").setEnabled(prefs.getBoolean("synchronize", true));
    	getPreferenceScreen().getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(prefs.getBoolean("synchronize", true));
    	// When Constants.AMAZON is true, the upload entries keep whatever enabled state the layout
    	// gives them.
    	if (!Constants.AMAZON) {
	    	getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(prefs.getBoolean("autoupload", false));
	    	getPreferenceScreen().getPreferenceManager().findPreference("autouploadvideos").setEnabled(prefs.getBoolean("autoupload", false));
	    	getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(prefs.getBoolean("autoupload", false));
	    	Preference instantWIFI = (Preference)findPreference("instantuploadWIFI");
	    	// The WiFi-only option needs both auto upload and instant upload; for example,
	    	// autoupload true with autouploadInstantly false leaves it disabled.
	    	if (prefs.getBoolean("autoupload", false) == false) {
	    		instantWIFI.setEnabled(false);
	    	} else {
	    		instantWIFI.setEnabled(prefs.getBoolean("autouploadInstantly", false));
	    	}
    	}
    	// With no stored "currentUser", the "fakeAutoUpload" entry is removed and the real upload
    	// entries stay; with a user, the five real upload entries are removed instead and
    	// "fakeAutoUpload" stays.
    	if (prefs.getString("currentUser",  null) == null) {
			Preference downloadCategory = (Preference)findPreference("downloadCategory");
			Preference fakeAutoUpload = (Preference)findPreference("fakeAutoUpload");
			((PreferenceCategory)downloadCategory).removePreference(fakeAutoUpload);
    	} else {
			Preference downloadCategory = (Preference)findPreference("downloadCategory");
			Preference autoUpload = (Preference)findPreference("autoupload");
			((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			autoUpload = (Preference)findPreference("uploadLocation");
			((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			autoUpload = (Preference)findPreference("autouploadInstantly");
			((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			autoUpload = (Preference)findPreference("autouploadvideos");
			((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			autoUpload = (Preference)findPreference("instantuploadWIFI");
			((PreferenceCategory)downloadCategory).removePreference(autoUpload);
    	}
    	// "resizeUpload" is stored as a string and parsed as an integer, so a non-numeric value
    	// throws NumberFormatException here; the value 0, which is also the default, hides the
    	// entry.
    	int resize = Integer.valueOf(prefs.getString("resizeUpload", "0")).intValue();
    	if (resize == 0) {
			Preference downloadCategory = (Preference)findPreference("downloadCategory");
			Preference resizeUpload = (Preference)findPreference("resizeUpload");
			((PreferenceCategory)downloadCategory).removePreference(resizeUpload);
    	}
    	// On API 24 and later the frequency chooser is removed; scheduling on those versions goes
    	// through SyncWorker in the click handler.
    	if (Build.VERSION.SDK_INT >= 24) {
			Preference downloadCategory = (Preference)findPreference("downloadCategory");
			Preference downloadFrequency = getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency");
			((PreferenceCategory)downloadCategory).removePreference(downloadFrequency);
    	}
		
		// The null checks matter here because the "currentUser" branch above may already have
		// removed these entries, and findPreference then returns null.
		if (Constants.ALLOW_UPLOADS == false) {
			Preference downloadCategory = (Preference)findPreference("downloadCategory");
			Preference autoUpload = (Preference)findPreference("autoupload");
			if (autoUpload != null) {
				((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			}
			autoUpload = (Preference)findPreference("uploadLocation");
			if (autoUpload != null) {
				((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			}
			autoUpload = (Preference)findPreference("autouploadInstantly");
			if (autoUpload != null) {
				((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			}
			autoUpload = (Preference)findPreference("autouploadvideos");
			if (autoUpload != null) {
				((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			}
			autoUpload = (Preference)findPreference("instantuploadWIFI");
			if (autoUpload != null) {
				((PreferenceCategory)downloadCategory).removePreference(autoUpload);
			}
			Preference resizeUpload = (Preference)findPreference("resizeUpload");
			if (resizeUpload != null) {
				((PreferenceCategory)downloadCategory).removePreference(resizeUpload);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        // In android.preference a switch persists its new value before this callback runs, so
        // reading prefs here yields the state the user just chose.
        if (preference.getKey().equals("synchronize")) {
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean on = prefs.getBoolean("synchronize", true);
                Preference frequency = preferenceScreen.getPreferenceManager().findPreference("downloadFrequency");
                // The frequency entry is absent on API 24 and later, so it is checked for null
                // while the other two entries are not.
                if (frequency != null) {
                    frequency.setEnabled(on);
                }
                preferenceScreen.getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(on);
                preferenceScreen.getPreferenceManager().findPreference("synchronizeVideos").setEnabled(on);
                // Turning sync off sends SyncService an intent carrying "forceoff" set to true.
                if (on == false) {
                    Intent intent = new Intent();
                    intent.setClass(this, SyncService.class);
                    intent.putExtra("forceoff", true);
                    startService(intent);
                }
            }
        } else if (preference.getKey().equals("syncStats")) {
			// Both "syncStats" and "forceSync" open SyncStatsActivity, and only "forceSync" adds
			// "startSync"; returning true marks the click handled and skips the SyncWorker
			// rescheduling at the end.
			Intent intent = new Intent();
			intent.setClass(this, SyncStatsActivity.class);
			startActivity(intent);
			return true;
        } else if (preference.getKey().equals("forceSync")) {
			Intent intent = new Intent();
			intent.setClass(this, SyncStatsActivity.class);
			intent.putExtra("startSync", true);
			startActivity(intent);
            return true;
        } else if (preference.getKey().equals("uploadLocation")) {
			Intent intent = new Intent();
			intent.setClass(this, UploadLocationActivity.class);
			intent.putExtra("account", m_account);
			startActivity(intent);
            return true;
        } else if (preference.getKey().equals("autouploadvideos")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Only switching video upload on shows the warning dialog; switching it off does
            // nothing extra.
            boolean on = prefs.getBoolean("autouploadvideos", false);
            if (on) {
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(R.string.setting_autouploadvideo)
                        .content(R.string.videowarning)
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            }
        } else if (preference.getKey().equals("autouploadInstantly")) {
            // SyncService is started after instant upload is toggled, and the WiFi-only entry
            // follows the new value.
            Intent intent = new Intent();
            intent.setClass(this, SyncService.class);
            startService(intent);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            preferenceScreen.getPreferenceManager().findPreference("instantuploadWIFI").setEnabled(prefs.getBoolean("autouploadInstantly", false));
        } else if (preference.getKey().equals("autoupload")) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            final boolean on = prefs.getBoolean("autoupload", false);
            // Turning auto upload on asks for the upload scope. The positive button stores the
            // current time as "autouploadtime" and the negative button stores 0, and both then
            // continue into onAutoUpload.
            if (on == true) {
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(R.string.areyousure)
                        .content(R.string.autouploadquestion)
                        .positiveText(R.string.onlynewphotos)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                Bravazo.log("Turned auto upload on, setting last upload time to: " + System.currentTimeMillis());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("autouploadtime", System.currentTimeMillis());
                                SDKHelper.commit(editor);
                                SettingsDownloadActivity.this.onAutoUpload();
                            }
                        }).negativeText(R.string.allphotos)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Bravazo.log("Turned auto upload on, setting last upload time to: 0");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("autouploadtime", 0);
                                SDKHelper.commit(editor);
                                SettingsDownloadActivity.this.onAutoUpload();
                            }
                        })
                        .build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            } else {
                // Here on is false, so the three direct dependents are disabled.
                preferenceScreen.getPreferenceManager().findPreference("uploadLocation").setEnabled(on);
                preferenceScreen.getPreferenceManager().findPreference("autouploadvideos").setEnabled(on);
                preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly").setEnabled(on);
            }
        } else if (preference.getKey().equals("downloadFrequency")) {
            displayDownloadFrequency();
            return true;
        } else if (preference.getKey().equals("syncLocation")) {
            onDownloadLocation();
            return true;
        }
        // Any click that was not returned early above, including each switch toggle, cancels and
        // reschedules SyncWorker on API 24 and later.
        if (Build.VERSION.SDK_INT >= 24) {
            SyncWorker.cancel(this);
            SyncWorker.schedule(this);
        }
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	public void displayDownloadFrequency() {
		// The list index 0 to 7 is what gets stored as "downloadFrequency": indices 0 to 3 are the
		// "Connect Power" options and 4 to 7 the "Always Powered" ones, in the order listed.
		CharSequence[] items = { "Connect Power (daily)", "Connect Power (every 2 days)", "Connect Power (every 3 days)", "Connect Power (every week)", "Always Powered (daily)", "Always Powered (every 2 days)", "Always Powered (every 3 days)", "Always Powered (every week)"};
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The saved index preselects the matching row, with 0 for a fresh install.
		int choice = prefs.getInt("downloadFrequency", 0);
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.whenstartautodownload)
				.items(items)
				.itemsCallbackSingleChoice(choice, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("downloadFrequency", which);
						SDKHelper.commit(editor);
						// Only the "Always Powered" choices call SyncService.schedule; for
						// example, "Always Powered (every 3 days)" stores 6 and schedules, while
						// "Connect Power (daily)" stores 0 and schedules nothing.
						if (which >= 4) {
							SyncService.schedule(SettingsDownloadActivity.this);
						}
						return true;
					}
				})
				.build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	public void onDownloadLocation() {
        // Runtime write permission is requested only on API 23 and later when it is not yet
        // granted; request code 3 routes the answer back through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    3);
        } else {
            onDownloadLocationPermission();
        }
    }

    public void onDownloadLocationPermission() {
        Intent intent = new Intent();
        intent.setClass(this, DownloadLocationActivity.class);
        intent.putExtra("account", m_account);
        // Started for a result under request code 87.
        startActivityForResult(intent, 87);
    }

    public void onAutoUpload() {
        // Reached from both buttons of the auto upload dialog after "autouploadtime" is stored;
        // request code 2 routes the permission answer back here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 
                    2);
        } else {
            onAutoUploadPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 2) {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onAutoUploadPermission();
            } else {
                // When read permission is refused, the auto upload switch is unchecked, so the
                // stored setting does not stay on without access to photos.
                SwitchPreference prefAutoupload = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("autoupload");
                prefAutoupload.setChecked(false);
            }
       } else if (requestCode == 3) {
            // A refused write permission needs no cleanup, because no setting was changed before
            // the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onDownloadLocationPermission();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void onAutoUploadPermission() {
        // Reached only once read permission is available. The upload entries are enabled, and the
        // WiFi-only entry follows "autouploadInstantly" as in onCreate.
        getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(true);
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadvideos").setEnabled(true);
        getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Preference instantWIFI = (Preference)findPreference("instantuploadWIFI");
        instantWIFI.setEnabled(prefs.getBoolean("autouploadInstantly", false));
        // The default upload location is computed before SyncService starts and before
        // UploadLocationActivity opens.
        UploadLocationActivity.calculateDefault(this);
		Intent intent = new Intent();
		intent.setClass(this, SyncService.class);
		startService(intent);
		Intent intent2 = new Intent();
		intent2.setClass(this, UploadLocationActivity.class);
		intent2.putExtra("account", m_account);
		startActivity(intent2);
        // Rescheduling is repeated here because this method also runs from a dialog button or a
        // permission answer, which happen after onPreferenceTreeClick has already returned.
        if (Build.VERSION.SDK_INT >= 24) {
            SyncWorker.cancel(this);
            SyncWorker.schedule(this);
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The toolbar home (up) button closes this screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// With the "lock" preference on, the Lollipin app lock records the last active time when
		// this screen pauses; both the manager and its lock are null-checked first.
		if (prefs.getBoolean("lock", false)) {
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null) {
				lockManager.getAppLock().setLastActiveMillis();
			}
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null) {
			// Left, right and bottom padding get the scaled 4 dp plus "calibrate", while the top
			// gets "calibrate" alone; for example, if scaleToDPI returns 8 and calibrate is 3, the
			// padding becomes left 11, top 3, right 11, bottom 11.
			int scale = SDKHelper.scaleToDPI(this, 4);
			int calibrate = prefs.getInt("calibrate", 0);
			scale += calibrate;
			mainLayout.setPadding(scale, calibrate, scale, scale);
		}
		super.onResume();
	}
}
