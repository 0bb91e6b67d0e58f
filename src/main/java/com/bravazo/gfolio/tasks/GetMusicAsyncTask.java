/*
 * Builds the slideshow's music playlist from a Google Drive folder whose id is stored in
 * preferences. doInBackground logs in, lists the folder's non-trashed children, and keeps files
 * whose titles end in an audio extension. It then shuffles them or sorts them by title.
 * onPostExecute hands their URI-encoded ids to the activity. A null result covers both "no folder
 * set" and any error, and shows a not-found message; an empty list shows an empty-folder message.
 */
package com.bravazo.gfolio.tasks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMusicAsyncTask extends GalleryBaseAsyncTask<Object, Void, List<JSONObject>>
{
	GalleryActivity		mActivity = null;
	Bravazo			mBravazo = null;

	public GetMusicAsyncTask(GalleryActivity activity, Bravazo bravazo)
	{
		mActivity = activity;
		mBravazo = bravazo;
	}

	@Override
	protected List<JSONObject> doInBackground(Object... args)
	{
		try {
			SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
			// With no folder stored, the method falls through to return null, which the UI reports
			// as a missing folder.
			String musicId = pm.getString("musicId", null);
			if (musicId != null)
			{
				// Shuffling is the default when the preference was never set.
				boolean random = pm.getBoolean("musicRandom", true);
				List<JSONObject> retval = new ArrayList<JSONObject>();

				// Login must happen before getDrive so the Drive client has the account's
				// credentials.
				SnapBasicOperations.login(mActivity, mBravazo.getAccount());
				Drive drive = Account.getDrive(mActivity);
				String key = null;
				// Drive query syntax: files whose parent is the music folder and that are not in
				// the trash.
				key = "'" + musicId + "' in parents and trashed=false";

	  			Drive.Files.List list = drive.files().list();
	  			// One request is made, returning at most 1000 entries.
	  			list.setMaxResults(1000);
	  			list.setQ(key);
	  			FileList files = list.execute();
	  			// The Drive response is converted to JSON so entries can be read as JSONObjects
	  			// from its "items" array.
	  			JSONObject jsonfilelist = new JSONObject(files.toString());
				JSONArray array = jsonfilelist.getJSONArray("items");

	  			for (int i = 0; i < array.length(); ++i)
	  			{
	  				JSONObject entry = array.getJSONObject(i);
	  				// Titles are URL-decoded and lowercased so the extension test ignores case,
	  				// for example "Song.MP3" matches ".mp3".
	  				String filename = android.net.Uri.decode(entry.getString("title"));
	  				if (filename != null)
	  					filename = filename.toLowerCase();
	  				if (filename != null && (filename.endsWith(".aac") || filename.endsWith(".mp3") || filename.endsWith(".m4a") || filename.endsWith(".wav")))
	  					retval.add(entry);
	  			}
				// A list with zero or one entry needs no ordering.
				if (retval.size() > 1)
				{
					if (random)
						Collections.shuffle(retval);
					else
					{
						Collections.sort(retval, new Comparator<JSONObject>() {
							@Override
							public int compare(JSONObject arg0, JSONObject arg1)
							{
								try {
									String t1 = android.net.Uri.decode(arg0.getString("title"));
									String t2 = android.net.Uri.decode(arg1.getString("title"));
									// Titles are compared case-insensitively, and any error while
									// reading a title makes the two entries equal.
									return t1.compareToIgnoreCase(t2);
								} catch (Throwable e) {
									return 0;
								}
							}
						});
					}
				}
				return retval;
			}
		} catch (Throwable error) {
			// Any failure is logged and turns into a null result.
			Bravazo.log("", error);
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<JSONObject> urls)
	{
		if (urls != null && urls.size() > 0)
		{
			try {
				List<String> ids = new ArrayList<String>();
				for (JSONObject jso : urls)
				{
					String id = jso.getString("id");
					// Each id is URI-encoded before the list is passed to the activity.
					id = Uri.encode(id);
					ids.add(id);
				}
				mActivity.setSlideshowMusic(ids);
			} catch (Throwable error) {
				Bravazo.log("", error);
			}
		}
		else
		{
			if (urls == null)
				Constants.showError(mActivity, R.string.error_music_folder_404, Toast.LENGTH_LONG);
			else if (urls.size() == 0)
				Constants.showError(mActivity, R.string.error_music_folder_empty, Toast.LENGTH_LONG);
		}
	}
}
