package com.bravazo.gfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.gfolio.tasks.CustomAsyncTask;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import androidx.work.WorkManager;

import com.bravazo.gfolio.operations.SnapAlbumOperations;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.facebook.FacebookPhone;
import stubs.facebook.GraphServer;

/** Offline copies, the settings hub, start on boot and video play: through the app's own screens and services. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsJobsTest
{
	private Application m_app;
	private GraphServer m_server;
	private Account m_account;

	@Before
	public void login() throws Throwable
	{
		m_app = RuntimeEnvironment.getApplication();
		m_server = GraphServer.start(new File("stubs/sample"), m_app.getString(R.string.facebook_app_id));
		FacebookPhone.start(m_app);
		// what a login leaves: the SDK's token, and SelectAlbumActivity's "permissions" and account file
		AccessToken.setCurrentAccessToken(new AccessToken(m_server.getToken(), m_app.getString(R.string.facebook_app_id), m_server.getUserId(),
				Arrays.asList("public_profile", "user_photos", "user_videos"), null, null, AccessTokenSource.WEB_VIEW, null, null, null));
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("permissions", ",public_profile,user_photos,user_videos").commit();
		m_account = new Account();
		m_account.setRefreshToken(m_server.getToken());
		m_account.setSession(m_server.getUserId());
		AccountFile.write(PreferenceManager.getDefaultSharedPreferences(m_app), m_app.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE),
				Collections.singletonList(m_account));
	}

	@After
	public void stop()
	{
		m_server.stop();
	}

	/** the pool that runs the app's CustomAsyncTasks */
	private static ThreadPoolExecutor tasks() throws Exception
	{
		Field executor = CustomAsyncTask.class.getDeclaredField("EXECUTOR");
		executor.setAccessible(true);
		return (ThreadPoolExecutor) executor.get(null);
	}

	/** idles the main looper until the condition holds (the app's tasks and timers run on real threads) */
	private static void await(String what, Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 600 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(what, condition.call());
	}

	// SyncStatsActivity's force button starts the service, which downloads the albums' photos into the offline folder
	// under a ForegroundService notification; its stop button stops a running download; delete downloads empties the folder.
	// Casting: the web server that would feed the TV serves a downloaded photo at the URL the cast is given
	@Test
	public void offlineCopiesDownloadStopCastAndDelete() throws Exception
	{
		// the albums, opened from the launcher; in the albums' More sheets "Available offline" (sync<id>) switched off for
		// "All photos" (which holds every photo), and off and on again for Beach
		SelectAlbumActivity albums = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		await("albums", () -> albums.getListAdapter() != null && tasks().getActiveCount() == 0);
		SnapAlbum beach = (SnapAlbum) albums.getListAdapter().getItem(2);
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putBoolean("syncPHOTOS", false).putBoolean("sync" + beach.get("id"), true).commit();
		// on Wi-Fi, with room on the storage (Robolectric reports none by itself)
		ConnectivityManager cm = (ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		final File offline = new File(SDKHelper.getDataDirectoryProperty(m_app) + SDKHelper.getStorageLocation(m_app));
		ShadowStatFs.registerStats(offline, 1 << 20, 1 << 19, 1 << 19);
		// Android creates the service when SyncStatsActivity binds to it
		final ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create();
		shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, SyncService.class), sync.get().onBind(null));
		ActivityController<SyncStatsActivity> screen = Robolectric.buildActivity(SyncStatsActivity.class).setup();
		SyncStatsActivity stats = screen.get();
		final TextView status = stats.findViewById(R.id.status);

		// started, then stopped while it downloads
		ServiceController<ForegroundService> foreground = startSync(sync, () -> confirm(stats, R.id.forcebutton));
		await("downloading", () -> offline.list() != null && offline.list().length > 0);
		assertEquals(View.VISIBLE, stats.findViewById(R.id.stopbutton).getVisibility());
		startSync(sync, () -> stats.findViewById(R.id.stopbutton).performClick());
		await("stopped", () -> !sync.get().mRunning);
		assertTrue(status.getText().toString(), status.getText().toString().contains("stopped"));
		assertTrue(shadowOf(foreground.get()).isStoppedBySelf());
		int partial = offline.list().length;

		// started again: every album's photos and thumbnails, shown in a notification while it runs
		foreground = startSync(sync, () -> confirm(stats, R.id.forcebutton));
		assertEquals(m_app.getString(R.string.app_name), shadowOf(foreground.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		await("complete", () -> "Auto offline complete".equals(status.getText().toString()) && !sync.get().mRunning);
		assertTrue(shadowOf(foreground.get()).isStoppedBySelf());
		// a photo and a thumbnail ("-Ti") for each of the sample's 5 pictures and 1 video
		assertEquals(12, offline.list().length);
		assertTrue(partial < 12);
		// a stop that comes before Android has handed the service its start leaves no notification behind
		ForegroundService.startService(m_app, 1, shadowOf(foreground.get()).getLastForegroundNotification());
		ForegroundService.stopService();
		assertTrue(shadowOf(Robolectric.buildService(ForegroundService.class, shadowOf(m_app).getNextStartedService()).create().startCommand(0, 1).get()).isStoppedBySelf());

		// casting from the albums (on Wi-Fi at 127.0.0.1): the web server that feeds the TV answers the URL of Beach's cover with its offline copy
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		SnapImage cover = new SnapImage();
		cover.put("id", beach.get("coverPhoto"));
		albums.startWebServer();
		assertArrayEquals(Files.readAllBytes(new File(offline, cover.get("id") + ".jpg").toPath()), read(albums.getURL(beach, cover)));
		// and nothing to a request without the URL's token
		assertEquals(403, status(albums.getURL(beach, cover).replaceFirst("\\?token=.*", "")));
		CastActivity.stopWebServer();

		// delete downloads: the progress dialog closes when the task is done
		confirm(stats, R.id.button);
		final Dialog progress = ShadowDialog.getLatestDialog();
		await("deleted", () -> !progress.isShowing());
		assertEquals(0, offline.list().length);
		// leaving the screen lets go of the service
		screen.pause().stop().destroy();
		assertTrue(shadowOf(m_app).getUnboundServiceConnections().contains(stats));
	}

	// The settings hub opens the display, download and slideshow screens; logout forgets the account and the
	// Facebook login and returns to the albums screen, which asks for a login again
	@Test
	public void settingsHubOpensScreensAndLogsOut() throws Exception
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String[] keys = { "display", "downloads", "slideshow" };
		Class<?>[] screens = { SettingsDisplayActivity.class, SettingsDownloadActivity.class, SettingsSlideshowActivity.class };
		for (int i = 0; i < keys.length; i++)
		{
			click(settings, keys[i]);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		click(settings, "logout");
		await("back to the albums", () -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent albums = shadowOf(settings).getNextStartedActivity();
		assertEquals(SelectAlbumActivity.class.getName(), albums.getComponent().getClassName());
		assertFalse(new File(m_app.getFilesDir(), AccountFile.FILENAME).exists());
		assertNull(AccessToken.getCurrentAccessToken());
		ShadowDialog.reset();
		Robolectric.buildActivity(SelectAlbumActivity.class, albums).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login));
	}

	/** clicks the preference of that key in the activity's list */
	private static void click(PreferenceActivity activity, String key)
	{
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == activity.findPreference(key))
				list.performItemClick(null, i, adapter.getItemId(i));
	}

	// After the boot, with "startOnBoot" on, the albums screen starts and the sync worker is scheduled;
	// with "wifi" on, losing Wi-Fi tells the service ("wifioff") to stop its downloads
	@Test
	public void bootStartsAlbumsAndWifiLossStopsSync() throws Exception
	{
		// Android creates the manifest's providers (WorkManager's initializer) when the process starts, Robolectric on first use
		m_app.getContentResolver().acquireContentProviderClient("com.bravazo.fotofolio2.androidx-startup").close();
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putBoolean("startOnBoot", true).putBoolean("wifi", true).commit();
		m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SelectAlbumActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, WorkManager.getInstance(m_app).getWorkInfosForUniqueWork("sync").get().size());

		ConnectivityManager cm = (ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(m_app).clearStartedServices();
		m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync = shadowOf(m_app).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("wifioff", false));
	}

	// A video's play button in the gallery asks Graph for the video's source and opens VideoActivity on it, whose
	// player reads it through MyHttpDataSource (the sample video is a placeholder no extractor reads: the player says so)
	@Test
	public void videoPlaysFromItsGraphSource() throws Exception
	{
		Intent intent = new Intent(m_app, GalleryActivity.class).putExtra("account", m_account).putExtra("album", SnapAlbumOperations.getFacebookVideos(m_app));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		await("video shown", () -> gallery.findViewById(R.id.button) != null && tasks().getActiveCount() == 0);
		gallery.findViewById(R.id.button).performClick();
		await("video started", () -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent video = shadowOf(gallery).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		String source = new JSONObject(new String(read("https://graph.facebook.com/v6.0/me/videos?fields=source&access_token=" + m_server.getToken()),
				StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0).getString("source");
		assertEquals(source, video.getStringExtra("url"));

		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
		final TextView error = player.findViewById(com.google.android.exoplayer2.ui.R.id.exo_error_message);
		await("played", () -> error.getVisibility() == View.VISIBLE);
		assertTrue(error.getText().toString().startsWith(m_app.getString(R.string.video_playback_error)));
		assertTrue(error.getText().toString().contains("could read the stream"));

		// with "usevlc" the video goes to VLC through the app's local proxy (VideoWebServer), which serves its bytes
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putBoolean("usevlc", true).commit();
		gallery.findViewById(R.id.button).performClick();
		await("handed to VLC", () -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent vlc = shadowOf(gallery).getNextStartedActivity();
		assertEquals("org.videolan.vlc", vlc.getComponent().getPackageName());
		assertEquals("127.0.0.1", vlc.getData().getHost());
		assertArrayEquals(read(source), read(vlc.getDataString()));
		// and fetches nothing for a request without the URL's token
		assertEquals(403, status(vlc.getDataString().replaceFirst("&token=[^&]*", "")));
	}

	private static byte[] read(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return in.readAllBytes();
		}
	}

	private static int status(String url) throws Exception
	{
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	/** clicks the button and confirms its dialog */
	private static void confirm(Activity activity, int button)
	{
		activity.findViewById(button).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
	}

	/** runs the click, hands the intent it starts to SyncService as Android would, and the notification that shows to ForegroundService */
	private ServiceController<ForegroundService> startSync(ServiceController<SyncService> sync, Runnable click)
	{
		shadowOf(m_app).clearStartedServices();
		click.run();
		Intent start = shadowOf(m_app).getNextStartedService();
		assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
		sync.withIntent(start).startCommand(0, 1);
		Intent shown = shadowOf(m_app).getNextStartedService();
		return shown == null ? null : Robolectric.buildService(ForegroundService.class, shown).create().startCommand(0, 1);
	}
}
