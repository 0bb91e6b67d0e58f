package com.bravazo.gfolio.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingFileTest
{
	@Test
	public void ratingsSavedForAnAlbumAreReadBack() throws Throwable
	{
		Context context = RuntimeEnvironment.getApplication();
		HashMap<String, Integer> ratings = new HashMap<>();
		ratings.put("10150:photo one.jpg", 5);
		ratings.put("10151", 2);
		RatingFile.write(context.openFileOutput("ALBUM_R_42", Context.MODE_PRIVATE), ratings);

		assertEquals(ratings, RatingFile.read(context.openFileInput("ALBUM_R_42")));
	}
}
