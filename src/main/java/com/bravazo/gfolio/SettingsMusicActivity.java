/*
 * Settings screen that turns slideshow music on and chooses where it comes from, with every value
 * kept in the default shared preferences. When Constants.fotoFolio is set, the source is a list of
 * audio files picked in FilePickerActivity. On Android M and later, the storage permission is
 * requested first. Each picked file is stored as a JSON string in the "musicUris" string set.
 * Otherwise AlbumSelector returns an id and title, stored as "musicId" and "musicTitle".
 * evaluateEnabled ties the "musicLocation" and "musicRandom" entries to the "slideshowMusic"
 * switch, and the result handlers turn that switch back off when nothing usable was chosen.
 */
package com.bravazo.gfolio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public class SettingsMusicActivity extends AppCompatPreferenceActivity
{
	@Override
	public void	onStart() {
		super.onStart();
	}
	@Override
	public void	onStop() {
		super.onStop();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_slideshowmusic);
		Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		enableBackButton();
		addPreferencesFromResource(R.layout.settings_music);

		// Must follow addPreferencesFromResource, because it looks up "musicLocation" and
		// "musicRandom" on the loaded screen.
		evaluateEnabled();
	}

	/**
	 * Reads the switch with a default of false. The location summary shows the stored title only
	 * when music is on and a title exists; in every other case it falls back to the description
	 * string.
	 */
	private void evaluateEnabled()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean enabled = preferences.getBoolean("slideshowMusic", false);
		Preference music = (Preference) getPreferenceScreen().getPreferenceManager().findPreference("musicLocation");
		music.setEnabled(enabled);

		if (enabled)
		{
			String title = preferences.getString("musicTitle", null);
			if (title != null)
				music.setSummary(title);
			else
				music.setSummary(R.string.settings_musicpathdesc);
		}
		else
			music.setSummary(R.string.settings_musicpathdesc);

		Preference random = (Preference) getPreferenceScreen().getPreferenceManager().findPreference("musicRandom");
		random.setEnabled(enabled);
	}
	/**
	 * For a switch, the new checked value has already been persisted when this runs, so the
	 * preference reads below see the state the user just chose.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (Constants.fotoFolio)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (preference.getKey().equals("slideshowMusic"))
			{
				evaluateEnabled();
				if (preferences.getBoolean("slideshowMusic", false))
				{
					// Switching music on with no stored "musicId" goes straight to choosing files.
					// If a choice is already saved, it is kept.
					if (preferences.getString("musicId", null) == null)
						onMusic();
				}
			}
			else if (preference.getKey().equals("musicLocation"))
				onMusic();
		}
		else
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (preference.getKey().equals("slideshowMusic"))
			{
				evaluateEnabled();
				if (preferences.getBoolean("slideshowMusic", false))
				{
					// Uses request code 206, which onActivityResult handles by storing the
					// returned album id and title.
					if (preferences.getString("musicId", null) == null)
					{
						Intent	intent = new Intent();
						intent.setClass(this, AlbumSelector.class);
						intent.putExtra("label", getResources().getString(R.string.settings_musicpathdesc));
						intent.putExtra("button", getResources().getString(R.string.select));
						startActivityForResult(intent, 206);
					}
				}
			}
			else if (preference.getKey().equals("musicLocation"))
			{
				Intent	intent = new Intent();
				intent.setClass(this, AlbumSelector.class);
				// The id is stored Uri-encoded (see the 206 result), so it is decoded before being
				// handed back as the current path.
				intent.putExtra("path", Uri.decode(preferences.getString("musicId", null)));
				intent.putExtra("label", getResources().getString(R.string.settings_musicpathdesc));
				intent.putExtra("button", getResources().getString(R.string.select));
				startActivityForResult(intent, 206);
			}
		}
		// Every click still reaches the base class, whose result is returned.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	/**
	 * Permission requests use code 3, which onRequestPermissionsResult matches; if permission is
	 * already granted, the picker opens at once.
	 */
	public void onMusic()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(SettingsMusicActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
			ActivityCompat.requestPermissions(SettingsMusicActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
		else
			selectMusicFiles();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		if (requestCode == 3) 
		{
			// An empty result array, as after a cancelled request, counts as denial. The switch is
			// turned off, and evaluateEnabled disables the dependent entries to match.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				selectMusicFiles();
			else
			{
				SwitchPreference slideshowMusic = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("slideshowMusic");
				slideshowMusic.setChecked(false);

				evaluateEnabled();
			}
		}
	}

	/**
	 * Null-tolerant helpers for the JSON round trip of a MediaFile's thumbnail and uri fields.
	 */
	public static Uri uri(String uri)
	{
		if (uri != null)
			return Uri.parse(uri);
		return null;
	}

	public static String uriString(Uri uri)
	{
		if (uri != null)
			return uri.toString();
		return null;
	}

	/**
	 * Rebuilds a MediaFile field by field. optLong and optInt give 0 for a missing numeric key.
	 * Any parse failure is logged and null is returned, which loadMusicFiles treats as "skip this
	 * entry".
	 */
	public static MediaFile fromJSON(String json)
	{
		try
		{
			JSONObject object = new JSONObject(json);
			MediaFile file = new MediaFile();
			file.setThumbnail(uri(object.optString("thumbnail")));
			file.setUri(uri(object.optString("uri")));
			file.setHeight(object.optLong("height"));
			file.setWidth(object.optLong("width"));
			file.setId(object.optLong("id"));
			file.setSize(object.optLong("size"));
			file.setDuration(object.optLong("duration"));
			file.setName(object.optString("name"));
			file.setDate(object.optLong("date"));
			file.setMimeType(object.optString("mimeType"));
			file.setBucketId(object.optString("bucketId"));
			file.setBucketName(object.optString("bucketName"));
			file.setMediaType(object.optInt("mediaType"));
			return file;
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
		return null;
	}

	/**
	 * Writes the same keys that fromJSON reads. Any exception, including one from a null file, is
	 * logged and gives null instead of a string.
	 */
	public static String toJSON(MediaFile file)
	{
		try
		{
			JSONObject object = new JSONObject();
			object.put("thumbnail", uriString(file.getThumbnail()));
			object.put("uri", uriString(file.getUri()));
			object.put("height", file.getHeight());
			object.put("width", file.getWidth());
			object.put("id", file.getId());
			object.put("size", file.getSize());
			object.put("duration", file.getDuration());
			object.put("name", file.getName());
			object.put("date", file.getDate());
			object.put("mimeType", file.getMimeType());
			object.put("bucketId", file.getBucketId());
			object.put("bucketName", file.getBucketName());
			object.put("mediaType", file.getMediaType());
			return object.toString();
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
		return null;
	}
	/**
	 * Replaces the whole stored set. Files that fail to serialise are dropped, identical JSON
	 * strings collapse into one entry, and an empty list stores an empty set.
	 */
	public static void writeMusicFiles(Context context, ArrayList<MediaFile> files)
	{
		ArraySet<String> uris = new ArraySet<String>();
		for (MediaFile file : files)
		{
			String json = toJSON(file);
			if (json != null)
				uris.add(json);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putStringSet("musicUris", uris);
		SDKHelper.commit(editor);
	}
	public static ArrayList<MediaFile> loadMusicFiles(Context context)
	{
		// A missing key yields an empty set, so the loop simply returns an empty list. Because the
		// store is a set, the original selection order is not kept.
		Set<String> uris = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("musicUris", new ArraySet<String>());
		ArrayList<MediaFile> files = new ArrayList<MediaFile>();

		for (String uri : uris)
		{
			MediaFile file = fromJSON(uri);
			if (file != null)
				files.add(file);
		}
		return files;
	}

	/**
	 * The stored files are passed as the current selection, so the picker opens with them already
	 * ticked. A max selection of -1 is passed for the limit, and only the listed audio suffixes
	 * are shown. The result returns under request code 1.
	 */
	public void selectMusicFiles()
	{
		ArrayList<MediaFile> files = loadMusicFiles(this);

		Intent intent = new Intent(this, FilePickerActivity.class);
		intent.putExtra("CONFIGS", new Configurations.Builder()
				.setCheckPermission(true)
				.setShowAudios(true)
				.setShowImages(false)
				.setShowVideos(false)
				.setShowFiles(true)
				.enableImageCapture(false)
				.setMaxSelection(-1)
				.setSkipZeroSizeFiles(true)
				.setIgnoreHiddenFile(true)
				.setSuffixes("mp3", "m4a", "aac", "wav")
				.setSelectedMediaFiles(files)
				.build());

		startActivityForResult(intent, 1);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) 
	{
		switch (requestCode)
		{
			case 206:
				{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					if (resultCode == RESULT_OK)
					{
						// If no id comes back, nothing is stored and the switch stays as it is.
						String id = data.getStringExtra("id");
						if (id != null)
						{
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("musicId", Uri.encode(id));
							editor.putString("musicTitle", data.getStringExtra("title"));
							SDKHelper.commit(editor);

							Preference musicLocation = (Preference) getPreferenceScreen().getPreferenceManager().findPreference("musicLocation");
							musicLocation.setSummary(data.getStringExtra("title"));
						}
					}
					else
					{
						// A cancelled album choice turns music off only when no earlier "musicId"
						// exists; otherwise the previous choice stays in effect.
						String path = preferences.getString("musicId", null);
						if (path == null)
						{
							SwitchPreference slideshowMusic = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("slideshowMusic");
							slideshowMusic.setChecked(false);

							evaluateEnabled();
						}
					}
				}
				break;
			case 1:
				{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					if (resultCode == RESULT_OK)
					{
						ArrayList<MediaFile> files = data.getParcelableArrayListExtra(
								"MEDIA_FILES");
						// An empty result is written as well, which clears the previously stored
						// list.
						writeMusicFiles(this, files);

						if (files.size() == 0)
						{
							// The set has just been rewritten from an empty result, so this reads
							// it back before turning the switch off and explaining how to add
							// music.
							Set<String> musicUris = (Set<String>) preferences.getStringSet("musicUris", (Set<String>) new ArraySet());
							if (musicUris.isEmpty())
							{
								SwitchPreference slideshowMusic = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("slideshowMusic");
								slideshowMusic.setChecked(false);

								evaluateEnabled();
							}
							showInstructions();
						}
					}
					else
					{
						// A cancelled picker keeps any earlier list. Only when nothing is stored
						// is music switched off and the help shown.
						Set<String> musicUris = (Set<String>) preferences.getStringSet("musicUris", (Set<String>) new ArraySet());
						if (musicUris.isEmpty())
						{
							SwitchPreference slideshowMusic = (SwitchPreference) getPreferenceScreen().getPreferenceManager().findPreference("slideshowMusic");
							slideshowMusic.setChecked(false);

							evaluateEnabled();
							showInstructions();
						}
					}
				}
				break;
		}
	}

	public void showInstructions()
	{
		// The dialog is built rather than shown directly, so its window background can be replaced
		// before show().
		MaterialDialog dialog = new MaterialDialog.Builder(SettingsMusicActivity.this)
				.title(R.string.settings_musicpath)
				.content(R.string.music_help)
				.positiveText(R.string.dialog_ok)
				.positiveFocus(true)
				.build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}
	@Override
	protected void onDestroy()
	{
		SelectAlbumActivity.checkLogging(this);
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	/**
	 * With the "lock" preference on, the app lock's last-active time is stamped on leaving this
	 * screen. Both the manager and its app lock are null-checked first.
	 */
	@Override
	protected void onPause()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean lock = preferences.getBoolean("lock", false);
		if (lock)
		{
			LockManager<CustomPinActivity> lockManager = LockManager.getInstance();
			if (lockManager != null)
           {
				if (lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
           }
		}
		super.onPause();
	}
	/**
	 * Side and bottom padding are a 4-unit value scaled by SDKHelper.scaleToDPI plus "calibrate",
	 * while the top gets calibrate alone. For example, if the helper returns 8 and calibrate is 2,
	 * the padding is 10 left, right and bottom, and 2 on top.
	 */
	@Override
	protected void onResume()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View content = this.findViewById(R.id.mainLayout);
		if (content != null)
		{
			int px = SDKHelper.scaleToDPI(this, 4);
			int calibrate = preferences.getInt("calibrate", 0);
			px += calibrate;

			content.setPadding(px, calibrate, px, px);
		}
		super.onResume();
	}
}
