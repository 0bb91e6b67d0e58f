/*
 * Lets the user pick the local photo folder and the remote album used for automatic upload, saves
 * both to the default shared preferences and starts SyncService. onCreate loads the account's
 * albums through Bravazo into one spinner, then builds a second spinner of candidate local folders
 * that depends on the SDK version and always ends with a Custom entry. Album choice and album
 * creation are delegated to AlbumSelector (request 206) and CreateAlbumActivity (request 204);
 * onActivityResult swaps in a one-entry adapter for the returned album and records its id in
 * m_selectedId. On SDK 29 and above only the album is chosen and saved. The static
 * calculateDefault and count seed "uploadLocation" by comparing jpg counts in two DCIM folders.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as an IProgress sink: a dialog handed over through setProgress is dismissed by
 * stopProgress, which onPause calls.
 */
public class UploadLocationActivity extends SnapCompatLockActivity implements IProgress
	{
	/**
	 * Value of the "uploadLocation" preference read in onCreate, used to preselect the matching
	 * folder entry or to prefill the Custom entry.
	 */
	private String			m_startingLocation	= null;
	private MaterialDialog	m_progressDialog	= null;
	private Account			m_account			= null;
	/**
	 * Set when AlbumSelector is launched and cleared when request 206 returns, so further touches
	 * on the album spinner do not start a second selector.
	 */
	private boolean			m_waitingForResult	= false;
	/**
	 * Id of the album currently shown in the album spinner; passed to AlbumSelector as its "path"
	 * extra.
	 */
	private String			m_selectedId		= null;
	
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
	
	/**
	 * One entry of the folder spinner; ArrayAdapter shows toString, so name is the visible label
	 * and location the saved path. custom marks the entry whose path comes from the EditText.
	 */
	public class Location
		{
		public boolean	custom		= false;
		public String	location	= "";
		public String	name		= "";
		
		@Override
		public String toString()
			{
			return name;
			}
		}
	
	@Override
	public void onCreate(Bundle icicle)
		{
		super.onCreate(icicle);
		setContentView(R.layout.uploadlocation);
		setTitle(R.string.uploadLocation);
		SDKHelper.homeUp(this);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				finish();
				}
			});
		
		// The custom path field stays hidden until the Custom entry is selected.
		findViewById(R.id.custom).setVisibility(View.GONE);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.getString("currentUser", null);
		// The account comes from the launching intent and is forwarded to CreateAlbumActivity.
		m_account = (Account)getIntent().getSerializableExtra("account");
		try
			{
			Bravazo bravazo = Bravazo.getInstance(this, m_account);
			final SnapAlbum[] pics = bravazo.getAlbums(this, 0, false);
			
			List<SnapAlbum> albums = new ArrayList<>();
			// Albums for which isOtherAlbum or isRootPhotos is true are not offered as upload
			// targets.
			for(SnapAlbum album : pics)
				if (!SnapAlbumOperations.isOtherAlbum(album) && !album.isRootPhotos())
					albums.add(album);
			
			final SnapAlbum[] realAlbums = new SnapAlbum [albums.size()];
			albums.toArray(realAlbums);
			
			final Spinner galleries = (Spinner)findViewById(R.id.galleries);
			galleries.setAdapter(new AlbumListAdapter(this, bravazo, realAlbums, false, true));
			galleries.setPrompt(getResources().getString(R.string.sets));
			
			// Touching the album spinner opens the album selector instead of the dropdown
			galleries.setOnTouchListener(new View.OnTouchListener()
				{
				@Override
				public boolean onTouch(View v, MotionEvent event)
					{
					// Returning true consumes the touch, so the spinner's own dropdown does not
					// open.
					if (m_waitingForResult == false && (event.getAction() & MotionEvent.ACTION_DOWN) == 0)
						{
						m_waitingForResult = true;
						Intent intent = new Intent();
						intent.setClass(UploadLocationActivity.this, AlbumSelector.class);
						intent.putExtra("path", m_selectedId);
						startActivityForResult(intent, 206);
						return true;
						}
					return false;
					}
				});
			
			// When an album was saved earlier, the spinner is replaced by a one-item adapter built
			// from the stored id and title, so it shows even if that album is not among the
			// fetched ones.
			String autoUploadAlbum = settings.getString("autouploadalbum", null);
			String autoUploadAlbumTitle = settings.getString("autouploadalbumTitle", null);
			int foundPosition = -1;

			if(autoUploadAlbum != null)
				{
				SnapAlbum album = new SnapAlbum();
				album.put("id", autoUploadAlbum);
				album.put("type", "folder");
				album.put("title", autoUploadAlbumTitle);
				SnapAlbum[] albums2 = {album};
				galleries.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums2));
				foundPosition = 0;
				m_selectedId = autoUploadAlbum;
				}

			// foundPosition stays -1 only when no album was saved; then the first filtered album
			// becomes the selection.
			if(foundPosition != -1)
				{
				m_selectedId = autoUploadAlbum;
				galleries.setSelection(foundPosition, false);
				}
			else if (galleries.getAdapter().getCount() > 0)
				{
				m_selectedId = (String)realAlbums[0].get("id");
				galleries.setSelection(0, false);
				}


			ImageButton create = (ImageButton)findViewById(R.id.create);
			
			create.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					Intent intent = new Intent(UploadLocationActivity.this, CreateAlbumActivity.class);
					intent.putExtra("account", m_account);
					intent.putExtra("refresh", true);
					// With an empty album list the new album is created under "/", otherwise under
					// the currently selected album.
					if (galleries.getAdapter().getCount() == 0)
						{
						intent.putExtra("basePath", "/");
						intent.putExtra("baseTitle", "/");
						}
					else
						{
						SnapAlbum album = (SnapAlbum)galleries.getSelectedItem();
						intent.putExtra("basePath", (String)album.get("id"));
						intent.putExtra("baseTitle", (String)album.get("title"));
						}
					startActivityForResult(intent, 204);
					}
				});
			}
		catch(UserException ex)
			{
			// The error is shown but onCreate continues, so the folder list and buttons are still
			// set up.
			Constants.showError(this, ex.getResourceText(), Constants.DURATION_ERROR);
			}
		
		final List<Location> values = new ArrayList<>();
		
		m_startingLocation = settings.getString("uploadLocation", null);
		
		// Below SDK 29 known folders are offered; at 29 and above only the Custom entry is added
		// and the spinner is hidden further down.
		if (SDKHelper.VERSION < 29)
			{
			if(SDKHelper.VERSION >= 19)
				{
				File[] externalStorage = SDKHelper.getExternalFilesDirs(UploadLocationActivity.this);
				for(File f : externalStorage)
					{
					if(f != null)
						{
						// Cuts the app-specific path at "/Android/data" to reach the volume root,
						// e.g. /storage/emulated/0/Android/data/<package>/files becomes
						// /storage/emulated/0/DCIM/.
						String loc = f.getAbsolutePath().substring(0, f.getAbsolutePath().indexOf("/Android/data"));
						loc += "/DCIM/";
						Location location = new Location();
						location.custom = false;
						location.location = loc;
						location.name = loc;
						values.add(location);
						}
					}
				}
			else
				{
				// Below SDK 19 the stored location comes first, followed by each of a fixed set of
				// DCIM paths that exists on the device.
				if (m_startingLocation != null)
					{
					Location location = new Location();
					location.custom = false;
					location.location = m_startingLocation;
					location.name = "Default (" + m_startingLocation + ")";
					values.add(location);
					}
				if (new File("/mnt/emmc/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/mnt/emmc/DCIM/";
					location.name = "Internal (/mnt/emmc/DCIM/)";
					values.add(location);
					}
				if (new File(Environment.getExternalStorageDirectory() + "/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = Environment.getExternalStorageDirectory() + "/DCIM/";
					location.name = "External (" + Environment.getExternalStorageDirectory() + "/DCIM/)";
					values.add(location);
					}
				if (new File("/external_sd/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/external_sd/DCIM/";
					location.name = "External (/external_sd/DCIM/)";
					values.add(location);
					}
				if (new File("/mnt/external_sd/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/mnt/external_sd/DCIM/";
					location.name = "External (/mnt/external_sd/DCIM/)";
					values.add(location);
					}
				if (new File("/Removable/MicroSD/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/Removable/MicroSD/DCIM/";
					location.name = "External (/Removable/MicroSD/DCIM/)";
					values.add(location);
					}
				if (new File("/sdcard/external_sd/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/sdcard/external_sd/DCIM/";
					location.name = "External (/sdcard/external_sd/DCIM/)";
					values.add(location);
					}
				if (new File("/mnt/sdcard-ext/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/mnt/sdcard-ext/DCIM/";
					location.name = "External (/mnt/sdcard-ext/DCIM/)";
					values.add(location);
					}
				if (new File("/mnt/sdcard/removable_sdcard/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/mnt/sdcard/removable_sdcard/DCIM/";
					location.name = "External (/mnt/sdcard/removable_sdcard/DCIM/)";
					values.add(location);
					}
				if (new File("/sdcard/extStorages/SdCard/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/sdcard/extStorages/SdCard/DCIM/";
					location.name = "External (/sdcard/extStorages/SdCard/DCIM/)";
					values.add(location);
					}
				if (new File("/mnt/sdcard/ext_sd/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/mnt/sdcard/ext_sd/DCIM/";
					location.name = "External (/mnt/sdcard/ext_sd/DCIM/)";
					values.add(location);
					}
				if (new File("/mnt/extSdCard/DCIM/").exists())
					{
					Location location = new Location();
					location.custom = false;
					location.location = "/mnt/extSdCard/DCIM/";
					location.name = "External (/mnt/extSdCard/DCIM/)";
					values.add(location);
					}
				}
			}
		// The Custom entry is always last; this reference is kept so its path can be filled in
		// below.
		Location location = new Location();
		location.custom = true;
		location.location = "";
		location.name = "Custom";
		values.add(location);
		
		int foundDisplayValue = 0;
		boolean found = false;
		
		// foundDisplayValue counts the entries before the first match; equals is false for a null
		// m_startingLocation, and with no match the loop ends at values.size().
		for (Location value : values)
			{
			if (value.location.equals(m_startingLocation))
				{
				found = true;
				break;
				}
			foundDisplayValue++;
			}
		
		// Unknown stored location: preselect the custom entry holding that path
		if (!found)
			{
			if (m_startingLocation == null)
				location.location = "";
			else
				location.location = m_startingLocation;
			// Turns values.size() into the index of the last, Custom entry: with two folders plus
			// Custom and no match, 3 becomes 2.
			foundDisplayValue--;
			}
		
		// On Nook HD the custom field is forced to black text on white.
		if (SDKHelper.isNookHD())
			{
			findViewById(R.id.custom).setBackgroundColor(getResources().getColor(android.R.color.white));
			EditText et = (EditText)findViewById(R.id.custom);
			et.setTextColor(getResources().getColor(android.R.color.black));
			}
		
		final ArrayAdapter<Location> spinnerArrayAdapter = new ArrayAdapter<Location>(this, R.layout.textview, values);
		final Spinner spinner = (Spinner)findViewById(R.id.locations);
		spinner.setAdapter(spinnerArrayAdapter);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// At SDK 29 and above the folder spinner and its label are hidden, leaving only the album
		// choice.
		if (SDKHelper.VERSION >= 29)
		{
			spinner.setVisibility(View.GONE);
			findViewById(R.id.topLabel).setVisibility(View.GONE);

		}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
				{
				// Selecting Custom shows the field prefilled with that entry's current path; any
				// other entry hides it.
				Location location = values.get(position);
				if (location.custom)
					{
					EditText view = (EditText)findViewById(R.id.custom);
					view.setText(location.location);
					view.setVisibility(View.VISIBLE);
					}
				else
					findViewById(R.id.custom).setVisibility(View.GONE);
				}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		// Preselects the matched entry, or Custom holding the stored path when nothing matched.
		spinner.setSelection(foundDisplayValue);
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				Location location = null;
				if (SDKHelper.VERSION < 29)
				{
					// A custom path is trimmed, must not be blank and gets a trailing slash; any
					// chosen path must then exist, or a dialog is shown and nothing is saved.
					location = (Location)spinner.getSelectedItem();
					if (location.custom)
					{
						EditText custom = (EditText)findViewById(R.id.custom);
						location.location = custom.getText().toString();
						location.location = location.location.trim();
						if (location.location.equals(""))
						{
							MaterialDialog mdd = new MaterialDialog.Builder(UploadLocationActivity.this).title("Error").content("The custom field cannot be blank.").positiveText(R.string.dialog_ok).positiveFocus(true).build();
							mdd.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							mdd.show();
							return;
						}
						if (!location.location.endsWith("/"))
							location.location += "/";
					}
					try
					{
						File dir = new File(location.location);
						boolean exists = dir.exists();
						if (exists == false)
						{
							MaterialDialog mdd = new MaterialDialog.Builder(UploadLocationActivity.this).title("Error").content("The location " + location.location + " does not exist.").positiveText(R.string.dialog_ok).positiveFocus(true).build();
							mdd.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							mdd.show();
							return;
						}
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}
				}
				Spinner gallery = (Spinner)findViewById(R.id.galleries);
				SnapAlbum album = (SnapAlbum)gallery.getSelectedItem();
				// getSelectedItem is null when the album adapter is empty.
				if (album == null)
					{
					MaterialDialog mdd = new MaterialDialog.Builder(UploadLocationActivity.this).title("Error").content("You must have an upload album selected.").positiveText(R.string.dialog_ok).positiveFocus(true).build();
					mdd.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					mdd.show();
					return;
					}
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UploadLocationActivity.this);
				settings.getString("currentUser", null);
				SharedPreferences.Editor prefs = settings.edit();
				// location is still null at SDK 29 and above, so only the album keys are written
				// there.
				if (SDKHelper.VERSION < 29)
				{
					// Non-custom paths get the slash here; a value stored by calculateDefault such
					// as /mnt/emmc/DCIM is saved as /mnt/emmc/DCIM/.
					if (!location.location.endsWith("/"))
						location.location += "/";
					prefs.putString("uploadLocation", location.location);
				}
				prefs.putString("autouploadalbum", (String)album.get("id"));
				prefs.putString("autouploadalbumTitle", (String)album.get("title"));
				// commit writes the values before SyncService is started.
				prefs.commit();
				Intent intent = new Intent();
				intent.setClass(UploadLocationActivity.this, SyncService.class);
				startService(intent);
				finish();
				}
			});
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// The flag is cleared for any result code, so a cancelled selector can be opened again.
		if (requestCode == 206)
			m_waitingForResult = false;
		// CreateAlbumActivity returns the new album's id and title; the spinner then shows only
		// that album.
		if (requestCode == 204  && resultCode == Constants.RESULT_CREATED )
			{
			String id = data.getStringExtra("id");
			Spinner spinner = (Spinner)findViewById(R.id.galleries);
			SnapAlbum album = new SnapAlbum();
			album.put("id", id);
			album.put("path", id);
			album.put("type", "folder");
			album.put("title", data.getStringExtra("title"));
			SnapAlbum[] albums = {album};
			spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums));
			m_selectedId = id;
			spinner.setSelection(0);
			}
		if (requestCode == 98 && resultCode == Activity.RESULT_OK)
			finish();
		else if (requestCode == 206 && resultCode == Activity.RESULT_OK)
			{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String startingLocation = data.getStringExtra("id");
			// When the selector returns no id, the "startingLocation" preference is used,
			// defaulting to "root".
			if(startingLocation == null)
				startingLocation = settings.getString("startingLocation", "root");
	
			if (startingLocation != null)
				{
				SnapAlbum album = new SnapAlbum();
				album.put("id", startingLocation);
				album.put("path", startingLocation);
				album.put("type", "folder");
				album.put("title", data.getStringExtra("title"));
				SnapAlbum[] albums = {album};
				Spinner galleries = (Spinner)findViewById(R.id.galleries);
				galleries.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums));
				galleries.setSelection(0);
				m_selectedId = startingLocation;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}
	
	@Override
	public void stopProgress()
		{
		// Dismiss failures are logged; the field is cleared either way, so a second call does
		// nothing.
		if (m_progressDialog != null)
			{
			try
				{
				m_progressDialog.dismiss();
				}
			catch(Exception ex)
				{
				Bravazo.log("", ex);
				}
			m_progressDialog = null;
			}
		}
	
	@Override
	public void setProgress(MaterialDialog progressDialog)
		{
		m_progressDialog = progressDialog;
		}
	
	@Override
	protected void onPause()
		{
		stopProgress();
		super.onPause();
		}

	/**
	 * Runs only below SDK 29 and only when no "uploadLocation" is stored yet; it picks
	 * /mnt/emmc/DCIM or the external-storage DCIM folder, whichever exists, and saves its absolute
	 * path without a trailing slash.
	 */
	public static void calculateDefault(Activity activity)
		{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		settings.getString("currentUser", null);

		if (SDKHelper.VERSION < 29)
		{
			String uploadLocation = settings.getString("uploadLocation", null);

			if (uploadLocation == null)
			{
				File f1 = new File("/mnt/emmc/DCIM");
				File f2 = new File(Environment.getExternalStorageDirectory() + "/DCIM");

				SharedPreferences.Editor prefs = settings.edit();
				// Both exist: pick the one holding more photos
				if (f1.exists() && f2.exists())
				{
					// count1 stops once above 100 and count2 once above count1, so f1 is chosen
					// only with strictly more photos; with 40 in each, count2 is 40 and f2 wins
					// the tie.
					int count1 = count(f1, 100);
					int count2 = count(f2, count1);
					if (count1 > count2)
					{
						prefs.putString("uploadLocation", f1.getAbsolutePath());
						prefs.commit();
					}
					else

					{
						prefs.putString("uploadLocation", f2.getAbsolutePath());
						prefs.commit();
					}
				}
				else if (f1.exists())
				{
					prefs.putString("uploadLocation", f1.getAbsolutePath());
					prefs.commit();
				}
				else if (f2.exists())
				{
					prefs.putString("uploadLocation", f2.getAbsolutePath());
					prefs.commit();
				}
			}
		}
		}

	// Counts .jpg files recursively, stopping once the count exceeds max
	public static int count(File dir, int max)
		{
		// listFiles returns null for an unreadable path or a plain file, giving 0.
		File[] files = dir.listFiles();
		int count = 0;
		if(files != null && files.length > 0)
			{
			for (File file : files)
				{
				if (file.isDirectory())
					count += count(file, max);
				else
					if (file.getName().toLowerCase().endsWith(".jpg"))
						count++;
				// The limit is checked after each entry, and a subfolder's count is added whole,
				// so the result can exceed max: 90 plus a subfolder returning 101 gives 191.
				if (count > max)
					break;
				}
			}
		return count;
		}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// The action bar home item closes the screen.
		switch(item.getItemId())
			{
			case android.R.id.home:
			    finish();
			    return true;
			}
		
		return super.onOptionsItemSelected(item);
		}
	
	}
