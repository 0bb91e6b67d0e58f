/*
 * Loads either the top-level album list or the images of one album for an AlbumSelector, then
 * fills its list and path labels. The constructor shows the progress indicator. doInBackground
 * picks its branch by whether an album was given and stores its result, or a UserException, in
 * fields. onPostExecute stops progress and reads those fields to show an error dialog or install a
 * list adapter.
 */
package com.bravazo.gfolio.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravazo.gfolio.AlbumSelector;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.adapters.ListItemAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.List;

public class BrowseAlbumsAsyncTask extends AsyncTask<Object, Void, Object> {
	private AlbumSelector m_activity = null;
	private boolean m_invalidate = false;
	/**
	 * Set by doInBackground on failure; when non-null, onPostExecute shows an error dialog instead
	 * of any result.
	 */
	private UserException m_exception = null;
	/**
	 * When null the task lists albums; otherwise it lists this album's images.
	 */
	private SnapAlbum m_album = null;
	private SnapAlbum[] m_albumResult = null;
	private List<SnapImage> m_imageResult = null;

	public BrowseAlbumsAsyncTask(AlbumSelector activity, SnapAlbum currentPath, boolean invalidate) {
		m_activity = activity;
		m_album = currentPath;
		m_invalidate = invalidate;
		// Shown at construction and hidden again in onPostExecute through stopProgress.
		m_activity.setProgressBarIndeterminateVisibility(true);
	}

	public BrowseAlbumsAsyncTask(AlbumSelector activity, SnapAlbum currentPath) {
		this(activity, currentPath, false);
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (m_album == null) {
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_activity);
				// A recursive fetch is requested only when a starting location other than the root
				// is stored: with no preference the default "/" gives false, while "/Travel" gives
				// true.
				boolean recurse = !"/".equals(p.getString("startingLocation", "/"));
				m_albumResult = m_activity.getSmugMug().getAlbums(m_activity, 0, recurse);
			}
			else {
				m_imageResult = m_activity.getSmugMug().getImages(m_activity, m_album, 0, false, null);
			}
		} catch (UserException e) {
			Bravazo.log("Exception while loading albums: ", e);
			m_exception = e;
		} catch (Throwable t) {
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			// Any failure other than UserException is reported with the generic unexpected-error
			// text.
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		m_activity.stopProgress();
		if (m_exception != null) {
			String error = null;
			// Detail text comes from the wrapped cause: its localized message, then its plain
			// message, then toString. With no cause the detail stays null.
			if (m_exception.getCause() != null) {
				error = m_exception.getCause().getLocalizedMessage();
				if (error == null) {
					error = m_exception.getCause().getMessage();
					if (error == null)
						error = m_exception.getCause().toString();
				}
			}

			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), error);
		}
		else {
			if (m_albumResult != null) {
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_activity);
				m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_activity.getSmugMug(), m_albumResult));
				String startingLocationLabel = p.getString("startingLocationLabel", null);
				// Without a stored label the path field shows the root "/".
				String text = startingLocationLabel != null ? startingLocationLabel : "/"; 
				((EditText)m_activity.findViewById(R.id.currentPath)).setText(text);
				((TextView)m_activity.findViewById(R.id.contentsLabel)).setText("Contents of '" + text + "':"); 
			}
			else if (m_imageResult != null) {
				// Outside the root path, a synthetic folder entry with id folderup, copying this
				// album's album value, is inserted at index 0 so it heads the list.
				if (!"/".equals(m_album.get("path"))) {
					SnapImage folderup = new SnapImage();
					folderup.put("id", "folderup");
					folderup.put("type", "folder");
					folderup.put("album", m_album.get("album"));
					m_imageResult.add(0, folderup);
				}
				// The list is copied into an exactly sized array because the adapter takes an
				// array.
				SnapImage[] images = new SnapImage[m_imageResult.size()];
				m_imageResult.toArray(images);
				m_activity.setListAdapter(new ListItemAdapter(m_activity, m_activity.getSmugMug(), m_album, images, true, false));
				((EditText)m_activity.findViewById(R.id.currentPath)).setText((String)m_album.get("title"));
				((TextView)m_activity.findViewById(R.id.contentsLabel)).setText("Contents of '" + m_album.get("title") + "':");
			}
			// Reached only when no error occurred.
			SDKHelper.invalidateOptionsMenu(m_activity);
		}
	}
}
