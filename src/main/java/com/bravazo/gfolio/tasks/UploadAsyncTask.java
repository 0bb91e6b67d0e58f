/*
 * Uploads a local image file to an album through Bravazo on a background thread, then hands the
 * result back to the calling screen on the UI thread. In the background it uploads the file,
 * deletes it locally, and fetches the album list and that album's images again. Any failure is
 * stored in m_exception, a field that doInBackground writes and onPostExecute reads. onPostExecute
 * then shows an error dialog, or returns the filename as the activity result and finishes the
 * activity. The activity must be an UploadActivity, because onPostExecute casts it.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.UploadActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.util.Date;

public class UploadAsyncTask extends CustomAsyncTask<Object, Void, Bitmap>
{
	private Activity	m_activity	= null;
	private Bravazo	m_bravazo	= null;
	private SnapAlbum	m_album		= null;
	private String		m_image		= null;
	private String		m_title		= null;
	private String		m_description	= null;
	private String		m_tags		= null;
	private String		m_filename	= null;
	private boolean		m_isPrivate	= false;
	private boolean		m_isFamily	= false;
	private boolean		m_isFriends	= false;
	private UserException	m_exception	= null;
	private boolean		m_externalLaunch	= false;
	
	public UploadAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends)
	{ 
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;	
		m_title = title;
		m_description = description;
		m_tags = tags;
		m_isPrivate = isPrivate;
		// The upload name comes from the current time in milliseconds, so a time of 12345 gives
		// "12345.jpg".
		m_filename = new Date().getTime() + ".jpg";
		m_isFamily = isFamily;
		m_isFriends = isFriends;
	}
	
	public UploadAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends, String filenameBase)
	{ 
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_title = title;
		m_description = description;
		m_tags = tags;
		// Unlike the other constructor, the caller chooses the name; only ".jpg" is appended, so a
		// base of "photo" gives "photo.jpg".
		m_filename = filenameBase + ".jpg";
		m_externalLaunch = true;
		m_isPrivate = isPrivate;
		m_isFamily = isFamily;
		m_isFriends = isFriends;
	}
    
	@Override
	protected Bitmap doInBackground(Object... params)
	{ 
		try
		{
			if (!isCancelled())
			{
				// The album id is read from the album's "id" entry and cast to String.
				m_bravazo.uploadImage(m_activity.getBaseContext(), m_activity, (String)m_album.get("id"), m_title, m_description, m_tags, m_isPrivate, m_isFamily, m_isFriends, m_filename, m_image);

				// This runs only if uploadImage returns without throwing, so a failed upload
				// leaves the local file in place.
				new File(m_image).delete();
				
				m_bravazo.getAlbums(m_activity, 0, true);
				m_bravazo.getImages(m_activity, m_album, 0, true, m_album.getURL(null));
			}
		}
		catch (UserException exception)
		{ 
			// A UserException is kept as it is, so its own message resource reaches the dialog.
			Log.e(Constants.LOG_TAG, "Exception happend during upload", exception);
			m_exception = exception;
		}
		catch (Throwable t)
		{ 
			Log.e(Constants.LOG_TAG, "Exception happend during upload", t);
			// Any other failure becomes one generic UserException, so onPostExecute only has to
			// handle a single type.
			m_exception = new UserException(R.string.error_unexpected);
		}
        // The result is always null; success or failure is signalled only through m_exception.
        return null; 
    } 

	@Override
	protected void onPostExecute(Bitmap result)
	{ 
		((UploadActivity)m_activity).stopProgress();
		// The progress indicator is stopped before this check, so it is cleared even for a
		// cancelled upload.
		if (isCancelled())
			return;
		
		if (m_exception != null)
		{ 
			// The detail text tries the cause's localized message, then its plain message, then
			// its toString; with no cause it stays null.
			String s = null;
			if (m_exception.getCause() != null)
			{
				s = m_exception.getCause().getLocalizedMessage();
				if (s == null)
				{
					s = m_exception.getCause().getMessage();
					if (s == null)
					{
						s = m_exception.getCause().toString();
					}
				}
			}
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), s);
		}
		else
		{ 
			if (!isCancelled())
			{ 
				// On success the chosen filename goes back under the "filename" extra with
				// RESULT_UPLOADED before the activity closes.
				Intent i = new Intent();
				i.putExtra("filename", m_filename);
				m_activity.setResult(Constants.RESULT_UPLOADED, i);
				m_activity.finish(); 
			}
		}
	}
}
