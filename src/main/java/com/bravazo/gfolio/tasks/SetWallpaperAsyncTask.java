/*
 * Loads an album image as a bitmap in the background and sets it as the device wallpaper. The
 * background step passes the album id, image id and URL to m_bravazo.getImage and returns its
 * bitmap, keeping any error in m_exception. The result step stops progress. It shows an error
 * dialog when no bitmap came back, and otherwise hands the bitmap to WallpaperManager.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.IOException;

public class SetWallpaperAsyncTask extends CustomAsyncTask<Object, Void, Bitmap>
{
	/**
	 * Typed as IProgress but cast to Activity for getImage, the dialog and WallpaperManager, so
	 * the object passed in must be both.
	 */
	private IProgress	m_activity	= null;
	private Bravazo	m_bravazo	= null;
	private SnapAlbum	m_album		= null;
	private SnapImage	m_image		= null;
	private String		m_url		= null;
	private UserException	m_exception	= null;

	public SetWallpaperAsyncTask(IProgress activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String url)
	{
		Log.w(Constants.LOG_TAG, "Creating new setWallpaperAsyncTask for " + image.get("id"));
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_url = url;
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		try
		{
			Bravazo.log("doInBackground for getImageAsyncTask for " + m_image.get("id"));
			String imageID = (String) m_image.get("id");

			if (isCancelled())
				return null;

			return m_bravazo.getImage(((Activity) m_activity).getBaseContext(), (Activity) m_activity, this, null, (String) m_album.get("id"), imageID, m_image, m_url, -1, false);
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

	protected void onPostExecute(Bitmap bmp)
	{
		// Must always do this - don't use isCancelled here
		m_activity.stopProgress();

		if (isCancelled())
			return;

		Bravazo.log("doPostExecute for setWallpaperAsyncTask for " + m_image.get("id"));
		// The dialog appears only when there is no bitmap and an exception was recorded; a null
		// bitmap with no exception falls to the next branch and is only logged.
		if (bmp == null && m_exception != null)
		{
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
			Constants.showOKDialog((Activity) m_activity, R.string.dialog_error, m_exception.getResourceText(), extra);
		}
		else if (!isCancelled())
		{
			Bravazo.log("doPostExcecute setting bitmap for " + m_image.get("id"));
			if (bmp == null)
			{
				Bravazo.log("doPostExecute is setting a null bitmap!!!");
				return;
			}
			// A recycled bitmap can no longer be drawn, so it is logged and skipped rather than
			// passed to setBitmap.
			if (bmp.isRecycled())
			{
				Bravazo.log("doPostExecute is setting a recycled bitmap!!!");
				return;
			}
			WallpaperManager myWallpaperManager = WallpaperManager.getInstance((Activity) m_activity);
			try
			{
				// An IOException from setBitmap is only logged, so the user sees no error.
				myWallpaperManager.setBitmap(bmp);
				m_activity.stopProgress();
				
			}
			catch (IOException e)
			{
				Bravazo.log("", e);
			}
		}
	}
}
