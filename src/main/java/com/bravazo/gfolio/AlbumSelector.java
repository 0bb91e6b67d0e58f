/*
 * Lets the user browse folders and albums for one account and pick one, which is returned to the
 * caller as the activity result. The start location comes from saved preferences, or is reset to
 * the root when the "skipPath" extra is set, and the path field shows its label. Listing is done
 * by BrowseAlbumsAsyncTask, started in populateList with a progress dialog and again on each
 * folder tap. The search field filters whichever AlbumListAdapter is installed, and Select returns
 * the current folder's id and the path text with RESULT_OK.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.adapters.ListItemAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.BrowseAlbumsAsyncTask;

public class AlbumSelector extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener
{
	private Account m_account = null;
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private EditText m_searchField = null;
	/**
	 * This label is shown in the path field and the contents header. It pairs with
	 * m_startingFolderID, and the two default to "/" and "root".
	 */
	private String m_startingFolderLabel = null;
	private String m_startingFolderID = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SharedPreferences   prefs  = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Intent intent = getIntent();
		setContentView(R.layout.selectalbum);
		SDKHelper.homeUp(this);
		String selectLabel = intent.getStringExtra("label");
		String selectButton = intent.getStringExtra("button");
    	View mainLayout = findViewById(R.id.mainLayout);
    	int pad = prefs.getInt("calibrate", 0);
    	mainLayout.setPadding(pad, pad, pad, pad);
    	
		// skipPath forces the root and also saves it, so later launches without the extra start
		// there too.
		if (intent.getBooleanExtra("skipPath", false))
		{
			m_startingFolderLabel = "/";
			m_startingFolderID = "root";
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("startingLocationLabel", "/");
			editor.putString("startingLocation", "root");
            SDKHelper.commit(editor);
		}
		else
		{
			m_startingFolderLabel = prefs.getString("startingLocationLabel", "/");
			m_startingFolderID = prefs.getString("startingLocation", "root");
		}
		m_account = Account.restore(this);
		m_bravazo = Bravazo.getInstance(this, m_account);
        // Any Throwable from getAlbums is only logged, so the screen still builds and populates if
        // that call fails.
        try
		{
        	m_bravazo.getAlbums(this, 0, false);
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}		
		
		((EditText)findViewById(R.id.currentPath)).setText(m_startingFolderLabel);
		((TextView)findViewById(R.id.contentsLabel)).setText("Contents of " + m_startingFolderLabel + ":");
		if (SDKHelper.isNookHD())
		{
			findViewById(R.id.currentPath).setBackgroundColor(getResources().getColor(android.R.color.black));
			((EditText)findViewById(R.id.currentPath)).setTextColor(getResources().getColor(android.R.color.white));
		}
		
		final Button select = (Button)findViewById(R.id.select);
		select.setBackgroundResource(R.drawable.focused);
		select.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					String path = ((EditText)findViewById(R.id.currentPath)).getText().toString();
					String id = null;
					// The id comes from the album behind a ListItemAdapter. With any other
					// adapter, id stays null, and both "path" and "id" are null in the result.
					if (getListView().getAdapter() instanceof ListItemAdapter)
						id = (String)((ListItemAdapter)getListView().getAdapter()).getAlbum().get("id");
					Intent intent = new Intent();
					intent.putExtra("path", id);
					intent.putExtra("title", path);	
					intent.putExtra("id", id);	
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		if (selectButton != null)
			select.setText(selectButton);
		if (selectLabel != null)
			((TextView)findViewById(R.id.selectLabel)).setText(selectLabel);
		
		((EditText)findViewById(R.id.currentPath)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Focus that lands on the path field is passed on to the select button.
				if (hasFocus)
					select.requestFocus();
			}});

		findViewById(R.id.header).setVisibility(View.GONE);
		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(false);
		getListView().setSelector(R.drawable.toolbaritem);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
        m_searchField = (EditText)findViewById(R.id.searchField);
		if (SDKHelper.isNookHD())
		{
			findViewById(R.id.searchField).setBackgroundColor(getResources().getColor(android.R.color.white));
			((EditText)findViewById(R.id.searchField)).setTextColor(getResources().getColor(android.R.color.black));
		}
        m_searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
                String text = s.toString();
                // Filtering is skipped while no adapter is set; once one is set, it is cast to
                // AlbumListAdapter.
                if (getListAdapter() != null)
                	((AlbumListAdapter)getListAdapter()).filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        final ImageButton clearSearch = (ImageButton)findViewById(R.id.clearsearch);
        clearSearch.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                if (getListAdapter() != null)
	        	{
	        		// Clears the field and filters with the empty string. The text change also
	        		// fires the watcher above, which filters again.
	        		m_searchField.setText("");
		        	((AlbumListAdapter)getListAdapter()).filter("");
	        	}
			}
        });
		if (!SDKHelper.isTV(this))
			clearSearch.setBackgroundDrawable(null);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        populateList(false, null);
    }
	
	public Bravazo getSmugMug()
	{
		return m_bravazo;
	}
	
	public AbsListView getListView()
	{
		return (AbsListView) findViewById(android.R.id.list);
	}
	
	public ListAdapter getListAdapter()
	{
		return getListView().getAdapter();
	}
	
	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}
	
	/**
	 * Closes any old dialog first so m_progressDialog holds only the new one, then starts listing
	 * currentAlbum. The refresh argument is not read.
	 */
	public void populateList(boolean refresh, SnapAlbum currentAlbum)
	{
		stopProgress();
		String title = getResources().getString(R.string.app_name);
		String message = getResources().getString(R.string.loading);
		m_progressDialog = MyProgressDialog.show(this, title, message, true, false);
		new BrowseAlbumsAsyncTask(this, currentAlbum).execute();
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
        	// Nulling the field makes a second call do nothing.
        	m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Each tap first calls cleanup on the service, then works out which album to browse.
		m_bravazo.cleanup();
		Object object = ((BaseAdapter)getListView().getAdapter()).getItem(position);
		SnapAlbum album = null;
		if (object instanceof SnapAlbum)
		{
			album = (SnapAlbum)object;
		}
		else
		{
			// Items that are not albums are cast to SnapImage. Only those of type "folder" are
			// browsed, and any other tap returns with nothing started.
			SnapImage image = (SnapImage)object;
			if ("folder".equals(image.get("type")))
			{
				// Builds an album from the folder entry, taking its title from the image's
				// description.
				album = new SnapAlbum();
				album.put("id", image.get("id"));
				album.put("type", image.get("type"));
				album.put("title", image.get("description"));
				album.put("shared", image.get("shared"));
				if (getListView().getAdapter() instanceof ListItemAdapter)
				{
					SnapAlbum parent2 = ((ListItemAdapter)getListView().getAdapter()).getAlbum();
					// The "folderup" entry goes to the parent recorded on the current album. For
					// example, current {album: A, albumTitle: Trips} becomes id A with title
					// Trips. With no recorded parent, the album becomes null.
					if ("folderup".equals(album.get("id")))
					{
						String parentId = (String)parent2.get("album");
						String title = (String)parent2.get("albumTitle");
						if (parentId == null)
							album = null;
						else
						{
							album.put("id", parentId);
							album.put("title", title);
						}
					}
					else
					{
						// Going down records the current album's id and title as the child's
						// parent, which later lets folderup climb back.
						album.put("album", parent2.get("id"));
						album.put("albumTitle", parent2.get("title"));
					}
				}
			}
			else
				return;
		}
		// A null album is passed on as is, the same value populateList sends on the first load.
		new BrowseAlbumsAsyncTask(this, album).execute();
	}
}
