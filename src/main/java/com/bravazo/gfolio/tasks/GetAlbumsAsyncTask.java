/*
 * Loads the album list for a SelectAlbumActivity off the main thread and installs it in the
 * activity's list. The constructor turns on the activity's indeterminate progress. doInBackground
 * asks the activity's Bravazo object for either one contact's albums or the account's own albums,
 * and any failure becomes a UserException kept in m_exception. onPostExecute stops the progress,
 * then either shows an error dialog or fills the list, starts SyncService and refreshes the
 * options menu.
 */
package com.bravazo.gfolio.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.adapters.CategoriesListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

public class GetAlbumsAsyncTask extends AsyncTask<Object, Void, SnapAlbum[]>
{
	private SelectAlbumActivity m_activity = null;
	/**
	 * Passed as the last argument of both fetch calls.
	 */
	private boolean m_refresh = false;
	/**
	 * When true and the activity already has an adapter, that adapter is refilled instead of being
	 * replaced.
	 */
	private boolean m_invalidate = false;
	private UserException m_exception = null;
	
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, boolean invalidate)
	{
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
		// Progress is switched on by whichever thread constructs the task; onPostExecute switches
		// it off through stopProgress.
		m_activity.setProgressBarIndeterminateVisibility(true);
	}
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh)
	{
		this(activity, refresh, false);
	}
	
    @Override
    protected SnapAlbum[] doInBackground(Object... dummy) 
    {
    	SnapAlbum[] albums = null;
    	try
    	{
    		// A non-null contact album means a contact's albums are shown, looked up by that
    		// album's "id" entry; otherwise the account's own albums are fetched with 0 as the
    		// second argument.
    		if (m_activity.getContactAlbum() != null)
    			albums = m_activity.getBravazo().getContactAlbums(m_activity, (String)m_activity.getContactAlbum().get("id"), m_refresh);
    		else
    			albums = m_activity.getBravazo().getAlbums(m_activity, 0, m_refresh);
        }
    	catch(UserException e)
    	{
    		Bravazo.log("Exception while loading albums: ", e);
        	m_exception = e;
    	}
    	catch(Throwable c)
    	{
    		Bravazo.log("Exception happend during getAlbumsAsyncTask", c);
    		// Any other throwable becomes a generic UserException, so onPostExecute always has
    		// resource text to show.
    		m_exception = new UserException(R.string.error_unexpected);
    	}
    	return albums;
    }

    @Override
    protected void onPostExecute(SnapAlbum[] albums) 
    {
    	m_activity.stopProgress();

    	// An error dialog is shown only when no array came back; the cause detail falls back from
    	// localized message to message to toString, so a cause whose messages are both null still
    	// shows its class text.
    	if (albums == null && m_exception != null)
    	{
    		String cause = null;
    		if (m_exception.getCause() != null)
    		{
    			cause = m_exception.getCause().getLocalizedMessage();
    	    	if (cause == null)
    	    		cause = m_exception.getCause().getMessage();
    	    	if (cause == null)
    	    		cause = m_exception.getCause().toString();
    		}
    		Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), cause);
    	}
    	else if (albums == null)
    		Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
    	else
    	{
    		// With invalidation, the current adapter keeps its place in the list and only its data
    		// changes.
    		if (m_invalidate && m_activity.getListAdapter() != null)
    		{
    			if (m_activity.getListAdapter() instanceof AlbumListAdapter)
    			{
		    		AlbumListAdapter adapter = (AlbumListAdapter)m_activity.getListAdapter();
		    		// notifyDataSetChanged is called here only when setAlbums returns false; a
		    		// true result skips it.
		    		if (!adapter.setAlbums(albums))
		    			adapter.notifyDataSetChanged();
    			}
    			else
    			{
    				// Any adapter that is not an AlbumListAdapter is cast to CategoriesListAdapter
    				// and is always notified.
    				CategoriesListAdapter adapter = (CategoriesListAdapter)m_activity.getListAdapter();
    				adapter.setAlbums(albums);
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else
    		{
    			m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_activity.getBravazo(), albums));
    		}
    		// Any failure to start SyncService is caught and dropped, so checkDialog and the menu
    		// refresh still run.
    		try
    		{
        		Intent intent = new Intent();
        		intent.setClass(m_activity, SyncService.class);
        		m_activity.startService(intent);
    		}
    		catch (Throwable t)
    		{
    			
    		}
    		m_activity.checkDialog();
    		SDKHelper.invalidateOptionsMenu(m_activity);
    	}
    }
}
