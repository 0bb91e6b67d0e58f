/*
 * Fetches the comments for an album or a single image on a background thread, then opens
 * CommentsActivity with them. The constructor records whether the target is an album, which is the
 * case when no image is given. doInBackground asks Bravazo for the comments and keeps any failure
 * in m_exception. onPostExecute runs on the UI thread: it stops the hosting activity's progress
 * indicator, then either shows an error dialog for a failed fetch or builds and starts the
 * comments intent.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.gfolio.CommentsActivity;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapComment;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.List;

public class ShowImageCommentsAsyncTask extends CustomAsyncTask<Object, Void, List<SnapComment>> {
	private Activity				m_activity	= null;
	private String					m_id		= null;
	private Bravazo				m_bravazo	= null;
	private SnapAlbum				m_album		= null;
	private SnapImage				m_image		= null;
	private boolean					m_isAlbum	= false;
	private UserException			m_exception	= null;

	public ShowImageCommentsAsyncTask(Activity activity, SnapAlbum album, SnapImage image, Bravazo bravazo, String id) {
		m_activity = activity;
		m_id = id;
		m_bravazo = bravazo;
		// A null image means the comments belong to the album identified by id rather than to one
		// image; this flag goes straight to getComments.
		m_isAlbum = image == null;
		m_image = image;
		m_album = album;
	}

	@Override
	protected List<SnapComment> doInBackground(Object... params) {
		try {
			Log.w(Constants.LOG_TAG, "doInBackground for getImageAsyncTask for " + m_id);
			if (!isCancelled()) {
				List<SnapComment> comments = m_bravazo.getComments(m_activity, m_isAlbum, m_id, 0);
				return comments;
			}
		}
		catch (UserException e) {
			// A UserException already carries user-facing text, so it is kept unchanged.
			m_exception = e;
		}
		catch (Throwable e) {
			Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask", e);
			// Any other failure is logged and replaced by a generic message, so onPostExecute can
			// always call getResourceText on m_exception.
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<SnapComment> list) {
		// The progress indicator is stopped before the cancellation check, so it is also hidden
		// when the task was cancelled.
		if (m_activity instanceof IProgress) {
			((IProgress) m_activity).stopProgress();
		}
		if (isCancelled()) {
			return;
		}
		Log.w(Constants.LOG_TAG, "doPostExecute for ShowImageComments for " + m_id);
		if (list == null && m_exception != null) {
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			return;
		}

		if (isCancelled() == false) {
			final SnapComment[] comments = new SnapComment[list.size()];

			Intent intent = new Intent();
			intent.setClass(m_activity, CommentsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			list.toArray(comments);
			intent.putExtra("comments", comments);
			intent.putExtra("account", m_bravazo.getAccount());
			// Image-specific extras are added only for an image target; if building them throws,
			// the stack trace is printed and the activity still starts with the comments and
			// account alone.
			if (m_image != null) {
				try {
					intent.putExtra("album", m_album);
					intent.putExtra("image", m_image);
					intent.putExtra("photo", (String) m_image.get("id"));
					intent.putExtra("filename", m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_id, m_image.getURLForType(m_activity, "album"), true));
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			m_activity.startActivity(intent);
		}
	}
}
