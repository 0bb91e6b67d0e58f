/*
 * Creates a new album under a parent album on a background thread, then reports the result to the
 * calling activity. doInBackground stores the new album id in m_id. If the activity was launched
 * with a "refresh" extra, it also reloads either the parent album's images or the album list. Any
 * failure is kept in m_exception instead of being thrown, so onPostExecute on the UI thread can
 * show an error dialog, or else return the id and title with RESULT_CREATED and finish the
 * activity. The activity must implement IProgress, because onPostExecute casts it to that type.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class CreateAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity				m_activity	= null;
	private Bravazo				m_bravazo	= null;
	private String					m_title		= null;
	private SnapAlbum			m_parentAlbum		= null;
	private UserException			m_exception	= null;
	private String					m_id 		= null;
	
	public CreateAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum parentAlbum, String title) 
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_title = title;
		m_parentAlbum = parentAlbum;
	}

	protected Object doInBackground(Object... argument) 
	{
		try
		{
    		if (isCancelled() == false)
    		{
    			// m_id is written here on the worker thread and read later by onPostExecute, which
    			// builds the result intent from it.
    			m_id = SnapAlbumOperations.create(m_activity.getBaseContext(), m_bravazo.getAccount(), (String)m_parentAlbum.get("id"), m_title);
    			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
    			// The starting location defaults to "/" when the preference is unset, and it
    			// chooses which reload runs below.
    			String startingLocation = preferences.getString("startingLocation", "/");
    			Intent sendingIntent = m_activity.getIntent();
    			if (sendingIntent != null && sendingIntent.hasExtra("refresh"))
    			{
    				String id = (String)m_parentAlbum.get("id");
    				// Example: a parent id "abc" with a starting location of "/" reloads that
    				// album's images; a parent id equal to the starting location, or a null id,
    				// reloads the album list instead.
    				if (id != null && !id.equals(startingLocation))
    					m_bravazo.getImages(m_activity, m_parentAlbum, 0, true, null);
    				else
    					m_bravazo.getAlbums(m_activity, 0, true);
    			}
    		}
		}
		catch (UserException e)
		{
			m_exception = e;			
		}
        catch (Throwable e)
        {
			Bravazo.log("", e);
			// Any non-UserException failure is logged and replaced by a generic unexpected-error
			// message, so onPostExecute only ever has to deal with a UserException.
			m_exception = new UserException(R.string.error_unexpected);
        }
		return null;
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		((IProgress)m_activity).stopProgress();	
		// Progress is stopped before the cancel check, so the indicator is cleared even when the
		// task was cancelled.
		if (isCancelled())
			return;
			
		if (m_exception != null)
		{
			String detail = null;
			// The dialog detail falls back from the cause's localized message, to its plain
			// message, to its toString; it stays null when there is no cause.
			if (m_exception.getCause() != null)
			{
				detail = m_exception.getCause().getLocalizedMessage();
				if (detail == null)
				{
					detail = m_exception.getCause().getMessage();
					if (detail == null)
						detail = m_exception.getCause().toString();
				}
			}
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), detail);
		}
		else
		{
			if (!isCancelled())
			{
		    	Intent resultIntent = new Intent();
		    	resultIntent.putExtra("id", m_id);
		    	resultIntent.putExtra("title", m_title);
				m_activity.setResult(Constants.RESULT_CREATED, resultIntent);
				m_activity.finish();
			}
		}
	}
}
