/*
 * Lets the user pick one destination album for a batch of UploadData items passed in the
 * "UploadData" extra. It returns the same list with the album id, title and upload location filled
 * in. The spinner first lists the account's albums, leaving out "other" albums and root-photo
 * albums. Touching it opens AlbumSelector (request 206), and the create button opens
 * CreateAlbumActivity (request 204). Each result replaces the spinner's adapter with a single
 * entry for the chosen album. Saving also stores the choice in preferences per user, which
 * UploadActivity reads back to preselect an album.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

public class UploadDataActivity extends SnapCompatLockActivity implements OnClickListener
{
	private ArrayList<UploadData>	m_uploadData	= null;
	private ArrayList<UploadData>	m_presets		= null;
	private Account					m_account		= null;
	/**
	 * Set when AlbumSelector is launched and cleared when its result returns, so touch events that
	 * follow do not start a second selector.
	 */
	private boolean					m_waitingForResult	= false;
	/**
	 * Id of the album currently shown in the spinner; it is passed to AlbumSelector as its
	 * starting "path".
	 */
	private String					m_selectedId	= null;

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
		setContentView(R.layout.uploaddata);
		SDKHelper.homeUp(this);
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}});
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		m_account = (Account) intent.getSerializableExtra("account");
		// The list is expected to hold at least one item, because element 0 is read below to find
		// an album chosen earlier.
		m_uploadData = (ArrayList<UploadData>) intent.getSerializableExtra("UploadData");
		try
		{
			Bravazo bravazo = Bravazo.getInstance(this, m_account);
			SnapAlbum[] tmpAlbums = bravazo.getAlbums(this, 0, false);
			List<SnapAlbum> alist = new ArrayList<SnapAlbum>();
			for (SnapAlbum album : tmpAlbums)
			{
				if (!SnapAlbumOperations.isOtherAlbum(album) && !album.isRootPhotos())
					alist.add(album);
			}
			SnapAlbum[] albums = new SnapAlbum[alist.size()];
			alist.toArray(albums);
			
			final Spinner spinner = (Spinner) findViewById(R.id.galleries);
			AlbumListAdapter adapter = new AlbumListAdapter(this, bravazo, albums, false, true);
			spinner.setAdapter(adapter);
			spinner.setPrompt(getResources().getString(R.string.sets));
			spinner.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent e)
				{
					int action = e.getAction();
					// Returning true consumes the touch, so the spinner's own dropdown does not
					// open and AlbumSelector replaces it.
					if (m_waitingForResult == false && (action & MotionEvent.ACTION_DOWN) == 0)
					{
						m_waitingForResult = true;
						Intent intent = new Intent();
						intent.setClass(UploadDataActivity.this, AlbumSelector.class);
						intent.putExtra("path", m_selectedId);
						startActivityForResult(intent, 206);
						return true;
					}
					return false;
				}});
			int pos = -1;
			// If the first item already names an album, the filtered list is replaced by a
			// one-entry adapter built from that item's id and title, and that entry is selected.
			if (m_uploadData.get(0).m_album != null)
			{
				String id = m_uploadData.get(0).m_album;
				SnapAlbum album = new SnapAlbum();
				album.put("id", id);
				album.put("type", "folder");
				album.put("title", m_uploadData.get(0).m_albumTitle);
				SnapAlbum[] paths = { album };
				spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), paths));
				m_selectedId = id;
				pos = 0;
			}
			if (pos != -1)
			{
				m_selectedId = m_uploadData.get(0).m_album;
				spinner.setSelection(pos, false);
			}
			else if (spinner.getAdapter().getCount() > 0)
			{
				// Otherwise the first filtered album is selected; albums and the adapter hold the
				// same entries here, so index 0 matches.
				m_selectedId = (String) albums[0].get("id");
				spinner.setSelection(0, false);
			}
			((ImageButton)findViewById(R.id.create)).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent mainIntent = new Intent(UploadDataActivity.this,  CreateAlbumActivity.class); 
					mainIntent.putExtra("account", m_account);
					mainIntent.putExtra("refresh", true);
					// The current selection, if any, is passed as the base location and title for
					// the new album.
					SnapAlbum selectedAlbum = (SnapAlbum)spinner.getSelectedItem();
					if (selectedAlbum != null)
					{
						mainIntent.putExtra("basePath", (String) selectedAlbum.get("id"));
						mainIntent.putExtra("baseTitle", (String) selectedAlbum.get("title"));
					}
					startActivityForResult(mainIntent, 204); 
				}});
		}
		catch (UserException ex)
		{
			Constants.showError(this, (ex).getResourceText(), Constants.DURATION_ERROR);
		}
		CheckBox usePreset = (CheckBox) findViewById(R.id.usePreset);
		usePreset.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
			}});
		usePreset.setVisibility(View.GONE);
		findViewById(R.id.presetLayout).setVisibility(View.GONE);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.gallery).setVisibility(View.GONE);
		findViewById(R.id.galleriesLabel2).setVisibility(View.GONE);
	}

	public void loadPresets()
	{
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.save)
		{
			Spinner spinner = (Spinner)findViewById(R.id.galleries);
			SnapAlbum selectedAlbum = (SnapAlbum)spinner.getSelectedItem();
			// Nothing is saved or returned while the spinner has no selection.
			if (selectedAlbum == null)
				return;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String user = prefs.getString("currentUser", null);
			// An empty suffix matches the key that UploadActivity reads when no user is stored.
			if (user == null)
				user = "";
			Editor edit = prefs.edit();
			edit.putString("UploadGallery" + user, (String)selectedAlbum.get("id"));
			edit.putString("UploadGalleryTitle" + user, (String)selectedAlbum.get("title"));
			SDKHelper.commit(edit);
			// Every item in the batch gets the same album id, title and upload_location from the
			// selected entry.
			for (UploadData data : m_uploadData)
			{
				data.m_album = (String) selectedAlbum.get("id");
				data.m_albumTitle = (String) selectedAlbum.get("title");
				data.m_uploadLocation = (String) selectedAlbum.get("upload_location");
			}
			Intent intent = new Intent();
			intent.putExtra("UploadData", m_uploadData);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 206)
			m_waitingForResult = false;
		// A newly created album becomes the only spinner entry and is selected.
		if (requestCode == 204 && resultCode == Constants.RESULT_CREATED)
		{
			String id = intent.getStringExtra("id");
			Spinner spinner = (Spinner) findViewById(R.id.galleries);
			SnapAlbum album = new SnapAlbum();
			album.put("id", id);
			album.put("type", "folder");
			album.put("title", intent.getStringExtra("title"));
			SnapAlbum[] albums = { album };
			spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums ));
			m_selectedId = id;
			spinner.setSelection(0);
		}
		if (requestCode == 98 && resultCode == RESULT_OK)
		{
			finish();
		}
		else if (requestCode == 206 && resultCode == RESULT_OK)
		{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String id = intent.getStringExtra("id");
				if (id == null)
				{
					// When the selector returns no id, the "startingLocation" preference is used,
					// with "root" when that is unset.
					id = prefs.getString("startingLocation", "root");
				}
				if (id != null)
				{
					SnapAlbum album = new SnapAlbum();
					album.put("id", id);
					album.put("type", "folder");
					album.put("title", intent.getStringExtra("title"));
					SnapAlbum[] albums = { album };
					Spinner spinner = (Spinner) findViewById(R.id.galleries);
					AlbumListAdapter adapter = new AlbumListAdapter(this, Bravazo.getInstance(this, m_account), albums);
					spinner.setAdapter(adapter);
					spinner.setSelection(0);
					m_selectedId = id;
				}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Preset Support
	
	public void savePreset(String presetName)
	{
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		// The action-bar home button closes the screen, the same as the cancel button.
		case android.R.id.home:
		    finish();
		    return true;
		}
		return super.onOptionsItemSelected(item);
	} 
}
