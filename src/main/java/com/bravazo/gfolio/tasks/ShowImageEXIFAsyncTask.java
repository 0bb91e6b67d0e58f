/*
 * Builds EXIF information for one image in the background, then opens InfoActivity to show it.
 * doInBackground resolves the image's file URL through Bravazo from the album id, the image id and
 * the image's "image"-type URL, and wraps that URL in a SnapEXIF. onPostExecute casts the activity
 * to IProgress to stop its progress indicator, so the activity must implement it. It then passes
 * the account, image, EXIF and file URL as extras.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.InfoActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapEXIF;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

public class ShowImageEXIFAsyncTask extends CustomAsyncTask<Object, Void, SnapEXIF> {
	private Activity			m_activity	= null;
	private String				m_id		= null;
	private Bravazo			m_bravazo	= null;
	private String				m_json		= null;
	private SnapAlbum			m_album		= null;
	private SnapImage			m_image		= null;
	private UserException		m_exception	= null;

	public ShowImageEXIFAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String id) {
		m_activity = activity;
		m_id = id;
		m_album = album;
		m_image = image;
		m_bravazo = bravazo;
	}

	@Override
	protected SnapEXIF doInBackground(Object... params) {
		return new SnapEXIF(m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_id, m_image.getURLForType(m_activity, "image"), false));
	}

	@Override
	protected void onPostExecute(SnapEXIF exif) {
		((IProgress) m_activity).stopProgress();
		if (isCancelled()) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(m_activity, InfoActivity.class);
		intent.putExtra("account", m_bravazo.getAccount());
		intent.putExtra("image", m_image);
		intent.putExtra("EXIF", exif);
		try {
			// The same file URL is resolved again for the "filename" extra; if this throws, the
			// trace is printed and InfoActivity starts without that extra.
			intent.putExtra("filename", m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_id, m_image.getURLForType(m_activity, "image"), false));
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		// On API levels above 16 the activity opens with a slide-up enter animation and no exit
		// animation; on older levels it starts with the default transition.
		if (Build.VERSION.SDK_INT > 16) {
			Bundle bndlAnimation =
					ActivityOptions.makeCustomAnimation(m_activity, R.anim.slide_up,
							0).toBundle();
			m_activity.startActivity(intent, bndlAnimation);
		} else {
			m_activity.startActivity(intent);
		}
	}
}
