package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.fotofolio.DreamService;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.facebook.FacebookPhone;
import stubs.facebook.GraphServer;
import stubs.weather.WeatherServer;

/**
 * The slideshow, its settings and preview, and the screensaver, after a Facebook login on the sample
 * folder served as Facebook, with OpenWeatherMap and Google's geolocation served by the weather stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowJobsTest
{
	private GraphServer m_graph;
	private WeatherServer m_weather;
	private SharedPreferences m_prefs;

	@Before
	public void login() throws Throwable
	{
		Application app = RuntimeEnvironment.getApplication();
		m_graph = GraphServer.start(new File("stubs/sample"), app.getString(R.string.facebook_app_id));
		m_weather = WeatherServer.start();
		FacebookPhone.start(app);
		AccessToken.setCurrentAccessToken(new AccessToken(m_graph.getToken(), app.getString(R.string.facebook_app_id), m_graph.getUserId(),
				Arrays.asList("public_profile", "user_photos", "user_videos"), null, null, AccessTokenSource.WEB_VIEW, null, null, null));
		m_prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// room for the photo cache on the phone's storage (FacebookPhone.start mounts it)
		org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		// The stored list starts with a comma and names the same permissions as the token above.
		m_prefs.edit().putString("permissions", ",public_profile,user_photos,user_videos").commit();
		AccountFile.write(m_prefs, app.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE), Collections.singletonList(account()));
	}

	@After
	public void stop()
	{
		m_weather.stop();
		m_graph.stop();
		// Robolectric keeps static fields across the tests of one sandbox, so the singleton is
		// cleared here. Otherwise the next test would reuse one built against this test's servers
		// and login.
		com.bravazo.gfolio.operations.Bravazo.INSTANCE = null;
	}

	/**
	 * Music picked in the music settings; the album menu's slideshow shows the first photo with the clock and Portland's
	 * weather and forecast in °F, the album title, the photo's date and the music handed to the player, then the next photo after the interval.
	 */
	@Test
	public void slideshowFromAlbum() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File song = new File(app.getFilesDir(), "song.wav");
		java.nio.file.Files.write(song.toPath(), wav());
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsMusicActivity music = Robolectric.buildActivity(SettingsMusicActivity.class).setup().get();
		music.onPreferenceTreeClick(music.getPreferenceScreen(), music.getPreferenceScreen().findPreference("musicLocation"));
		Intent picker = shadowOf(music).getNextStartedActivity();
		com.jaiselrahman.filepicker.model.MediaFile file = new com.jaiselrahman.filepicker.model.MediaFile();
		file.setUri(android.net.Uri.fromFile(song));
		file.setName(song.getName());
		// This answers the picker the way the file picker library does: an ArrayList of MediaFile
		// under "MEDIA_FILES".
		shadowOf(music).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("MEDIA_FILES", new java.util.ArrayList<>(Collections.singletonList(file))));

		// The interval is stored as a string, as a list preference keeps it. "1" lets the move to
		// the second photo come within waitFor's limit. "imperial" is what makes the temperatures
		// read °F.
		m_prefs.edit().putString("slideshowInterval", "1").putBoolean("slideshowMusic", true).putBoolean("slideshowClock", true)
				.putBoolean("weatherForecast", true).putBoolean("slideshowAlbumTitle", true).putBoolean("slideshowDateTaken", true).putString("units", "imperial")
				.putString("weatherLocation", "Portland").putFloat("weatherLat", 45.52f).putFloat("weatherLon", -122.67f).commit();
		ThumbnailActivity album = openAlbum();
		shadowOf(album).clickMenuItem(R.id.slideshow);
		Intent started = shadowOf(album).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());

		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
		// More than one photo is needed so the timer has a second one to move to.
		waitFor(() -> gallery.getGallery().getAdapter() != null && gallery.getGallery().getAdapter().getCount() > 1);
		// Until the interval passes, the slideshow stays on the first photo.
		assertEquals(0, gallery.getGallery().getSelectedItemPosition());
		TextView temp = gallery.findViewById(R.id.currentTemp);
		TextView today = gallery.findViewById(R.id.day1).findViewById(R.id.temp);
		waitFor(() -> temp.getText().length() > 0 && today.getText().length() > 0);
		assertEquals("53°F", temp.getText().toString());
		assertEquals("56°F", today.getText().toString());
		assertEquals(album().get("title"), ((TextView) gallery.findViewById(R.id.slideshowAlbumTitle)).getText().toString());
		// the photo's date (both of the album's photos are of the checkout's day)
		String day = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new File("stubs/sample/Beach/Dunes.jpg").lastModified());
		assertEquals(day, ((TextView) gallery.findViewById(R.id.slideshowDateTaken)).getText().toString());
		// The player is handed the picked file's URI string.
		assertEquals(android.net.Uri.fromFile(song).toString(), gallery.mPlayingMusic);
		waitFor(() -> gallery.getGallery().getSelectedItemPosition() == 1);
	}

	/**
	 * The first run's weather place; the weather place looked up by name and saved; each settings screen's preview
	 * starts the slideshow, which shows the albums known on the device.
	 */
	@Test
	public void slideshowSettings() throws Exception
	{
		// the albums screen's first run sets the weather place where Google's geolocation finds the device, named by reverse geocoding
		Robolectric.buildActivity(SelectAlbumActivity.class).setup();
		// The first-run lookup runs in the background, so the preference is polled until it is
		// set.
		waitFor(() -> m_prefs.getString("weatherLocation", null) != null);
		assertEquals("Prague", m_prefs.getString("weatherLocation", null));
		assertEquals(50.087f, m_prefs.getFloat("weatherLat", 0), 0.001f);

		SettingsSlideshowWeatherActivity weather = Robolectric.buildActivity(SettingsSlideshowWeatherActivity.class).setup().get();
		weather.onPreferenceTreeClick(weather.getPreferenceScreen(), weather.getPreferenceScreen().findPreference("location"));
		Intent lookup = shadowOf(weather).getNextStartedActivity();
		GeolocationLookupActivity geo = Robolectric.buildActivity(GeolocationLookupActivity.class, lookup).setup().get();
		((TextView) geo.findViewById(R.id.search)).setText("Port");
		geo.findViewById(R.id.searchButton).performClick();
		ListView list = geo.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(shadowOf(list).performItemClick(1));
		assertEquals("Porto", m_prefs.getString("weatherLocation", null));
		assertEquals(41.149f, m_prefs.getFloat("weatherLat", 0), 0.001f);
		assertEquals(-8.611f, m_prefs.getFloat("weatherLon", 0), 0.001f);
		// Picking a place saves it and closes the lookup screen.
		assertTrue(geo.isFinishing());

		// Each screen's preview intent replaces the one before. The last one is built into a
		// gallery after the loop.
		Intent preview = null;
		for (Class<? extends Activity> screen : Arrays.asList(SettingsSlideshowActivity.class, SettingsSlideshowDisplayActivity.class,
				SettingsSlideshowClockActivity.class, SettingsSlideshowWeatherActivity.class, SettingsSlideshowInformationActivity.class,
				SettingsSlideshowLayoutActivity.class, SettingsSlideshowTextActivity.class))
		{
			Activity settings = Robolectric.buildActivity(screen).setup().get();
			// The screen's name in the message tells which screen lacked the menu item.
			assertTrue(screen.getSimpleName(), shadowOf(settings).clickMenuItem(R.id.slideshow));
			preview = shadowOf(settings).getNextStartedActivity();
			assertEquals(screen.getSimpleName(), GalleryActivity.class.getName(), preview.getComponent().getClassName());
		}
		// the preview builds the slideshow from the albums' lists known on the device (an album opened before) and shows it
		openAlbum();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, preview).setup().get();
		waitFor(() -> gallery.getGallery().getAdapter() != null && gallery.getGallery().getAdapter().getCount() > 0);
	}

	/** The screensaver's settings choose an album, and the dream shows its photos */
	@Test
	public void screensaver() throws Exception
	{
		com.bravazo.fotofolio.DreamSettingsActivity settings = Robolectric.buildActivity(com.bravazo.fotofolio.DreamSettingsActivity.class).setup().get();
		// The albums field reacts to a touch going down rather than to a click. A raw ACTION_DOWN
		// at (1, 1) is sent instead.
		settings.findViewById(R.id.galleries).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent select = shadowOf(settings).getNextStartedActivity();
		assertEquals(AlbumSelector.class.getName(), select.getComponent().getClassName());
		SnapAlbum chosen = album();
		// The result carries the album's id and title as extras, as the settings screen reads them
		// from the selector.
		shadowOf(settings).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("id", (String) chosen.get("id")).putExtra("title", (String) chosen.get("title")));
		// the album can be chosen again
		settings.findViewById(R.id.galleries).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(AlbumSelector.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.save).performClick();
		// Saving stores the chosen album's id under "slideshowLocation".
		assertEquals(chosen.get("id"), m_prefs.getString("slideshowLocation", null));
		DreamService dream = Robolectric.buildService(DreamService.class).create().get();
		// as the system starts a dream: binds it, attaches it (IDreamService.attach(token, canDoze, isPreview, started)), and starts
		// the DreamActivity it asks the dream manager for (the dream manager is absent here: a proxy takes the request)
		Intent[] window = new Intent[1];
		Class<?> manager = Class.forName("android.service.dreams.IDreamManager");
		java.lang.reflect.Field field = android.service.dreams.DreamService.class.getDeclaredField("mDreamManager");
		field.setAccessible(true);
		// The proxy keeps the Intent passed to startDreamActivity and answers every other call
		// with null.
		field.set(dream, java.lang.reflect.Proxy.newProxyInstance(manager.getClassLoader(), new Class<?>[] {manager},
				(proxy, method, args) -> method.getName().equals("startDreamActivity") ? window[0] = (Intent) args[0] : null));
		android.os.IBinder binder = dream.onBind(new Intent(android.service.dreams.DreamService.SERVICE_INTERFACE));
		// attach belongs to the binder's hidden class, so it is found by name and made accessible.
		for (java.lang.reflect.Method attach : binder.getClass().getMethods())
		{
			if (attach.getName().equals("attach"))
			{
				attach.setAccessible(true);
				Class<?> callback = Class.forName("android.os.IRemoteCallback");
				// A new Binder serves as the token, and the callback proxy ignores every call.
				attach.invoke(binder, new android.os.Binder(), false, false, java.lang.reflect.Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback}, (proxy, method, args) -> null));
			}
		}
		// This runs the posted attach work. After it, window[0] holds the intent the dream asked
		// for.
		shadowOf(Looper.getMainLooper()).idle();
		// Starting DreamActivity with that intent gives the dream its window, so the image view
		// below exists.
		Robolectric.buildActivity(android.service.dreams.DreamActivity.class, window[0]).setup();
		ImageView image = dream.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		dream.onDreamingStopped();
	}

	/** Polls the main looper until the app's threads (its tasks, the slideshow timer, the weather requests) bring cond about */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException
	{
		// This polls at most 400 rounds of 25 ms, about 10 s in all. The looper is idled each
		// round so that results posted by background threads reach the views.
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One more idle after the loop. The assert then fails the test if cond never held within
		// the limit.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cond.getAsBoolean());
	}

	/** a second of silence, 8 kHz mono 8-bit PCM */
	private static byte[] wav()
	{
		// The buffer is 44 header bytes plus 8000 samples (8000 Hz × 1 channel × 1 byte × 1 s).
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 8000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length less 8 (44 + 8000 − 8 = 36 + 8000). Then come the
		// 16-byte fmt chunk, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000, block align 1, 8
		// bits, and the data length 8000.
		b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
		// 8-bit PCM samples are unsigned, so 0x80 is the zero level, which is silence.
		while (b.hasRemaining())
			b.put((byte) 0x80);
		return b.array();
	}

	private ThumbnailActivity openAlbum() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThumbnailActivity.class).putExtra("account", account()).putExtra("album", album());
		ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
		android.widget.GridView grid = album.findViewById(R.id.grid);
		// The grid counts items only once the album's photos have loaded.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return album;
	}

	private Account account()
	{
		Account account = new Account();
		account.setRefreshToken(m_graph.getToken());
		account.setSession(m_graph.getUserId());
		return account;
	}

	private SnapAlbum album() throws Exception
	{
		// This takes the first album of me/albums and parses it with
		// SnapAlbumOperations.fromFacebookJSON. Its id and title then compare with what the
		// screens show.
		try (InputStream in = new URL("https://graph.facebook.com/v6.0/me/albums?fields=id,name,count,can_upload,created_time,updated_time,cover_photo&access_token=" + m_graph.getToken()).openStream())
		{
			return SnapAlbumOperations.fromFacebookJSON(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0));
		}
	}
}
