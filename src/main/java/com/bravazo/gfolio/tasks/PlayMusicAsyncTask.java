/*
 * Restores the saved account, logs in, looks up a Drive file's download URL on a worker thread,
 * and passes the id and URL to GalleryActivity.playMusic. Any failure is only logged and returns
 * null, so nothing plays.
 */
package com.bravazo.gfolio.tasks;

import android.net.Uri;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

public class PlayMusicAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	private GalleryActivity			m_activity	= null;
	private String mId = null;

	public PlayMusicAsyncTask(GalleryActivity activity, String id)
	{
		m_activity = activity;
		mId = id;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		try
		{
			if (!isCancelled())
			{
				Account account = Account.restore(m_activity);
				SnapBasicOperations.login(m_activity, account);
				com.google.api.services.drive.Drive drive  = Account.getDrive(m_activity);
				// The id is URL-decoded for the Drive lookup, while playMusic later receives the
				// undecoded mId.
				com.google.api.services.drive.model.File file = drive.files().get(Uri.decode(mId)).execute();
				return file.getDownloadUrl();
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		// After cancellation the URL is dropped and no playback starts.
		if (isCancelled())
		{
			return;
		}

		if (!isCancelled())
		{
			// A null result, from a failure or a cancelled lookup, means no playback is started.
			if (result != null)
			{
				m_activity.playMusic(mId, result);
			}
		}
	}
}
