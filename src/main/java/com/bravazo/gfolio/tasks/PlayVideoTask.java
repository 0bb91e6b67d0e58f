/*
 * Resolves a playable video URL for a gallery item in the background, then hands it to the list
 * adapter to play. When Constants.fotoFolio is set, the background step asks SnapImageOperations
 * for the Facebook video URL. Otherwise it logs in and reads the Drive file's download URL. Either
 * way the result is stored back in m_url, and any failure becomes a generic UserException. The
 * result step stops the activity's progress. On error it either moves a running slideshow on or
 * shows an error dialog; otherwise it plays the URL.
 */
package com.bravazo.gfolio.tasks;

import android.view.View;

import com.google.api.services.drive.model.File;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.adapters.GalleryListAdapter;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

public class PlayVideoTask extends CustomAsyncTask<Object, Void, Object>
{
	private GalleryActivity				m_activity		= null;
	private GalleryListAdapter			m_adapter		= null;
	private View						m_view			= null;
	/**
	 * Starts as the Drive file id passed to the constructor and is overwritten with the resolved
	 * URL, which the result step passes to playVideo.
	 */
	private String						m_url			= null;
	private UserException				m_exception		= null;
	private SnapImage					m_image			= null;

	public PlayVideoTask(GalleryActivity activity, GalleryListAdapter adapter, View view, String id, SnapImage image)
	{
		m_activity = activity;
		m_adapter = adapter;
		m_view = view;
		m_url = id;
		m_image = image;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (isCancelled())
				return null;
			else if (Constants.fotoFolio)
			{
				m_url = SnapImageOperations.getFacebookVideoURL(m_activity, m_image);
			}
			else
			{
				Account account = m_activity.getBravazo().getAccount();
				SnapBasicOperations.login(m_activity, account);
				com.google.api.services.drive.Drive service = Account.getDrive(m_activity);

				File file = service.files().get(m_url).execute();

				m_url = file.getDownloadUrl();
				Bravazo.log("video url: " + m_url);
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	protected void onPostExecute(Object image)
	{
		// Must always do this - don't use isCancelled here
		m_activity.stopProgress();

		if (isCancelled())
			return;

		if (m_exception != null)
		{
			String extra = null;
			// The dialog's extra detail is the first non-null of the cause's localized message,
			// its message and its toString.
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
			if (m_activity instanceof GalleryActivity && m_activity.isSlideshow())
				m_activity.slideshowNext();
			else
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), extra);

		}
		else if (!isCancelled())
		{
			m_adapter.playVideo(m_view, m_url);
		}
	}
}
