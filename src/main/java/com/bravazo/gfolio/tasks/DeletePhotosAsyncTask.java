/*
 * Deletes a list of images one at a time on a background thread, showing "Deleting photo n of
 * total" in the supplied MaterialDialog before each one. The first failure ends the loop, and
 * images deleted before it stay deleted. onPostExecute stops progress, then shows an error dialog
 * or asks the activity to refresh. The activity must implement IProgress, and IRefresh as well on
 * success.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.IRefresh;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.List;

public class DeletePhotosAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity				m_activity	= null;
	private Bravazo				m_bravazo	= null;
	private boolean					m_album		= false;
	private List<SnapImage>			m_images		= null;
	private MaterialDialog			m_progress	= null;
	private UserException			m_exception	= null;
	private int						m_count		= 1;
	
	public DeletePhotosAsyncTask(Activity activity, Bravazo bravazo, List<SnapImage> images, MaterialDialog progress) 
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_images = images;
		m_progress = progress;
	}

	protected Object doInBackground(Object... argument) 
	{
		try
		{
    		if (isCancelled() == false)
    		{
    			// The counter is 1-based and reset for each run, so the first message reads
    			// "Deleting photo 1 of N".
    			m_count = 1;
        		for (final SnapImage image : m_images)
        		{
        			// Dialog content must be changed on the UI thread, so the update is posted
        			// there instead of being applied from this worker thread.
        			m_activity.runOnUiThread(new Runnable() {
						public void run() {
		        			m_progress.setContent("Deleting photo " + m_count + " of " + m_images.size() + "...");
						}
        			});
        			// A failure here leaves the loop, so the remaining images are not attempted.
        			SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), (String)image.get("id"));
        			m_count++;
        		}
    		}
		}
		catch (UserException e)
		{
			m_exception = e;			
		}
        catch (Throwable e)
        {
        	Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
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
			((IRefresh)m_activity).refresh();
		}
	}
}
