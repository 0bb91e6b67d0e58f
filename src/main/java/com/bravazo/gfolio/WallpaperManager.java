/*
 * Starts setting an image as the device wallpaper. It shows a progress dialog titled with the app
 * name, launches SetWallpaperAsyncTask with the image's "image" URL, and returns the dialog to the
 * caller.
 */
package com.bravazo.gfolio;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.SetWallpaperAsyncTask;

public class WallpaperManager
{
    public static MaterialDialog setWallpaper(final Activity activity, final Bravazo bravazo, final SnapAlbum album, final SnapImage image) 
	{
		android.app.WallpaperManager wpm = android.app.WallpaperManager.getInstance(activity);

		int height = wpm.getDesiredMinimumHeight();
		int width = wpm.getDesiredMinimumWidth();

		final String id = (String)image.get("id");
		String url = image.getURLForType(activity, "image");
		
		String loading = activity.getResources().getString(R.string.loading);
		final String app = activity.getResources().getString(R.string.app_name);
		final MaterialDialog dialog = MyProgressDialog.show(activity, app, loading, true, false);
		
		// The activity is cast to IProgress, so callers must pass an activity that implements it
		// or a ClassCastException is thrown.
		new SetWallpaperAsyncTask((IProgress)activity, bravazo, album, image, url).execute();

        return dialog;
	}

}
