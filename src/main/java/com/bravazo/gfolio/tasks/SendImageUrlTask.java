/*
 * Shortens a URL in the background and offers the result through the system share chooser as plain
 * text. A failure becomes a generic UserException and an error dialog instead.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class SendImageUrlTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity	m_activity	= null;
	private View		m_view		= null;
	private UserException	m_exception	= null;
	private String m_url = null;

	public SendImageUrlTask(Activity activity, String url)
	{
		m_activity = activity;
		m_url = url;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (isCancelled())
				return null;
			
			// Returning here hands the shortened value to onPostExecute; the final return null is
			// reached only after an exception.
			return SnapImageOperations.shorten(m_url);
			
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception happend during PlayVideoTask", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;

	}

	protected void onPostExecute(Object image)
	{
		((IProgress) m_activity).stopProgress();

		if (isCancelled())
			return;

		if (m_exception != null)
		{
			// The dialog detail is the first non-null of the cause's localized message, its
			// message and its toString.
			String extra = null;
			if (m_exception.getCause() != null)
			{
				extra = m_exception.getCause().getLocalizedMessage();
				if (extra == null)
				{
					extra = m_exception.getCause().getMessage();
					if (extra == null)
						extra = m_exception.getCause().toString();
				}
			}
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), extra);
		}
		else if (!isCancelled())
		{
			// A null result with no recorded exception opens nothing.
			if (image != null)
			{
				// The chooser title comes from the menu_send string resource, and the shared text
				// is the result's toString.
				String title = m_activity.getResources().getString(R.string.menu_send);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, image.toString());
				m_activity.startActivity(Intent.createChooser(sendIntent, title));
			}
		}
	}
}
