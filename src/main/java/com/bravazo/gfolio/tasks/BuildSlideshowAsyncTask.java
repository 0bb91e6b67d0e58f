/*
 * Starts a slideshow for a GalleryActivity from a single album, passed in the activity's intent
 * under multiSlideshowAlbum, or else from the full non-recursive album list. In both cases a
 * StartSlideshowTask is built, and its doInBackground and then its onPostExecute are called
 * directly inside this task's background work. Failures are kept in a field, so onPostExecute
 * either shows an error dialog or tells the activity the slideshow albums were loaded.
 */
package com.bravazo.gfolio.tasks;

import android.content.Intent;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.List;

public class BuildSlideshowAsyncTask extends CustomAsyncTask<Object, Void, Object> {
	private GalleryActivity m_activity = null;
	private Bravazo m_bravazo = null;
	private UserException m_exception = null;

	public BuildSlideshowAsyncTask(GalleryActivity activity) {
		m_activity = activity;
		m_bravazo = Bravazo.INSTANCE;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			// A task cancelled before this point does nothing, and onPostExecute then returns
			// early.
			if (!isCancelled()) {
				Intent currentIntent = m_activity.getIntent();
				if (currentIntent != null) {
					SnapAlbum multiSlideshowAlbum = (SnapAlbum)currentIntent.getSerializableExtra("multiSlideshowAlbum");
					if (multiSlideshowAlbum != null) {
						List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
						albums.add(multiSlideshowAlbum);
						StartSlideshowTask task = new StartSlideshowTask(m_activity, m_bravazo, albums, false, true);
						task.doInBackground();
						task.onPostExecute(null);
						// Returning here skips fetching the full album list.
						return null;
					}
				}
				SnapAlbum albums[] = m_bravazo.getAlbums(m_activity, 0, false);
				List<SnapAlbum> albumList = new ArrayList<SnapAlbum>(albums.length);
				for (SnapAlbum album : albums)
					albumList.add(album);
				StartSlideshowTask task = new StartSlideshowTask(m_activity, m_bravazo, albumList, false, true);
				task.doInBackground();
				task.onPostExecute(null);
			}
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable t) {
			Bravazo.log("Exception during BuildSlideshowAsyncTask", t);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Progress is stopped before the cancel check so that the indicator is cleared even for a
		// cancelled task.
		m_activity.stopProgress();
		if (isCancelled())
			return;
		if (m_exception != null) {
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (!isCancelled()) {
			m_activity.onLoadSlideshowAlbums();
		}
	}
}
