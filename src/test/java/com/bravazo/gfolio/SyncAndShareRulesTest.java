/*
 * Checks two rules against the real components. The first is that SyncService skips a download
 * when the interval chosen for "downloadFrequency" has not yet passed since SYNC_DATE. The second
 * is that SnapFileProvider maps a file in the external cache's shared_files folder to a content
 * URI under the app's provider authority.
 */
package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SyncAndShareRulesTest
{
	/**
	 * A day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	// On power the service waits the chosen interval; the "always powered" choices 4-7 wait 0-3's (1, 2, 3, 7 days)
	@Test
	public void downloadFrequencyChoicesWaitTheirInterval()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The sticky battery broadcast reports AC power, so the service treats the device as
		// plugged in.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		long[] days = { 1, 2, 3, 7 };
		// For choice 5, days[5 % 4] = 2. SYNC_DATE is set 2 days minus DAY / 24 (one hour) in the
		// past, so only 47 of 48 hours have passed.
		for (int choice = 4; choice < 8; choice++)
		{
			// an hour short of the interval: skipped
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi", false).putInt("downloadFrequency", choice)
				.putLong(SyncService.SYNC_DATE, System.currentTimeMillis() - days[choice % 4] * DAY + DAY / 24).commit();
			SyncService service = Robolectric.buildService(SyncService.class).create().get();
			assertEquals("choice " + choice, "Auto offline skipped. Not enough time has passed since last download.",
				((SyncServiceBinder)service.onBind(null)).getLastStatus());
		}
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
		// The assertion fixes the authority this string must produce.
		Uri uri = SnapFileProvider.getUriForFile(app, "com.bravazo." + Constants.LOG_TAG + ".fileprovider", file);
		assertEquals("content://com.bravazo.fotofolio2.fileprovider/shared_files/photo.jpg", uri.toString());
	}
}
