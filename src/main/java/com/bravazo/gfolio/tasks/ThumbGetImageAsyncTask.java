/*
 * Loads a thumbnail bitmap for an ImageView by delegating to a CommonGetImageAsyncTask, with an
 * optional rounded-corner step. The constructor clears the view and shows a placeholder, either a
 * rounded drawable or a color drawable picked per view, and then creates the delegate.
 * doInBackground and onPostExecute forward to that delegate, rounding the bitmap in between when
 * requested.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

public class ThumbGetImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> {
	private CommonGetImageAsyncTask	m_task		= null;
	private boolean					mRounded	= false;

	public ThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView holder, SnapAlbum album, SnapImage image, String target, int time, boolean rounded) {
		if (holder != null) {
			holder.setImageBitmap(null);
			mRounded = rounded;
			holder.setVisibility(View.VISIBLE);
			if (mRounded) {
				holder.setImageResource(R.drawable.rounded_thumbnail);
			}
			else {
				// placeholder color chosen from the view's hash code
				switch (holder.hashCode() % 5) {
				// A negative hash code gives a negative remainder, so no case matches and the view
				// stays cleared.
				case 0:
					holder.setImageDrawable(new ColorDrawable(0xFF363636));
					break;
				case 1:
					holder.setImageDrawable(new ColorDrawable(0xFF1C1C1C));
					break;
				case 2:
					holder.setImageDrawable(new ColorDrawable(0x00000000));
					break;
				case 3:
					holder.setImageDrawable(new ColorDrawable(0xFF0D0D0D));
					break;
				case 4:
					holder.setImageDrawable(new ColorDrawable(0xFF0A0A0A));
					break;
				}
			}
		}
		// The delegate is created even for a null holder, so the image still loads; only the
		// placeholder step is skipped.
		m_task = new CommonGetImageAsyncTask(this, activity, bravazo, holder, album, image, target, time);
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap bitmap = m_task.doInBackground(params);
		// Rounding happens on the background thread, and only when the delegate returned a bitmap.
		if (mRounded && bitmap != null) {
			bitmap = Bravazo.getRoundedCornerBitmap(m_task.m_activity, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		m_task.onPostExecute(bitmap);
	}
}
