/*
 * Robolectric tests of three app rules. On AC power, download-frequency choices 4 to 7 skip an
 * automatic download while the last sync is an hour short of its interval. The categories adapter
 * keeps Featured first after a refresh and saves the toggled category ids as a comma list. A file
 * in the external cache's shared_files folder maps to a FileProvider content URI.
 */
package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.adapters.CategoriesListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncAndShareRulesTest
{
	/**
	 * Milliseconds in a day, 86,400,000; DAY / 24 below is one hour.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	// On power the service waits the chosen interval; the "always powered" choices 4-7 wait 0-3's (1, 2, 3, 7 days)
	@Test
	public void downloadFrequencyChoicesWaitTheirInterval()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The AC plugged extra makes the device read as powered, which the choices 4 to 7 depend
		// on.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		long[] days = { 1, 2, 3, 7 };
		// choice % 4 maps 4 to 7 onto indexes 0 to 3; for example, choice 6 uses days[2] = 3, so
		// SYNC_DATE becomes 3 days minus 1 hour, or 71 hours, ago.
		for (int choice = 4; choice < 8; choice++)
		{
			// an hour short of the interval: skipped
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi", false).putInt("downloadFrequency", choice)
				.putLong(SyncService.SYNC_DATE, System.currentTimeMillis() - days[choice % 4] * DAY + DAY / 24).commit();
			// A new service is created for each choice after its preferences are committed, and
			// its status is read through its binder.
			SyncService service = Robolectric.buildService(SyncService.class).create().get();
			assertEquals("choice " + choice, "Auto offline skipped. Not enough time has passed since last download.",
				((SyncServiceBinder)service.onBind(null)).getLastStatus());
		}
	}

	// Categories chosen for offline copies: refreshed, "Featured" (991) stays first and each keeps its check by id
	@Test
	public void refreshedCategoriesKeepFeaturedFirstAndChecks()
	{
		SnapCollection featured = new SnapCollection("991", "Featured");
		SnapCollection animals = new SnapCollection("1", "Animals");
		SnapCollection birds = new SnapCollection("2", "Birds");
		SnapAlbum first = new SnapAlbum();
		first.put("category", new ArrayList<SnapCollection>(Arrays.asList(birds)));
		SnapAlbum second = new SnapAlbum();
		second.put("category", new ArrayList<SnapCollection>(Arrays.asList(animals, birds, featured)));
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Built over first alone, so Birds is the only row and the toggle at index 0 below
		// unchecks Birds.
		CategoriesListAdapter adapter = new CategoriesListAdapter(activity, null, new SnapAlbum[] { first }, true);
		// Birds unchecked, then the list refreshed, then Featured unchecked
		adapter.toggleSelection(0);
		adapter.setAlbums(new SnapAlbum[] { first, second });
		// After the refresh, index 0 is Featured rather than Birds, so the next toggle acts on
		// Featured.
		assertEquals(featured, adapter.getItem(0));
		adapter.toggleSelection(0);
		// Only the two toggled ids appear, Featured's before Birds'; Animals is absent.
		assertEquals("991,2", PreferenceManager.getDefaultSharedPreferences(activity).getString("syncCategories", null));
	}

	// A photo copied for sharing is handed out as a content URI of the app's FileProvider (authority, file_paths)
	@Test
	public void sharedCopyGetsFileProviderUri() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(app.getExternalCacheDir(), "shared_files");
		dir.mkdirs();
		File file = new File(dir, "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		// The expected string shows this authority resolving to the fotofolio2 fileprovider.
		Uri uri = SnapFileProvider.getUriForFile(app, "com.bravazo." + Constants.LOG_TAG + ".fileprovider", file);
		assertEquals("content://com.bravazo.fotofolio2.fileprovider/shared_files/photo.jpg", uri.toString());
	}
}
