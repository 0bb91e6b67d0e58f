/*
 * Lets the user pick a destination album for images passed in the launching intent, then moves or
 * copies them there in the background. onCreate reads the account, source album, images and copy
 * flag from the extras. It fills a spinner with the other albums and restores the last destination
 * saved for the current user. Touching the spinner opens AlbumSelector (request 206), and the
 * create button opens CreateAlbumActivity (request 204); onActivityResult replaces the spinner
 * with one entry for the returned album. The move button saves the choice and starts MoveAsyncTask
 * with a progress dialog, which stopProgress dismisses, including on pause.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.MoveAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MoveActivity extends SnapCompatLockActivity implements IProgress
	{
    private MaterialDialog m_progressDialog = null;
    private String         m_originalId     = null;
    private Account        m_account        = null;
    /**
     * Set when the picker is launched and cleared at the start of onActivityResult, so further
     * touches are ignored while a picker result is pending.
     */
    private boolean        m_waitingForResult = false;
    /**
     * Id of the destination currently shown; it is handed to the picker as "path" so the picker
     * can start there.
     */
    private String         m_selectedId     = null;
    private boolean		   m_copy           = false;
	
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
        setContentView(R.layout.move);
        
	    SDKHelper.homeUp(this);
	    
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
	        {
	        @Override
			public void onClick(View v)
	        	{
	        	finish();
	        	}});
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        m_account = (Account)getIntent().getSerializableExtra("account");
        final SnapAlbum originalAlbum = (SnapAlbum)getIntent().getSerializableExtra("album");
        final Object [] images = (Object[])getIntent().getSerializableExtra("image");
        m_copy = getIntent().getBooleanExtra("copy", false);
        final Bravazo bravazo = Bravazo.getInstance(this, m_account);
        
        // The "album" extra is required; if it is missing, this line throws before any view is set
        // up.
        m_originalId = (String)originalAlbum.get("id");
        if (m_copy)
        	((TextView)findViewById(R.id.locationLabel)).setText("Select where to copy the photo(s):");
        

        try
        	{
	        boolean individual = true;
	        SnapAlbum [] atmp = bravazo.getAlbums(this, 0, false);
	        List<SnapAlbum> tmp = new ArrayList<>();
	        for (SnapAlbum a : atmp)
		        {
	        	// Filters out the source album itself, albums that SnapAlbumOperations treats as
	        	// "other", and the root photos album.
	        	if (!m_originalId.equals(a.get("id")) && !SnapAlbumOperations.isOtherAlbum(a) && !a.isRootPhotos())
		        	tmp.add(a);
		        }
		    
		    // With no usable album the spinner is hidden and the move button becomes a close
		    // button returning RESULT_CANCELED; the early return skips the move listener below, so
		    // that close action stays.
		    if (tmp.size() == 0)
		    	{
		    	findViewById(R.id.spinnerlayout).setVisibility(View.GONE);
		    	Button move = (Button)findViewById(R.id.move);
		    	move.setText(R.string.dialog_close);
		    	move.setOnClickListener(new View.OnClickListener()
			        {
			        @Override
					public void onClick(View v)
			        	{
			        	setResult(RESULT_CANCELED);
			        	finish();
			        	}});
		    	((TextView)findViewById(R.id.locationLabel)).setText(R.string.error_noalbums);
		    	return;
		    	}
		    else
		    	{
		    	SnapAlbum [] galleries = new SnapAlbum[tmp.size()];
		    	tmp.toArray(galleries);
		        final Spinner galleriesInDropdown = (Spinner) findViewById(R.id.galleries);
		        galleriesInDropdown.setAdapter(new AlbumListAdapter(this, bravazo, galleries, false, individual));
		        galleriesInDropdown.setPrompt(getResources().getString(R.string.sets));
				galleriesInDropdown.setOnTouchListener(new View.OnTouchListener()
					{
					@Override
					public boolean onTouch(View v, MotionEvent event)
						{
						if (!m_waitingForResult)
							{
					        if ((event.getAction() & MotionEvent.ACTION_DOWN) == MotionEvent.ACTION_DOWN)
								{
								m_waitingForResult = true;
								Intent intent = new Intent();
								intent.setClass(MoveActivity.this, AlbumSelector.class);
								intent.putExtra("path", m_selectedId);
								MoveActivity.this.startActivityForResult(intent, 206);
								return (true);
								}
							}
						return (false);
						}
				    });
		        // Preference keys end with the current user name, or with an empty suffix when
		        // none is stored, so each user keeps a separate last destination.
		        String username = prefs.getString("currentUser",  null);
		        if (username == null)
		        	username = "";
	            String albumId = prefs.getString("movealbum"+username, null);
		        int spinnerPosition = -1;
		        if (albumId != null)
			        {
			        // A saved destination is reused only if it is not the source album; the
			        // spinner then holds just that one album, built from the saved id and title,
			        // with the account restored from storage.
			        if (!albumId.equals(m_originalId))
				        {
					    	SnapAlbum a = new SnapAlbum();
					    	a.put("id", albumId);
						    a.put("type", "folder");
						    a.put("title", prefs.getString("movealbumtitle"+username, null));
					    	SnapAlbum [] albums = new SnapAlbum[] { a };
					        spinnerPosition = 0;
					        galleriesInDropdown.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums));
					        m_selectedId = albumId;
				        }
			        }

		        if (spinnerPosition != -1)
		        	{
		        	// Set the selected category to the one we were before.
		        	m_selectedId = albumId;
		        	galleriesInDropdown.setSelection(spinnerPosition, false);
		        	}
		        else
		        	{
		        	// With no saved destination, the first filtered album is preselected and
		        	// becomes the selected id.
		        	m_selectedId = (String)galleries[0].get("id");
		        	galleriesInDropdown.setSelection(0, false);
		        	}
		        
		        ((ImageButton)findViewById(R.id.create)).setOnClickListener(new View.OnClickListener()
			        {
					@Override
					public void onClick(View v)
						{
				        Intent intent = new Intent(MoveActivity.this, CreateAlbumActivity.class);
				        intent.putExtra("account", m_account);
				        intent.putExtra("refresh", true);
				        // The album selected in the spinner is passed to CreateAlbumActivity as
				        // basePath and baseTitle.
				        SnapAlbum tmp2 = (SnapAlbum)galleriesInDropdown.getSelectedItem();
						intent.putExtra("basePath", (String)tmp2.get("id"));
						intent.putExtra("baseTitle", (String)tmp2.get("title"));
				        startActivityForResult(intent, 204);
						}
		        	});
		    	}
        	}
        catch (UserException e)
	    	{
	    	// A failure loading albums is shown as an error, and execution still falls through to
	    	// set up the move button.
	    	Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
	    	}
       	Button move = (Button)findViewById(R.id.move);

       	move.setOnClickListener(new View.OnClickListener()
	        {
			@Override
			public void onClick(View v)
				{
				Spinner galleriesInDropdown = (Spinner)findViewById(R.id.galleries);
				SnapAlbum a = (SnapAlbum)galleriesInDropdown.getSelectedItem();
				// Nothing happens while the spinner has no selection.
				if (a == null)
					return;
				
		        String username = prefs.getString("currentUser",  null);
		        if (username == null)
		        	username = "";
				// Saves the destination before starting the task, so the next onCreate can
				// preselect it.
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putString("movealbum"+username, (String)a.get("id"));
			    editor.putString("movealbumtitle"+username, (String)a.get("title"));
				SDKHelper.commit(editor);
				// The extra arrives as Object[]; each element must be a SnapImage or this cast
				// throws.
				SnapImage images2 [] = new SnapImage[images.length];
				for (int i=0; i<images.length; ++i)
					images2[i] = (SnapImage)images[i];
				
				MaterialDialog dialog = null;
				if (m_copy)
					dialog = MyProgressDialog.show(MoveActivity.this, getString(R.string.app_name), getString(R.string.copying), true, false);
				else
					dialog = MyProgressDialog.show(MoveActivity.this, getString(R.string.app_name), getString(R.string.moving), true, false);
				// Registers the dialog so that stopProgress, called from onPause, can dismiss it.
				setProgress(dialog);
				new MoveAsyncTask(MoveActivity.this, bravazo, originalAlbum, a, images2, dialog, m_copy).execute();
				}});
       	if (m_copy)
       		move.setText("Copy");

    	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
		m_waitingForResult = false;
		// A newly created album replaces the spinner contents with one entry, and that entry is
		// selected.
		if (requestCode == 204 && resultCode == Constants.RESULT_CREATED)
			{
			String id = data.getStringExtra("id");
			
			{
			final Spinner galleriesInDropdown = (Spinner) findViewById(R.id.galleries);
			SnapAlbum a = new SnapAlbum();
			a.put("id", id);
			a.put("type", "folder");
			a.put("title", data.getStringExtra("title"));
			SnapAlbum [] albums = new SnapAlbum [] { a };
			galleriesInDropdown.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums));
			m_selectedId = id;
			galleriesInDropdown.setSelection(0);
			}
			}
	    // Request 98 with RESULT_OK just closes this screen.
	    if (requestCode == 98 && resultCode == RESULT_OK)
	    	finish();
			
		else if (requestCode == 206 && resultCode == RESULT_OK)
    		{
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		String id = data.getStringExtra("id");
    		
    		// If the picker returns no id, the "startingLocation" preference is used, with "root"
    		// as its default.
    		if (id == null)
    			id = prefs.getString("startingLocation", "root");
    		if (id != null)
    			{
    	    	SnapAlbum a = new SnapAlbum();
    	    	a.put("id", id);
    			a.put("type", "folder");
    			a.put("title", data.getStringExtra("title"));
    	    	SnapAlbum [] albums = new SnapAlbum[] { a };
    			Spinner spinner = (Spinner)findViewById(R.id.galleries);
    			spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, m_account), albums));
    			spinner.setSelection(0);
    			m_selectedId = id;
    			}
        	}
    		
		
	    super.onActivityResult(requestCode, resultCode, data);
	    }

	@Override
	public void stopProgress()
		{
		// dismiss may throw once the window is gone, so the error is only logged; clearing the
		// field makes later calls do nothing.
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
	public void setProgress(MaterialDialog dialog)
		{
		m_progressDialog = dialog;
		}
	

	@Override
	protected void onPause()
		{
		// Dismisses any open progress dialog before the activity leaves the foreground.
		stopProgress();
		super.onPause();
		}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
	    switch (item.getItemId())
	    	{
	    	case android.R.id.home:
	    		finish();
	    		return (true);
	    	default:
	    		return super.onOptionsItemSelected(item);
	    	}
		}
	}
