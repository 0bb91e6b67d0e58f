/*
 * Deletes a single album or a single image, chosen by m_album, using the given id on a background
 * thread. Failures are kept in m_exception for onPostExecute, which stops progress and then either
 * shows an error dialog or updates the screen. The activity must implement IProgress, and also
 * IRefresh on every success path except deleting an album from a ThumbnailActivity.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.IRefresh;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class DeleteAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity				m_activity	= null;
	private Bravazo				m_bravazo	= null;
	private boolean					m_album		= false;
	private String					m_id 		= null;
	private UserException			m_exception	= null;
	
	public DeleteAsyncTask(Activity activity, Bravazo bravazo, boolean album, String id) 
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_id = id;
	}

	protected Object doInBackground(Object... argument) 
	{
		try
		{
    		if (isCancelled() == false)
    		{
    			if (m_album)
					SnapAlbumOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), m_id);
    			else
    				SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), m_id);
    		}
		}
		catch (UserException e)
		{
			m_exception = e;			
		}
        catch (Throwable e)
        {
			Bravazo.log("", e);
			// The original throwable is kept as the cause, so the error dialog can show its
			// message as detail.
			m_exception = new UserException(R.string.error_unexpected, e);
        }
		return null;
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		((IProgress)m_activity).stopProgress();	
		if (isCancelled())
			return;
			
		if (m_exception != null)
		{
			String detail = null;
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
				// A ThumbnailActivity that was showing the deleted album is closed with
				// RESULT_REFRESH so its caller reloads; in every other case the activity refreshes
				// in place.
				if (m_album && m_activity instanceof ThumbnailActivity)
				{
					m_activity.setResult(Constants.RESULT_REFRESH);
					m_activity.finish();
				}
				else
					((IRefresh)m_activity).refresh();
			}
		}
	}
}
