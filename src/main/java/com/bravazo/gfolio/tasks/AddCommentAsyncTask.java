/*
 * Posts a comment on the item with the given id using the Bravazo instance's account, then either
 * shows the error or closes the activity with RESULT_OK. doInBackground stores any failure in
 * m_exception, which onPostExecute reads; the activity must implement IProgress.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapCommentOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class AddCommentAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity      m_activity = null;
	private Bravazo      m_bravazo = null;
	private String        m_comment = null;
	private String        m_id = null;
	private UserException m_exception = null;

	public AddCommentAsyncTask(Activity activity, Bravazo bravazo, String id, String comment)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_comment = comment;
		m_id = id;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			// A cancelled task skips the call to SnapCommentOperations.
			if (!isCancelled())
				SnapCommentOperations.addComment(m_activity.getBaseContext(), m_bravazo.getAccount(), m_id, m_comment);
		}
		catch (UserException e)
		{
			// A UserException from the operation keeps its own message text.
			m_exception = e;
		}
		catch (Throwable t)
		{
			Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask", t);
			// Any other failure becomes a generic UserException, so onPostExecute always has
			// resource text to show.
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress)m_activity).stopProgress();
		if (m_exception != null)
		{
			Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
		}
		else
		{
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}

}
