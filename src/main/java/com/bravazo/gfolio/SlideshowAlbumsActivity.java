/*
 * Lets the user choose whether the slideshow uses every album or only chosen ones, storing the
 * choice as "ssAlbums" (0 for all, 1 for a chosen set). On creation it fetches the album list from
 * the Bravazo instance for the restored account and closes with an error message if that fails.
 * Two radio buttons show or hide the album list and its select buttons. Per-album selection lives
 * in AlbumListAdapter: slideshowLoad fills it, and item taps and the select-all and deselect-all
 * buttons change it, each followed by notifyDataSetChanged so the rows redraw.
 */
package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;

import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

public class SlideshowAlbumsActivity extends AppCompatListActivity implements AdapterView.OnItemClickListener
{
	private Bravazo		m_bravazo = null;
	private SnapAlbum[]		m_albums = null;
	private boolean			m_galleries = true;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.slideshowalbums);	
		final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View mainLayout = findViewById(R.id.mainLayout);
		// The "calibrate" preference gives the same padding on all four sides of the main layout;
		// the default of 0 adds no inset.
		int calibrateSize = prefs.getInt("calibrate", 0);
		mainLayout.setPadding(calibrateSize, calibrateSize, calibrateSize, calibrateSize);
		
	    SDKHelper.homeUp(this);
		getIntent();
		Account account = Account.restore(this);
		m_bravazo = Bravazo.getInstance(this, account);
		try
		{
			m_albums = m_bravazo.getAlbums(this, 0, false);
		}
		catch (UserException e1)
		{
			Constants.showError(this, e1.getResourceText(), Constants.DURATION_ERROR);
			// The return is needed so the rest of onCreate does not run with m_albums still null;
			// no listener or adapter is attached on this path.
			finish();
			return;
		}
		
		RadioButton rb = (RadioButton)findViewById(R.id.allAlbums);
		rb.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.selectButtons).setVisibility(View.GONE);
				getListView().setVisibility(View.GONE);
				SharedPreferences.Editor	edit = prefs.edit();
				edit.putInt("ssAlbums", 0);
				SDKHelper.commit(edit);
			}
		});
		rb = (RadioButton)findViewById(R.id.singleAlbum);
		rb.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.selectButtons).setVisibility(View.VISIBLE);
				getListView().setVisibility(View.VISIBLE);
				SharedPreferences.Editor	edit = prefs.edit();
				edit.putInt("ssAlbums", 1);
				SDKHelper.commit(edit);
				
			}
		});
		
		
		// The stored choice is replayed with performClick, which checks the button and runs the
		// same listener as a tap, so list visibility matches the preference and the same value is
		// written back.
		int album = prefs.getInt("ssAlbums", 0);
		if (album == 0)
			findViewById(R.id.allAlbums).performClick();
		else
			findViewById(R.id.singleAlbum).performClick();
		
		Button button = (Button)findViewById(R.id.selectall);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectAll(true);
			}
		});
		button = (Button)findViewById(R.id.deselectall);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectAll(false);
			}
		});
		getListView().setOnItemClickListener(this);
		// The adapter is created after the list's click listener is set, and slideshowLoad runs
		// only once the adapter is attached, so the list's first draw can show the loaded
		// selection.
		getListView().setAdapter(new AlbumListAdapter(this, m_bravazo, m_albums, true, false));
		((AlbumListAdapter)getListView().getAdapter()).slideshowLoad();
	}
	
	/**
	 * Flips the selection of the tapped row by its position and redraws the list so the new state
	 * shows at once.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		((AlbumListAdapter)getListView().getAdapter()).slideshowToggleSelection(position);
		((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * With true every album is selected, with false every album is deselected; in both cases the
	 * adapter is told to redraw.
	 */
	private void selectAll(boolean all)
	{
		if (all)
		{
			((AlbumListAdapter)getListView().getAdapter()).slideshowSelectAll(true);
			((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}
		else
		{
			((AlbumListAdapter)getListView().getAdapter()).slideshowDeselectAll(true);
			((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}
	}
    
    /**
     * The home-up arrow closes this screen; the selection was already saved by the adapter and the
     * radio listeners.
     */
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
	
}
