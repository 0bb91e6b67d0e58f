/*
 * Logs the user out on a worker thread by deleting downloads, removing the saved account file and
 * logging out of the Facebook SDK. It then restarts the app at SelectAlbumActivity. Errors are
 * only logged, and the first one skips the remaining steps, but navigation always happens.
 */
package com.bravazo.gfolio.tasks;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SettingsActivity;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.AccountFile;

public class LogoutFacebookAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private SettingsActivity		m_activity = null;

	public LogoutFacebookAsyncTask(SettingsActivity activity)
	{
		m_activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			// Calling doInBackground directly runs the deletion on this same thread and in order,
			// rather than as a separate task.
			new DeleteDownloadsAsyncTask(m_activity).doInBackground();
			SDKHelper.deleteFile(m_activity, AccountFile.FILENAME);
			LoginManager.getInstance().logOut();
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		m_activity.stopProgress();
		//
		// Go to the main list of albums activity
		//
		Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
		// NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to settings or
		// earlier screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		m_activity.startActivity(intent);
	}
}
