package com.bravazo.gfolio.operations;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BravazoSortTest
{
	private static SnapAlbum album(String name, String created, String updated) throws Throwable
	{
		JSONObject json = new JSONObject();
		json.put("id", name.toLowerCase());
		json.put("name", name);
		json.put("count", 3);
		json.put("created_time", created);
		json.put("updated_time", updated);
		return SnapAlbumOperations.fromFacebookJSON(json);
	}

	private static String[] titles(SnapAlbum[] albums)
	{
		String[] titles = new String[albums.length];
		for (int i = 0; i < albums.length; i++)
			titles[i] = (String)albums[i].get("title");
		return titles;
	}

	private static SnapAlbum[] albums() throws Throwable
	{
		Context context = RuntimeEnvironment.getApplication();
		return new SnapAlbum[] {
			album("Beach", "2021-01-01T10:00:00+0000", "2021-06-01T10:00:00+0000"),
			SnapAlbumOperations.getFacebookVideos(context),
			album("alps", "2020-03-01T10:00:00+0000", "2020-04-01T10:00:00+0000"),
			album("Zoo", "2018-05-01T10:00:00+0000", "2022-01-01T10:00:00+0000"),
			SnapAlbumOperations.getFacebookPhotos(context),
		};
	}

	@Test
	public void albumsSortByNameAndDateAndReverseWithAllPhotosAndVideosFirst() throws Throwable
	{
		Context context = RuntimeEnvironment.getApplication();
		String photos = context.getString(R.string.set_allphotos);
		String videos = context.getString(R.string.set_allvideos);

		assertArrayEquals(new String[] { photos, videos, "alps", "Beach", "Zoo" }, titles(Bravazo.applySort(albums(), 0, false)));
		assertArrayEquals(new String[] { photos, videos, "Zoo", "Beach", "alps" }, titles(Bravazo.applySort(albums(), 0, true)));
		// date modified, newest first
		assertArrayEquals(new String[] { photos, videos, "Zoo", "Beach", "alps" }, titles(Bravazo.applySort(albums(), 2, false)));
		assertArrayEquals(new String[] { photos, videos, "alps", "Beach", "Zoo" }, titles(Bravazo.applySort(albums(), 2, true)));
		// date created, newest first
		assertArrayEquals(new String[] { photos, videos, "Beach", "alps", "Zoo" }, titles(Bravazo.applySort(albums(), 6, false)));
		assertArrayEquals(new String[] { photos, videos, "Zoo", "alps", "Beach" }, titles(Bravazo.applySort(albums(), 6, true)));
	}
}
