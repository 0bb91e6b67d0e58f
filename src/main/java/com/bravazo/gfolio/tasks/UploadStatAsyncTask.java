/*
 * Reads the account's upload bandwidth from a JSON response and passes it to UploadActivity's
 * setLimit on the UI thread, or shows a stored error as a timed message.
 */
package com.bravazo.gfolio.tasks;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.UploadActivity;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatAsyncTask extends CustomAsyncTask<Object, Void, JSONObject>
{
	private UploadActivity	m_activity	= null;
	private Bravazo	m_flickr	= null;
	private UserException	m_exception	= null;
	public UploadStatAsyncTask(UploadActivity activity, Bravazo flickr)
	{
		m_activity = activity;
		m_flickr = flickr;
	}
	
	@Override
	protected void onPostExecute(JSONObject response)
	{
		// The progress indicator stops even if the task was cancelled.
		m_activity.stopProgress();
		
		if (isCancelled())
			return;
		
		if (m_exception != null)
		{
			Constants.showError(m_activity, m_exception.getResourceText(), Constants.DURATION_ERROR);
		}
		else if (!isCancelled() && response != null)
		{
			try
			{
				// The expected shape is {"user":{"bandwidth":{"remainingkb":n,"maxkb":m}}}; a
				// missing key throws and the limit is left unchanged.
				JSONObject user = response.getJSONObject("user");
				JSONObject bandwidth = user.getJSONObject("bandwidth");
				long remainingkb = bandwidth.getLong("remainingkb");
				long maxkb = bandwidth.getLong("maxkb");
				// setLimit takes the maximum first and the remaining amount second.
				m_activity.setLimit(maxkb, remainingkb);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	@Override
	protected JSONObject doInBackground(Object... params)
	{
	    return null;
	}
}
