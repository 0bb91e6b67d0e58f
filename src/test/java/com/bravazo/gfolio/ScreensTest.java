package com.bravazo.gfolio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravazo.fotofolio.DreamSettingsActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.exceptions.CaptchaRequiredException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.gfolio.tasks.CustomAsyncTask;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.facebook.FacebookPhone;
import stubs.facebook.GraphServer;

/**
 * Every activity of the manifest opens (created, started, resumed, its own tasks done, not closed at once) with the
 * extras its callers give it, after a Facebook login, on the sample folder served as Facebook. A screen that lacks a
 * view, a resource or a preference fails under its own name. Left out: the Facebook SDK's own activities
 * (FacebookActivity, CustomTabMainActivity, CustomTabActivity), which the SDK starts itself.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
	interface Extras
	{
		void put(Context context, Intent intent) throws Exception;
	}

	private static final Extras NONE = (c, i) -> {};
	private static final Extras ACCOUNT = (c, i) -> i.putExtra("account", account());
	private static final Extras ALBUM = (c, i) -> i.putExtra("account", account()).putExtra("album", album());
	private static final Extras IMAGE = (c, i) -> ALBUM.put(c, i.putExtra("image", image(c)));

	@Parameters(name = "{0}")
	public static List<Object[]> activities()
	{
		return Arrays.asList(
			open(SelectAlbumActivity.class, NONE),
			open(ThumbnailActivity.class, ALBUM),
			open(GalleryActivity.class, ALBUM),
			new Object[] {"GalleryActivity slideshow", GalleryActivity.class,
					(Extras) (c, i) -> ALBUM.put(c, i.putExtra("slideshow", true).putExtra("filter", 0).putExtra("tagFilter", ""))},
			open(VideoActivity.class, (c, i) -> i.putExtra("url", graph("me/videos?fields=source").getString("source")).putExtra("account", account())),
			open(InfoActivity.class, IMAGE),
			open(SyncStatsActivity.class, NONE),
			open(CalibrateActivity.class, NONE),
			open(SettingsActivity.class, ACCOUNT),
			open(SettingsDisplayActivity.class, NONE),
			open(SettingsDownloadActivity.class, NONE),
			open(DownloadLocationActivity.class, ACCOUNT),
			open(SettingsSlideshowActivity.class, NONE),
			open(SettingsSlideshowDisplayActivity.class, NONE),
			open(SettingsSlideshowClockActivity.class, NONE),
			open(SettingsSlideshowWeatherActivity.class, NONE),
			open(SettingsSlideshowInformationActivity.class, NONE),
			open(SettingsSlideshowLayoutActivity.class, NONE),
			open(SettingsSlideshowTextActivity.class, NONE),
			open(SettingsMusicActivity.class, NONE),
			open(SlideshowAlbumsActivity.class, NONE),
			open(SlideshowLocationActivity.class, NONE),
			open(GeolocationLookupActivity.class, NONE),
			open(StartingLocationActivity.class, (c, i) -> i.putExtra("skipPath", true)),
			open(AlbumSelector.class, (c, i) -> i.putExtra("label", c.getString(R.string.settings_musicpathdesc)).putExtra("button", c.getString(R.string.select))),
			open(FilePickerActivity.class, NONE),
			open(SnapAppLockActivity.class, NONE),
			open(CustomPinActivity.class, NONE),
			open(DreamSettingsActivity.class, NONE),
			open(GoogleMapActivity.class, (c, i) -> ALBUM.put(c, i.putExtra("image", new SnapImage[] {image(c)}))),
			// screens of the Drive flavour and older eras, compiled with the rest
			open(AccountsActivity.class, NONE),
			open(SearchActivity.class, ACCOUNT),
			open(MoveActivity.class, (c, i) -> ALBUM.put(c, i.putExtra("image", new Object[] {image(c)}))),
			open(CreateAlbumActivity.class, ACCOUNT),
			open(LocationMoveActivity.class, (c, i) -> i.putExtra("oldLocation", ".").putExtra("newLocation", c.getCacheDir().getPath())),
			open(UploaderActivity.class, NONE),
			open(UploadActivity.class, ALBUM),
			open(UploadDataActivity.class, (c, i) -> i.putExtra("account", account()).putExtra("UploadData", new ArrayList<>(Collections.singletonList(new UploadData())))),
			open(UploadLocationActivity.class, ACCOUNT),
			open(AddCommentActivity.class, (c, i) -> i.putExtra("account", account()).putExtra("photo", "1")),
			open(CommentsActivity.class, ACCOUNT),
			open(ContactListActivity.class, ACCOUNT),
			open(LoginActivity.class, NONE),
			open(CaptchaActivity.class, (c, i) -> i.putExtra("fromlogin", true).putExtra("account", account()).putExtra("captcha", new CaptchaRequiredException("token", "Captcha?ctoken=1"))),
			open(AltLoginActivity.class, (c, i) -> i.putExtra("add", true))
		);
	}

	private static GraphServer s_server;
	private final Class<? extends Activity> m_activity;
	private final Extras m_extras;

	private static Object[] open(Class<? extends Activity> activity, Extras extras)
	{
		return new Object[] {activity.getSimpleName(), activity, extras};
	}

	public ScreensTest(String name, Class<? extends Activity> activity, Extras extras)
	{
		m_activity = activity;
		m_extras = extras;
	}

	@Before
	public void login() throws Throwable
	{
		Application app = RuntimeEnvironment.getApplication();
		s_server = GraphServer.start(new File("stubs/sample"), app.getString(R.string.facebook_app_id));
		FacebookPhone.start(app);
		// what a login leaves: the SDK's token, and SelectAlbumActivity's "permissions" and account file
		AccessToken.setCurrentAccessToken(new AccessToken(s_server.getToken(), app.getString(R.string.facebook_app_id), s_server.getUserId(),
				Arrays.asList("public_profile", "user_photos", "user_videos"), null, null, AccessTokenSource.WEB_VIEW, null, null, null));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("permissions", ",public_profile,user_photos,user_videos").commit();
		AccountFile.write(PreferenceManager.getDefaultSharedPreferences(app), app.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE),
				Collections.singletonList(account()));
		// Android starts the service that SyncStatsActivity and UploaderActivity bind to
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
				Robolectric.buildService(SyncService.class).create().get().onBind(null));
	}

	@After
	public void stop()
	{
		s_server.stop();
	}

	@Test
	public void opens() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, m_activity);
		m_extras.put(context, intent);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(m_activity, intent).setup();
		Activity activity = controller.get();
		// the screen's own tasks run on real threads (CustomAsyncTask's pool) and post back
		Field executor = CustomAsyncTask.class.getDeclaredField("EXECUTOR");
		executor.setAccessible(true);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) executor.get(null);
		for (int i = 0; i < 200 && (i < 2 || tasks.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// UploaderActivity made again (the screen turned) while it lists uploads does not freeze waiting for its binding
		if (m_activity == UploaderActivity.class)
		{
			// (storage granted, so the new screen does not ask again)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			((UploaderActivity) activity).showUploadingFragment();
			shadowOf(Looper.getMainLooper()).idle();
			long start = System.nanoTime();
			activity = controller.recreate().get();
			assertTrue(System.nanoTime() - start < 3_000_000_000L);
		}
		// AltLoginActivity (Drive) hands on to the browser's Google login and finishes
		if (m_activity != AltLoginActivity.class)
			assertFalse(m_activity.getSimpleName() + " closed at once", activity.isFinishing());
		// a live AppCompat activity stays in AppCompatDelegate's static list, which later tests' theme changes recreate
		controller.pause().stop().destroy();
	}

	/** as SelectAlbumActivity's login writes it */
	private static Account account()
	{
		Account account = new Account();
		account.setRefreshToken(s_server.getToken());
		account.setSession(s_server.getUserId());
		return account;
	}

	/** the first album of /me/albums, read as SnapAlbumOperations reads it */
	private static SnapAlbum album() throws Exception
	{
		return SnapAlbumOperations.fromFacebookJSON(graph("me/albums?fields=id,name,count,can_upload,created_time,updated_time,cover_photo"));
	}

	/** the first photo of that album, read as SnapImageOperations reads it */
	private static SnapImage image(Context context) throws Exception
	{
		return SnapImageOperations.fromFacebookJSON(context, graph(album().get("id") + "/photos?fields=id,name,width,height,created_time,updated_time,images"), 1024);
	}

	private static JSONObject graph(String path) throws Exception
	{
		try (InputStream in = new URL("https://graph.facebook.com/v6.0/" + path + "&access_token=" + s_server.getToken()).openStream())
		{
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0);
		}
	}
}
