/*
 * Lets the user pick the folder the slideshow reads from, kept in the "slideshowLocation"
 * preference with "/" as default. The spinner never opens its own dropdown: a touch launches
 * AlbumSelector, and a successful result replaces the spinner's adapter with a one-item list for
 * the returned folder. The current id is tracked in m_selectedId, and Save decodes the selected
 * item's id and writes it back. A progress dialog handed in through IProgress is dismissed when
 * the screen pauses.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

public class SlideshowLocationActivity extends SnapCompatLockActivity implements IProgress
{
	private String			m_slideshowLocation = null;
	private MaterialDialog 	m_progressDialog = null;
	/**
	 * Blocks a second AlbumSelector launch while one is already open; set on touch and cleared
	 * when the selector's result arrives.
	 */
	private boolean 		m_waitingForResult = false;
	private String			m_selectedId = null;
	private Bravazo		m_bravazo = null;

	
	public void onStart() 
	{
		super.onStart();
	}
	
	
	public void onStop() 
	{
		super.onStop();
	}

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshowlocation);
		
	    SDKHelper.homeUp(this);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		m_slideshowLocation = prefs.getString("slideshowLocation", "/");
		Account account = Account.restore(this);
		m_bravazo = Bravazo.getInstance(this, account);
		
		final Spinner galleries = (Spinner)findViewById(R.id.galleries);
		
		galleries.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
			    // The action is masked so pointer-index bits are ignored and only a first finger
			    // down counts; returning true consumes it so the spinner's own popup does not
			    // open, while other events return false and reach the spinner.
			    if (!m_waitingForResult && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
			    {
					m_waitingForResult = true;
				    Intent albumSelectorIntent = new Intent();
				    albumSelectorIntent.setClass(SlideshowLocationActivity.this, AlbumSelector.class);
				    // m_selectedId holds an encoded id, so the selector receives a plain path; for
				    // example "%2FPhotos" is sent as "/Photos".
				    albumSelectorIntent.putExtra("path", Uri.decode(m_selectedId));
				    startActivityForResult(albumSelectorIntent, a_requestAlbumSelect);
				    return true;
				}
			    return false;
			}
			
		});
		// The initial item comes from the stored path: the id is URI-encoded while path and title
		// keep the raw text, e.g. "/Photos" gives id "%2FPhotos" and title "/Photos".
		SnapAlbum album = new SnapAlbum();
		album.put("id", Uri.encode(m_slideshowLocation));
		album.put("path", m_slideshowLocation);
		album.put("type", "folder");
		album.put("title", m_slideshowLocation);
		SnapAlbum[] albums = new SnapAlbum[1];
		albums[0] = album;
		galleries.setAdapter(new AlbumListAdapter(this, m_bravazo, albums));
		m_selectedId = Uri.encode(m_slideshowLocation);
		
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v)
			{
				SnapAlbum selected = (SnapAlbum)galleries.getSelectedItem();
				
				SharedPreferences.Editor	edit = prefs.edit();
				// The spinner item's id is decoded before storing, so an id of "%2FPhotos" is
				// saved as "/Photos".
				edit.putString("slideshowLocation", Uri.decode((String) selected.get("id")));
				SDKHelper.commit(edit);
				
				finish();
			}
		});
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cleared for any result code, including a cancel, so the next touch can open the selector
		// again.
		if (requestCode == a_requestAlbumSelect)
			m_waitingForResult = false;
		if (requestCode == a_requestExit && resultCode == RESULT_OK)
		{
			finish();
		}
		else if (requestCode == a_requestAlbumSelect && resultCode == RESULT_OK)
		{
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String id = data.getStringExtra("id");
			// When the selector returns no id, the starting location preference is used instead,
			// or "root" if that is unset.
			if (id == null)
				id = prefs.getString("startingLocation", "root");
			
			if (id != null)
			{
				SnapAlbum album = new SnapAlbum();
				album.put("id", id);
				album.put("type", "folder");
				album.put("title", data.getStringExtra("title"));
				SnapAlbum[] albums = new SnapAlbum[1];
				albums[0] = album;
				Spinner galleries = (Spinner)findViewById(R.id.galleries);
				Account account = Account.restore(this);
				galleries.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, account), albums));
				// Selecting position 0 of the new one-item adapter makes getSelectedItem in the
				// Save handler return the folder just picked.
				galleries.setSelection(0);
				m_selectedId = id;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A failing dismiss is logged and ignored; the field is cleared either way, so later calls do
	 * nothing.
	 */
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
				// ignore 
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dlg)
	{
		m_progressDialog = dlg;
	}
    @Override
    protected void onPause() 
    {
    	// Any progress dialog is dismissed before the activity pauses so it does not stay attached
    	// to a window going into the background.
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
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * A RESULT_OK for a_requestExit closes this screen; a_requestAlbumSelect marks results coming
     * back from AlbumSelector.
     */
    private static final int a_requestExit = 98;
    private static final int a_requestAlbumSelect = 206;
}
