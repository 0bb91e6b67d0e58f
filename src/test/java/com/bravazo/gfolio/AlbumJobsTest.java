package com.bravazo.gfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.facebook.FacebookPhone;
import stubs.facebook.GraphServer;

/**
 * An album, the gallery, share, save, wallpaper and details on the sample folder served as Facebook, after a login (as ScreensTest leaves it): the first album
 * "Beach" holds the photos Dunes and Harbour (and a video, which /photos does not list).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest
{
	/** one server for the class: the app keeps what it read (photo URLs with the port) beyond one test */
	private static GraphServer s_server;
	private static File s_folder;
	private Application m_app;

	@Before
	public void login() throws Throwable
	{
		m_app = RuntimeEnvironment.getApplication();
		if (s_server == null)
		{
			s_folder = Files.createTempDirectory("sample").toFile();
			for (File album : new File("stubs/sample").listFiles())
			{
				new File(s_folder, album.getName()).mkdir();
				for (File f : album.listFiles())
					Files.copy(f.toPath(), new File(new File(s_folder, album.getName()), f.getName()).toPath());
			}
			// Dunes the newer photo, so that the album's default order (newest first) is Dunes, Harbour
			new File(s_folder, "Beach/Harbour.png").setLastModified(new File(s_folder, "Beach/Dunes.jpg").lastModified() - 86400000L);
			s_server = GraphServer.start(s_folder, m_app.getString(R.string.facebook_app_id));
		}
		FacebookPhone.start(m_app);
		AccessToken.setCurrentAccessToken(new AccessToken(s_server.getToken(), m_app.getString(R.string.facebook_app_id), s_server.getUserId(),
				Arrays.asList("public_profile", "user_photos", "user_videos"), null, null, AccessTokenSource.WEB_VIEW, null, null, null));
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("permissions", ",public_profile,user_photos,user_videos").commit();
		AccountFile.write(PreferenceManager.getDefaultSharedPreferences(m_app), m_app.openFileOutput(AccountFile.FILENAME, Context.MODE_PRIVATE),
				Collections.singletonList(account()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freshProcess();
		// a device with room: Robolectric's file systems report no free space unless told
		File storage = new File(SDKHelper.getDataDirectoryProperty(m_app) + SDKHelper.getStorageLocation(m_app));
		ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
	}

	/** a new app process for each test: no photo lists kept in memory (with earlier servers' URLs), no FileProvider roots of earlier tests' folders */
	@After
	public void freshProcess() throws Exception
	{
		Bravazo.INSTANCE = null;
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>)roots.get(null)).clear();
	}

	@AfterClass
	public static void stop()
	{
		s_server.stop();
		s_server = null;
	}

	// Opening an album lists its photos by their Facebook names and shows their thumbnails, fetched into the file cache
	@Test
	public void albumShowsItsPhotos() throws Exception
	{
		ThumbnailActivity activity = openAlbum();
		GridView grid = activity.getGridView();
		assertEquals(Arrays.asList("Dunes", "Harbour"), titles(grid));
		waitFor(() -> shown(grid.getChildAt(0)) != null && shown(grid.getChildAt(1)) != null);
		assertEquals(2, cached(activity));
	}

	// The sort sheet's choice orders the thumbnails, in the direction of the header's arrow; choosing the current
	// sort again turns it round. All photos are of type "photo": a sort by type keeps Facebook's order, or turns it round.
	@Test
	public void sortSheetOrdersThumbnails() throws Exception
	{
		ThumbnailActivity album = openAlbum();
		sortBy(album, R.id.sort_datemodified, "Harbour", "Dunes");
		sortBy(album, R.id.sort_filetype, "Dunes", "Harbour");
		sortBy(album, R.id.sort_filetype, "Harbour", "Dunes");
	}

	// After the menu's Refresh, a photo changed on Facebook (newer updated_time) shows its new thumbnail
	@Test
	public void refreshShowsChangedPhoto() throws Exception
	{
		ThumbnailActivity album = openAlbum();
		waitFor(() -> shown(album.getGridView().getChildAt(1)) != null);
		// the pull-to-refresh spinner stays below the header when the header is measured again (search opened and closed)
		SwipeRefreshLayout swipe = album.findViewById(R.id.swipeRefresh);
		int below = swipe.getProgressViewEndOffset();
		album.handleOptionSelected(R.id.search);
		shadowOf(Looper.getMainLooper()).idle();
		album.handleOptionSelected(R.id.search);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(below, swipe.getProgressViewEndOffset());
		try (AutoCloseable changed = changeHarbour(Files.readAllBytes(new File("stubs/sample/Garden/Roses.jpg").toPath()), System.currentTimeMillis() + 60000))
		{
			album.handleOptionSelected(R.id.refresh);
			// now the newest photo, it comes first
			waitFor(() -> titles(album.getGridView()).get(0).equals("Harbour") && shown(album.getGridView().getChildAt(0)) != null);
			Bitmap thumbnail = shown(album.getGridView().getChildAt(0));
			assertEquals("48 x 64", thumbnail.getWidth() + " x " + thumbnail.getHeight());
		}
	}

	// A tap on a thumbnail shows that photo full screen; its stars are kept (RatingFile) and the album's
	// rating filter then lists only the rated photo
	@Test
	public void galleryShowsPhotoAndKeepsRating() throws Exception
	{
		GalleryActivity gallery = openPhoto(1);
		Bitmap photo = shown(gallery.getGallery().getSelectedView());
		assertEquals(160, photo.getWidth());
		assertEquals(120, photo.getHeight());
		RatingBar stars = gallery.findViewById(R.id.ratingbar);
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 3, true);
		gallery.finish();
		shadowOf(Looper.getMainLooper()).idle();

		ThumbnailActivity album = openAlbum();
		album.filterRating(3);
		waitFor(() -> album.getGridView().getAdapter().getCount() == 1);
		assertEquals(Collections.singletonList("Harbour"), titles(album.getGridView()));
	}

	// "Share" in the photo's bottom sheet hands a copy of the photo to other apps through the app's FileProvider
	@Test
	public void sharePhoto() throws Exception
	{
		GalleryActivity gallery = openPhoto(1);
		bottomSheetAction(gallery, R.id.action_share);
		Intent chooser = waitForStarted(gallery);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		String id = (String)((SnapImage)gallery.getGallery().getSelectedItem()).get("id");
		assertEquals("content://com.bravazo.fotofolio2.fileprovider/shared_files/" + id + ".jpg", uri.toString());
		assertNotNull(BitmapFactory.decodeStream(m_app.getContentResolver().openInputStream(uri)));
	}

	// Selected thumbnails are shared together (ACTION_SEND_MULTIPLE, one FileProvider URI each)
	@Test
	public void shareSelectedPhotos() throws Exception
	{
		ThumbnailActivity album = openAlbum();
		album.handleOptionSelected(R.id.selectMultiple);
		album.handleOptionSelected(R.id.selectAll);
		album.handleOptionSelected(R.id.shareMultiple);
		Intent chooser = waitForStarted(album);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		for (Uri uri : uris)
			assertEquals("com.bravazo.fotofolio2.fileprovider", uri.getAuthority());
	}

	// "Save" in the photo's bottom sheet stores the original photo in the device's pictures (MediaStore, DCIM/<app>)
	@Test
	public void savePhoto() throws Exception
	{
		GalleryActivity gallery = openPhoto(0);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// the media store's first new row
		shadowOf(gallery.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
		bottomSheetAction(gallery, R.id.action_export);
		byte[] original = Files.readAllBytes(new File("stubs/sample/Beach/Dunes.jpg").toPath());
		waitFor(() -> saved.size() >= original.length);
		assertArrayEquals(original, saved.toByteArray());
		// and says so
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(m_app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		// a save that the device's storage refuses says so, and not "Saved"
		shadowOf(gallery.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				throw new IOException("No space left on device");
			}
		});
		ShadowToast.reset();
		bottomSheetAction(gallery, R.id.action_export);
		waitForMessage(m_app.getString(R.string.error_unexpected));
		assertEquals(null, ShadowToast.getLatestToast());
	}

	// A photo that Facebook no longer serves shows the error on its page instead of the photo, and when saved or shared
	@Test
	public void photoGoneShowsError() throws Exception
	{
		ThumbnailActivity album = openAlbum();
		waitFor(() -> shown(album.getGridView().getChildAt(1)) != null);
		try (AutoCloseable gone = changeHarbour(null, 0))
		{
			GridView grid = album.getGridView();
			grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
			GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
			String error = m_app.getString(R.string.error_nophoto);
			waitFor(() -> gallery.getGallery().getSelectedView() != null && shows(gallery.getGallery().getSelectedView(), error));
			assertEquals(null, shown(gallery.getGallery().getSelectedView()));
			// and so does saving or sharing it, alone or with the album's other photos
			for (int action : new int[] { R.id.action_export, R.id.action_share })
			{
				bottomSheetAction(gallery, action);
				waitForMessage(error);
				ShadowDialog.getLatestDialog().dismiss();
			}
			album.handleOptionSelected(R.id.selectMultiple);
			album.handleOptionSelected(R.id.selectAll);
			album.handleOptionSelected(R.id.shareMultiple);
			waitForMessage(error);
		}
	}

	// "Save" in the album's bottom sheet, confirmed, stores every photo of the album in DCIM/<album>
	@Test
	public void saveAlbum() throws Exception
	{
		ThumbnailActivity album = openAlbum();
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		shadowOf(album.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), first);
		shadowOf(album.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), second);
		album.handleOptionSelected(R.id.overflow);
		ShadowDialog.getLatestDialog().findViewById(R.id.action_export).performClick();
		((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		byte[] harbour = Files.readAllBytes(new File("stubs/sample/Beach/Harbour.png").toPath());
		waitFor(() -> second.size() >= harbour.length);
		assertArrayEquals(Files.readAllBytes(new File("stubs/sample/Beach/Dunes.jpg").toPath()), first.toByteArray());
		assertArrayEquals(harbour, second.toByteArray());
		for (ShadowContentResolver.InsertStatement insert : shadowOf(album.getContentResolver()).getInsertStatements())
			assertEquals("DCIM/Beach", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
	}

	// "Wallpaper" in the photo's bottom sheet sets the photo, as large as the gallery shows it on a phone's screen
	// (too large for the memory cache), as the device's wallpaper
	@Test
	@org.robolectric.annotation.Config(qualifiers = "xxhdpi")
	public void setWallpaper() throws Exception
	{
		// a normal permission of the manifest: granted at install
		shadowOf(m_app).grantPermissions(Manifest.permission.SET_WALLPAPER);
		ByteArrayOutputStream large = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", large);
		try (AutoCloseable changed = changeHarbour(large.toByteArray(), new File(s_folder, "Beach/Harbour.png").lastModified()))
		{
			GalleryActivity gallery = openPhoto(1);
			assertEquals(800, shown(gallery.getGallery().getSelectedView()).getWidth());
			bottomSheetAction(gallery, R.id.action_wallpaper);
			android.app.WallpaperManager wallpaper = android.app.WallpaperManager.getInstance(m_app);
			waitFor(() -> wallpaper.getWallpaperFile(android.app.WallpaperManager.FLAG_SYSTEM) != null);
			Bitmap set = BitmapFactory.decodeFileDescriptor(wallpaper.getWallpaperFile(android.app.WallpaperManager.FLAG_SYSTEM).getFileDescriptor());
			assertEquals("800 x 600", set.getWidth() + " x " + set.getHeight());
		}
	}

	// "Info" in the photo's bottom sheet opens the details: dimensions and dates
	@Test
	public void photoDetails() throws Exception
	{
		GalleryActivity gallery = openPhoto(1);
		bottomSheetAction(gallery, R.id.action_info);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals("160 x 120", ((TextView)info.findViewById(R.id.dimensions)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.createdRow).getVisibility());
	}

	private ThumbnailActivity openAlbum() throws Exception
	{
		Intent intent = new Intent(m_app, ThumbnailActivity.class).putExtra("account", account()).putExtra("album", album());
		ActivityController<ThumbnailActivity> controller = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup();
		ThumbnailActivity activity = controller.get();
		waitFor(() -> activity.getGridView() != null && activity.getGridView().getAdapter() != null);
		GridView grid = activity.getGridView();
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		return activity;
	}

	/** the album's photo at position, opened as a tap on its thumbnail opens it */
	private GalleryActivity openPhoto(int position) throws Exception
	{
		ThumbnailActivity album = openAlbum();
		GridView grid = album.getGridView();
		grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
		Intent intent = shadowOf(album).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		waitFor(() -> gallery.getGallery().getSelectedView() != null && shown(gallery.getGallery().getSelectedView()) != null);
		return gallery;
	}

	/** taps an action of the photo's bottom sheet (the overflow menu), once its header shows the photo's icon */
	private static void bottomSheetAction(GalleryActivity gallery, int action) throws InterruptedException
	{
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Dialog sheet = ShadowDialog.getLatestDialog();
		waitFor(() -> shown(sheet.findViewById(R.id.bottom_sheet_header_icon)) != null);
		sheet.findViewById(action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** puts picture (with that time) on the server in place of the photo Harbour, or none; close() puts Harbour back */
	private static AutoCloseable changeHarbour(byte[] picture, long time) throws Exception
	{
		File harbour = new File(s_folder, "Beach/Harbour.png");
		byte[] bytes = Files.readAllBytes(harbour.toPath());
		long before = harbour.lastModified();
		harbour.delete();
		if (picture != null)
		{
			Files.write(harbour.toPath(), picture);
			harbour.setLastModified(time);
		}
		return () -> {
			Files.write(harbour.toPath(), bytes);
			harbour.setLastModified(before);
		};
	}

	/** taps a choice of the album's sort sheet (the header's sort button) and waits for the album to be listed in the expected order */
	private static void sortBy(ThumbnailActivity album, int choice, String... expected) throws InterruptedException
	{
		album.findViewById(R.id.sort_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		waitFor(() -> titles(album.getGridView()).equals(Arrays.asList(expected)));
	}

	/** waits until a message dialog (Constants.showOKDialog) shows that text */
	private static void waitForMessage(String text) throws InterruptedException
	{
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
			&& text.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
	}

	private static Intent waitForStarted(Activity activity) throws InterruptedException
	{
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** the picture an item view shows (its visible ImageView's bitmap), or null */
	private static Bitmap shown(View view)
	{
		if (view instanceof ImageView && view.getVisibility() == View.VISIBLE && ((ImageView)view).getDrawable() instanceof BitmapDrawable)
			return ((BitmapDrawable)((ImageView)view).getDrawable()).getBitmap();
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				Bitmap bitmap = shown(((ViewGroup)view).getChildAt(i));
				if (bitmap != null)
					return bitmap;
			}
		}
		return null;
	}

	/** whether a visible TextView of the item view says text */
	private static boolean shows(View view, String text)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView)view).getText()))
			return true;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				if (shows(((ViewGroup)view).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	private static List<String> titles(GridView grid)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			titles.add((String)((SnapImage)grid.getAdapter().getItem(i)).get("description"));
		return titles;
	}

	/** image files in the app's cache of the album */
	private int cached(Context context)
	{
		File[] files = new File(SDKHelper.getDataDirectoryProperty(context) + SDKHelper.getStorageLocation(context)).listFiles();
		int count = 0;
		for (File dir : files == null ? new File[0] : files)
			count += count(dir);
		return count;
	}

	private static int count(File file)
	{
		if (file.isFile())
			return file.length() > 0 ? 1 : 0;
		int count = 0;
		File[] files = file.listFiles();
		for (File f : files == null ? new File[0] : files)
			count += count(f);
		return count;
	}

	/** runs the main looper while the app's tasks work on their threads, until done() or 10 s */
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 400; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** as SelectAlbumActivity's login writes it */
	private Account account()
	{
		Account account = new Account();
		account.setRefreshToken(s_server.getToken());
		account.setSession(s_server.getUserId());
		return account;
	}

	/** the first album of /me/albums, read as SnapAlbumOperations reads it */
	private SnapAlbum album() throws Exception
	{
		return SnapAlbumOperations.fromFacebookJSON(graph("me/albums?fields=id,name,count,can_upload,created_time,updated_time,cover_photo"));
	}

	private JSONObject graph(String path) throws Exception
	{
		try (InputStream in = new URL("https://graph.facebook.com/v6.0/" + path + "&access_token=" + s_server.getToken()).openStream())
		{
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0);
		}
	}
}
