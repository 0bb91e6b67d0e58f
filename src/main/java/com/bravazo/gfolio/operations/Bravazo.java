/*
 * Central data and image layer for the gallery app, kept as a per-account singleton. It loads
 * album, contact and image listings from the remote service, keeps gzip-compressed JSON copies of
 * them in app-private files, and reads those copies back when no refresh is asked for. The listing
 * methods share one path: memory, then the gzip file, then a login and fetch (with a single retry
 * after an expired session), then a rewrite of the file, then SnapAlbum or SnapImage objects
 * filtered and ordered by default shared preferences. Image bitmaps are resolved to cache file
 * paths built from the album and title, downloaded on a miss, decoded, optionally cropped and held
 * in in-memory caches, and ensureSpace deletes older albums' cached files when storage runs low.
 * Static log methods route messages to Crashlytics, logcat or an in-memory buffer depending on
 * build flags.
 */
package com.bravazo.gfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapComment;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.data.SnapStatistics;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.ImageCache;
import com.bravazo.gfolio.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class Bravazo
{
	/**
	 * Names of the app-private gzip cache files. FILE_CONTACTALBUMS is a prefix completed with a
	 * contact's user id, and the contacts and groups names also act as special ids in
	 * getRandomThumbnailFilename.
	 */
	public static final String FILE_ALBUMS = "ALBUMS";
	public static final String FILE_CONTACTS = "CONTACTLIST";
	public static final String FILE_GROUPS = "GROUPLIST";
	public static final String FILE_IMAGES = "IMAGES";
	public static final String FILE_CONTACTALBUMS = "CONTACT_";
	public static final String CONTACT_IMAGES = "CONTACT_IMAGES";
	public static final String GROUP_IMAGES = "GROUP_IMAGES";
	//Don't use this variable directly, use log methods in Bravazo class instead
	public static StringBuilder m_logBuilder = new StringBuilder();
	/**
	 * Current singleton. getInstance replaces it when a different account is passed, and
	 * clearMemoryCaches drops it.
	 */
	public static Bravazo INSTANCE = null;
	/**
	 * Character count of the debug log buffer beyond which the next log call throws the buffer
	 * away whole and starts a new one.
	 */
	private static final int LOG_SIZE = 128*1024;
	/**
	 * Parses image modifiedDate strings in getImages. The pattern depends on the fotoFolio build
	 * flag, and getImages sets the time zone to GMT before each use.
	 */
	private static SimpleDateFormat sDateParser = new SimpleDateFormat(Constants.fotoFolio ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	/**
	 * Set by readBitmap when a decode still runs out of memory after its garbage-collect retry.
	 * getImage resets it before decoding and skips the delete-and-redownload step when it is set.
	 */
	static boolean					oom = false;

	private Account m_account = null;
	private Context m_context = null;
	private JSONArray m_albums = null;
	/**
	 * Parsed image lists keyed by album id, held softly so the garbage collector may drop them
	 * under memory pressure. A dropped entry falls back to the gzip file.
	 */
	private HashMap<String, SoftReference<List<SnapImage>>> m_images = new HashMap<String, SoftReference<List<SnapImage>>>();
	public ImageCache m_bitmaps = new ImageCache();
	/**
	 * Access-ordered LinkedHashMap whose removeEldestEntry evicts the least recently read album
	 * bitmap once more than 75 are held, so it acts as an LRU cache.
	 */
	public LinkedHashMap<String, Bitmap> m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 75;
		}
	};
	/**
	 * Strong reference to the last unfiltered list stored by getImages, which keeps that list from
	 * being reclaimed through its soft reference.
	 */
	private List<SnapImage>			m_lastUsed = null;
	private String m_owner = "";
	
	/**
	 * Preloads the albums listing from the gzip file so getAlbums can answer without the network.
	 * A missing file leaves m_albums null, so the first getAlbums call fetches. Any other read or
	 * parse failure deletes the file, so the next fetch rebuilds it.
	 */
	Bravazo(Context context, Account account)
	{
		m_account = account;
		m_context = context;
		try
		{
			long beg = System.currentTimeMillis();
			FileInputStream response = SDKHelper.openFileInput(m_context, FILE_ALBUMS);
			InputStream in = new GZIPInputStream(response);
			BufferedInputStream bufIn = new BufferedInputStream(in, 8192);
			byte[] buffer = new byte[4096];
			int inlen;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedOutputStream bufOut = new BufferedOutputStream(out, 8192);
			// Copies the decompressed bytes into memory in 4 KB chunks until read returns -1.
			while ((inlen = bufIn.read(buffer)) != -1)
				bufOut.write(buffer, 0, inlen);
			// The flush must come before toString; otherwise bytes still held by the buffered
			// wrapper would be missing from the JSON text.
			bufOut.flush();
			long mid = System.currentTimeMillis();
			String contents = out.toString();
			m_albums = new JSONArray(contents);
			long end = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (mid-beg) + "ms to read file. " + (end-mid) + "ms to parse it.  Total: " + (end-beg));
			bufIn.close();
			response.close();
			bufOut.close();
			out.close();
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			SDKHelper.deleteFile(m_context, FILE_ALBUMS);
		}
	}

	/**
	 * Drops all in-memory image lists. Later getImages calls fall back to the gzip files or the
	 * network.
	 */
	public void clearImageListCache()
	{
		m_images = new HashMap<String, SoftReference<List<SnapImage>>>();
	}
	
	/**
	 * Clears the singleton's caches and discards it, so the next getInstance builds a new instance
	 * that re-reads the albums file.
	 */
	public static void clearMemoryCaches()
	{
		if (INSTANCE != null)
		{
			INSTANCE.clearCaches();
			INSTANCE = null;
		}
	}
	/**
	 * Setting m_albums to null makes the next getAlbums call fetch from the network even without
	 * refresh.
	 */
	public void clearCaches()
	{
		m_albums = null;
		m_images.clear();
		clearImageCaches();
		m_lastUsed = null;
	}

	public void clearImageCaches()
	{
		m_bitmaps.clear();
		m_albumBitmaps.clear();
	}
	
	/**
	 * Unlike clearImageCaches, this swaps in a fresh 75-entry LRU map instead of clearing the
	 * existing one. Any error is swallowed.
	 */
	public void cleanup()
	{
		try
		{
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > 75;
				}
			};
			m_bitmaps.clear();
		}
		catch (Throwable t)
		{}
	}
	
	/**
	 * Release builds (DEBUG false) send the message to Crashlytics only. Debug builds with
	 * DEBUG_EMAIL also keep a timestamped copy in m_logBuilder, and other debug builds write to
	 * logcat. Every exception is swallowed, so logging never throws to the caller.
	 */
	public static void  log(String s)
	{
		try
		{
			if (Constants.DEBUG == false)
			{
				FirebaseCrashlytics.getInstance().log(s);
			}
			else if (Constants.DEBUG_EMAIL == true)
			{
				// Past LOG_SIZE the buffer is replaced whole rather than trimmed, so all earlier
				// lines are lost.
				if (m_logBuilder.length() > LOG_SIZE)
					m_logBuilder = new StringBuilder();
				Log.i(Constants.LOG_TAG, s);
				m_logBuilder.append(new java.util.Date() + " " + s + "\n");
			}
			else
				Log.i(Constants.LOG_TAG, s);
		}
		catch (Throwable t)
		{			
		}
	}
	/**
	 * Routing differs from log(String). With DEBUG_EMAIL off, the message and throwable go to
	 * Crashlytics whatever DEBUG is, and nothing is recorded when t is null. With DEBUG_EMAIL on
	 * they go to logcat, and debug builds also append the stack trace to m_logBuilder.
	 */
	public static void  log(String s, Throwable t)
	{
		try
		{
			if (Constants.DEBUG_EMAIL == true)
			{
				if (Constants.DEBUG == true)
				{
					if (m_logBuilder.length() > LOG_SIZE)
						m_logBuilder = new StringBuilder();
					Log.i(Constants.LOG_TAG, s, t);
					// Renders the stack trace as text so it can be stored in the string buffer.
					java.io.StringWriter writer = new java.io.StringWriter();
					java.io.PrintWriter printWriter = new java.io.PrintWriter(writer);
					t.printStackTrace(printWriter);
					m_logBuilder.append(new java.util.Date() + " " + s + "\n" + writer.toString() + "\n");
				}
				else
					Log.i(Constants.LOG_TAG, s, t);
			}
			else
			{
				if (t != null)
				{
					// Callers often pass an empty message with an exception; only non-empty
					// messages become Crashlytics log lines.
					if (s != null && !s.isEmpty())
						FirebaseCrashlytics.getInstance().log(s);
					FirebaseCrashlytics.getInstance().recordException(t);
				}
			}
		}
		catch (Throwable x)
		{			
		}
	}

	public void setOwner(String owner)
	{
		m_owner = owner;
	}
	
	public String getOwner()
	{
		return m_owner;
	}
	
	/**
	 * Reuses the current instance for the same account, as decided by Account.compareTo. For any
	 * other account it builds a new instance, which starts with empty caches and loads this
	 * context's albums file.
	 */
	public static Bravazo getInstance(Context context, Account account)
	{
		if (INSTANCE == null || INSTANCE.getAccount().compareTo(account) != 0)
		{
			INSTANCE = new Bravazo(context, account);
		}
		return INSTANCE;
	}
	
	public Account getAccount()
	{
		return m_account;
	}

	public Context getContext()
	{
		return m_context;
	}

	/**
	 * Same as the four-argument form with sorting enabled.
	 */
	public SnapAlbum[] getAlbums(Context context, int lastUpdated, boolean refresh) throws UserException
	{
		return getAlbums(context, lastUpdated, refresh, true);
	}
	
	/**
	 * Uses m_albums when it is loaded. Otherwise, or on refresh, it logs in and fetches from the
	 * startingLocation setting (default "/"), then backs the result up to the gzip file. The JSON
	 * becomes SnapAlbum objects, locally hidden albums are dropped, and virtual albums are
	 * prepended by settings before the optional sort. lastUpdated is not read here.
	 */
	public SnapAlbum[] getAlbums(Context context, int lastUpdated, boolean refresh, boolean allowSort) throws UserException
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String root = prefs.getString("startingLocation", "/");

		if (m_albums == null || refresh == true)
		{
			boolean lastTry = false;
			
			int numTries = 0;
			// At most two attempts, each logging in first. The first failure is retried only if it
			// is an invalid-session error; any other error, or a second failure, propagates.
			do
			{
				numTries++;
				try
				{
					SnapBasicOperations.login(context, m_account);
					m_albums = SnapAlbumOperations.get(context, m_account, root);
					lastTry = true;
				}
				catch (UserException e)
				{
					if (numTries >= 2)
					{
						throw e;
					}
					else if (e.getResourceText() != R.string.error_invalidsession)
					{
						throw e;
					}
				}
			}
			while (!lastTry);
			//backup
			try
			{
				FileOutputStream response = SDKHelper.openFileOutput(m_context, FILE_ALBUMS, 0);
				// A failed backup is only logged; the fetched albums are still used below.
				OutputStream out = new GZIPOutputStream(response);
				BufferedOutputStream bufOut = new BufferedOutputStream(out, 8192);
				byte[] buffer = m_albums.toString().getBytes();
				bufOut.write(buffer);

				bufOut.flush();
				response.flush();
				bufOut.close();
				response.close();
			}
			catch (FileNotFoundException fnf)
			{
				Log.e(Constants.LOG_TAG, "FileNotFound while writing albums file?", fnf);
			}
			catch (Throwable t)
			{
				Log.e(Constants.LOG_TAG, "Problem while writing albums file?", t);
			}
		}
		SnapAlbum[] albums = null;
		try
		{
			// currentUser completes the per-user myComputer setting key; a null value becomes an
			// empty suffix.
			String currentUser = prefs.getString("currentUser", null);
			if (currentUser == null)
			{
				currentUser = "";
			}
			List<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
			
			// With hideAlbums on (the default), an album is dropped when its own a<id> preference
			// is true. With it off, every parsed album is kept.
			boolean hidden = prefs.getBoolean("hideAlbums", true);
			
			for (int i = 0; i < m_albums.length(); i++)
			{
				SnapAlbum album = SnapAlbumOperations.fromJSON(m_albums.getJSONObject(i));
				if (album != null)
				{
					String id = (String)album.get("id");
					boolean visible = !hidden || !prefs.getBoolean("a" + id, false);
					if (visible == true)
						albumList.add(album);
				}
			}

			// The shared, root-photos and my-computer entries are added only at the top level
			// (root null, "/" or "root"). Each insert goes to index 0, so before sorting the last
			// one added comes first: all photos, all videos, my computer, root photos, then
			// shared, whichever are present.
			if (!Constants.fotoFolio && prefs.getBoolean("exploreShared", false) && (root == null || root.equals("/") || root.equals("root")))
				albumList.add(0, SnapAlbumOperations.getSharedAlbum(context));

			if (prefs.getBoolean("rootPhotos", false) && (root == null || root.equals("/") || root.equals("root")))
				albumList.add(0, SnapAlbumOperations.getRootPhotos(context));
			
			if (prefs.getString("myComputer" + currentUser, null) != null && (root == null || root.equals("/") || root.equals("root")))
				albumList.add(0, SnapAlbumOperations.getMyComputer(context));

			if (Constants.fotoFolio)
			{
				if (prefs.getBoolean("exploreAllVideos", true))
				{
					albumList.add(0, SnapAlbumOperations.getFacebookVideos(context));
				}
				if (prefs.getBoolean("exploreAllPhotos", true))
				{
					albumList.add(0, SnapAlbumOperations.getFacebookPhotos(context));
				}
			}
			
			albums = new SnapAlbum[albumList.size()];
			albumList.toArray(albums);
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "Problem getting JSON album?", e);
		}
		
		if (allowSort)
		{
			// The natural ordering runs first, and then applySort re-sorts by the sortAlbums
			// setting (default 2, modified date).
			if (prefs.getBoolean("alphaSort", false))	
			{
				List<SnapAlbum> all = new ArrayList<SnapAlbum>(Arrays.asList(albums));
				Collections.sort(all);
				all.toArray(albums);
			}
			albums = applySort(albums, prefs.getInt("sortAlbums", 2), prefs.getBoolean("reverseSortAlbums", false));
		}		
		
		return albums;
	}

	/**
	 * Contacts come from the gzip FILE_CONTACTS file unless refresh is set. With no usable copy,
	 * they are fetched after a login, retried once after a re-login if the session was invalid,
	 * and backed up. A corrupt cache file is deleted so the next call refetches. The result is
	 * always in natural SnapAlbum order.
	 */
	public SnapAlbum[] getContacts(Context context, boolean refresh) throws UserException
	{
		JSONArray json = null;
		
		if (refresh == false)
		{
			//try to load the contacts from a local cache....
			try
			{
				FileInputStream response = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				InputStream in = new GZIPInputStream(response);
				BufferedInputStream bufIn = new BufferedInputStream(in, 8192);
				byte[] buffer = new byte[1024];
				int inlen;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream bufOut = new BufferedOutputStream(out, 8192);
				while ((inlen = bufIn.read(buffer)) != -1)
					bufOut.write(buffer, 0, inlen);
				bufOut.flush();
				String contents = out.toString();
				json = new JSONArray(contents);
				try
				{
					bufIn.close();
					response.close();
					in.close();
					bufOut.close();
					out.close();
				}
				catch (FileNotFoundException fnf)
				{
				}

			}
			catch (FileNotFoundException fnf)
			{
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}

		}
		
		if (json == null)
		{
			try
			{
				SnapBasicOperations.login(context, m_account);
				json = SnapAlbumOperations.getContacts(context, m_account);
			}
			catch (UserException e)
			{
				// Only an expired session gets the single retry, and a failure of the retry itself
				// propagates.
				if (e.getResourceText() != R.string.error_invalidsession)
				{
					throw e;
				}
				SnapBasicOperations.login(m_context, m_account);
				json = SnapAlbumOperations.getContacts(context, m_account);
			}
			//backup
			try
			{
				FileOutputStream response = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, 0);
				OutputStream out = new GZIPOutputStream(response);
				BufferedOutputStream bufOut = new BufferedOutputStream(out, 8192);
				byte[] buffer = json.toString().getBytes();
				bufOut.write(buffer);
				bufOut.flush();
				response.flush();
				bufOut.close();
				response.close();
			}
			catch (FileNotFoundException fnf)
			{
				Log.e(Constants.LOG_TAG, "FileNotFound while writing contacts file?", fnf);
			}
			catch (Throwable t)
			{
				Log.e(Constants.LOG_TAG, "Problem while writing contacts file?", t);
			}
		}
		
		SnapAlbum[] albums = null;
		try
		{
			List<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
			for (int i = 0; i < json.length(); i++)
			{
				// Entries that fromContactJSON turns into null are skipped.
				SnapAlbum album = SnapAlbumOperations.fromContactJSON(json.getJSONObject(i));
				if (album != null)
				{
					albumList.add(album);
				}
			}
			
			albums = new SnapAlbum[albumList.size()];
			albumList.toArray(albums);
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "Problem getting JSON contact?", e);
		}

		List<SnapAlbum> all = new ArrayList<SnapAlbum>(Arrays.asList(albums));
		Collections.sort(all);
		all.toArray(albums);

		return albums;
	}

	/**
	 * Follows the same cache-then-fetch pattern as getContacts, keyed by FILE_CONTACTALBUMS plus
	 * the user id, but with no login step: a UserException from the fetch propagates unchanged.
	 * Each parsed album is tagged with the user and a contact flag, the list is reversed, and the
	 * sortAZ setting can replace that order with the natural sort.
	 */
	public SnapAlbum[] getContactAlbums(Context context, String user, boolean refresh) throws UserException
	{
		JSONArray json = null;
		
		if (refresh == false)
		{
			//try to load the contact's albums from a local cache....
			try
			{
				FileInputStream response = SDKHelper.openFileInput(m_context, FILE_CONTACTALBUMS + user);
				InputStream in = new GZIPInputStream(response);
				BufferedInputStream bufIn = new BufferedInputStream(in, 8192);
				byte[] buffer = new byte[1024];
				int inlen;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream bufOut = new BufferedOutputStream(out, 8192);
				while ((inlen = bufIn.read(buffer)) != -1)
					bufOut.write(buffer, 0, inlen);
				bufOut.flush();
				String contents = out.toString();
				json = new JSONArray(contents);
				try
				{
					bufIn.close();
					response.close();
					in.close();
					bufOut.close();
					out.close();
				}
				catch (FileNotFoundException fnf)
				{
				}

			}
			catch (FileNotFoundException fnf)
			{
			}
			catch (Throwable t)
			{
				SDKHelper.deleteFile(m_context, FILE_CONTACTALBUMS + user);
			}

		}
		
		boolean lastTry = false;
		
		if (json == null)
		{
			do
			{
				try
				{
					json = SnapAlbumOperations.get(context, m_account, user);
					lastTry = true;
				}
				catch (UserException e)
				{
					throw e;
				}
			}
			while (!lastTry);
			//backup
			try
			{
				FileOutputStream response = SDKHelper.openFileOutput(m_context, FILE_CONTACTALBUMS + user, 0);
				OutputStream out = new GZIPOutputStream(response);
				BufferedOutputStream bufOut = new BufferedOutputStream(out, 8192);
				byte[] buffer = json.toString().getBytes();
				bufOut.write(buffer);
				bufOut.flush();
				response.flush();
				bufOut.close();
				response.close();
			}
			catch (FileNotFoundException fnf)
			{
				Bravazo.log("FileNotFound while writing contacts file?", fnf);
			}
			catch (Throwable t)
			{
				Bravazo.log("Problem while writing contacts file?", t);
			}
		}
		
		SnapAlbum[] albums = null;
		try
		{
			List<SnapAlbum> albumList = new ArrayList<SnapAlbum>();
			for (int i = 0; i < json.length(); i++)
			{
				SnapAlbum album = SnapAlbumOperations.fromJSON(json.getJSONObject(i));
				if (album != null)
				{
					// These keys are set on every parsed album, so the result carries the
					// contact's user id and a contact marker.
					album.put("user", user);
					album.put("contact", true);
					albumList.add(album);
				}
			}
			
			// Reverses the order of the parsed list; with sortAZ on, the natural sort below
			// replaces it.
			Collections.reverse(albumList);
			albums = new SnapAlbum[albumList.size()];
			albumList.toArray(albums);
		}
		catch (Throwable t)
		{
			Bravazo.log("Problem getting JSON contact?", t);
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (prefs.getBoolean("sortAZ", false))
		{
			List<SnapAlbum> all = new ArrayList<SnapAlbum>(Arrays.asList(albums));
			Collections.sort(all);
			all.toArray(albums);
		}
		
		return albums;
	}


	/**
	 * Orders images case-insensitively by a string property. It falls back to the Integer sequence
	 * when either value is missing or the strings are equal, and direction true inverts the
	 * result. Every image must carry a sequence, since compareTo is called on it without a null
	 * check.
	 */
	private class StringComparator implements Comparator<SnapImage>
	{
		public StringComparator(String property, boolean direction)
		{
			mProperty = property;
			mDirection = direction;
		}

		private String mProperty;
		private boolean mDirection;

		@Override
		public int compare(SnapImage s1, SnapImage s2)
		{
			String v1 = (String)s1.get(mProperty);
			String v2 = (String)s2.get(mProperty);
			
			Integer i1 = (Integer)s1.get("sequence");
			Integer i2 = (Integer)s2.get("sequence");
			
			int	compare = 0;
			// If either image lacks the property, the pair is ordered by sequence alone.
			if (v1 == null || v2 == null)
				compare = i1.compareTo(i2);
			else
			{
				compare = v1.compareToIgnoreCase(v2);
				if (compare == 0)
					compare = i1.compareTo(i2);
			}
			// Inverting by sign rather than negating maps the result to exactly 1, 0 or -1.
			if (mDirection)
			{
				if (compare < 0)
					compare = 1;
				else if (compare > 0)
					compare = -1;
			}
			return compare;
		}
	}

	/**
	 * Works like StringComparator but parses the property as a long, so sizes order numerically:
	 * "900" sorts before "1200", where a string comparison would put "1200" first. A value that
	 * fails to parse is logged, and the pair falls back to sequence order.
	 */
	private class StringSizeComparator implements Comparator<SnapImage>
	{
		public StringSizeComparator(String property, boolean direction)
		{
			mProperty = property;
			mDirection = direction;
		}

		private String mProperty;
		private boolean mDirection;

		@Override
		public int compare(SnapImage s1, SnapImage s2)
		{
			int	compare = 0;
			String v1 = (String)s1.get(mProperty);
			String v2 = (String)s2.get(mProperty);
			Integer i1 = (Integer)s1.get("sequence");
			Integer i2 = (Integer)s2.get("sequence");
			if (v1 == null || v2 == null)
				compare = i1.compareTo(i2);
			else
			{
				try
				{
					long l1 = Long.valueOf(v1);
					long l2 = Long.valueOf(v2);
					compare = Long.valueOf(l1).compareTo(Long.valueOf(l2));
					if (compare == 0)
						compare = i1.compareTo(i2);
				}
				catch (Throwable t)
				{
					Bravazo.log("", t);
					compare = i1.compareTo(i2);
				}
			}
			if (mDirection)
			{
				if (compare < 0)
					compare = 1;
				else if (compare > 0)
					compare = -1;
			}
			return compare;
		}
	}

	/** The virtual albums (with a "sequence") come first, in their sequence; the others keep their order. */
	public static int compareSequence(SnapAlbum a1, SnapAlbum a2)
	{
		Integer i1 = (Integer)a1.get("sequence");
		Integer i2 = (Integer)a2.get("sequence");
		if (i1 == null || i2 == null)
			return i1 == i2 ? 0 : (i1 == null ? 1 : -1);
		return i1.compareTo(i2);
	}

	/** Sorts by the sortAlbums setting: 0 name (A to Z), 6 date created, otherwise date modified (newest first); reverse turns it round. */
	public static SnapAlbum[] applySort(SnapAlbum[] albums, int sort, boolean reverse)
	{
		// descending is sort-is-a-date XOR reverse. Example: sort 2 with reverse false gives
		// modifiedDate descending, so newest first, since the date strings compare as text; sort 0
		// with reverse true gives title Z to A. Albums missing the property go last in both
		// directions, and ties keep input order because Collections.sort is stable.
		final String property = sort == 0 ? "title" : (sort == 6 ? "createdDate" : "modifiedDate");
		final boolean descending = (sort != 0) != reverse;
		List<SnapAlbum> list = new ArrayList<SnapAlbum>(Arrays.asList(albums));
		Collections.sort(list, new Comparator<SnapAlbum>()
		{
			@Override
			public int compare(SnapAlbum a1, SnapAlbum a2)
			{
				int compare = compareSequence(a1, a2);
				if (compare != 0)
					return compare;
				String v1 = (String)a1.get(property);
				String v2 = (String)a2.get(property);
				if (v1 == null || v2 == null)
					return v1 == v2 ? 0 : (v1 == null ? 1 : -1);
				compare = v1.compareToIgnoreCase(v2);
				return descending ? -compare : compare;
			}
		});
		// The list has the same length as albums, so toArray fills and returns the caller's array
		// rather than a new one.
		return list.toArray(albums);
	}

	/**
	 * Applies the thumbnail sort for one album: its own sortThumbnails<id> setting if set (-1
	 * means unset), otherwise the global one with default 2. Codes 1 to 5 pick created date,
	 * modified date, numeric size, name or type, and any other code leaves the order unchanged.
	 * The list is sorted in place and returned; an error is logged and the list is returned as it
	 * stands.
	 */
	public List<SnapImage> sortImages(Context context, SnapAlbum album, List<SnapImage> images)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
			String albumid = (String)album.get("id");
			int sort = prefs.getInt("sortThumbnails" + albumid, -1);
			boolean reverse = prefs.getBoolean("reverseSortThumbnails" + albumid, false);
			// The album's own reverse flag is used only together with its own sort code; without a
			// per-album code, both come from the global settings.
			if (sort == -1)
			{
				sort = prefs.getInt("sortThumbnails", 2);
				reverse = prefs.getBoolean("reverseSortThumbnails", false);
			}
			if (sort > 0)
			{
				// the direction the sort header's arrow shows
				boolean direction = ThumbnailActivity.reverseIndicator(sort) == reverse;
				switch (sort)
				{
				case 1:
				{
					Collections.sort(images, new StringComparator("createdDate", direction));
					break;
				}	
				case 2:
				{
					Collections.sort(images, new StringComparator("modifiedDate", direction));
					break;
				}	
				case 3:
				{
					Collections.sort(images, new StringSizeComparator("size", direction));
					break;
				}	
				
				case 4:
				{
					Collections.sort(images, new StringComparator("name", direction));
					break;
				}	
				
				case 5:
				{
					Collections.sort(images, new StringComparator("type", direction));
					break;
				}	
				}
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
		}
		return images;
	}
	
	/**
	 * Same as the six-argument form with network access allowed.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum album, int lastUpdated, boolean refresh,  String path) throws UserException
	{
		return getImages(context, album, lastUpdated, refresh, path, true);
	}
	
	/**
	 * Resolves an album's contents from the soft in-memory cache, then the gzip IMAGES_<id> file,
	 * then the network, unless refresh forces a fetch. Returns null when nothing was cached and
	 * nothing was fetched. The returned list is filtered and ordered for display, while the cache
	 * keeps the unfiltered parsed list. path and lastUpdated are not read.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum album, int lastUpdated, boolean refresh,  String path, boolean online) throws UserException
	{
		sDateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		JSONArray json = null;
		List<SnapImage> images = null;

		String id = (String) album.get("id");
		String backup = "IMAGES_" + id;
		
		//check timestamp on this directory, if file modified before this, refresh all items
		File file = SDKHelper.getFileStreamPath(m_context, backup);
		long lastMod = 0;
		if (file != null)
			lastMod = file.lastModified();
	
		//always refresh if search results...
		if (id != null && id.startsWith("SEARCH"))
			refresh = true;
		
		if (refresh == false)
		{
			SoftReference<List<SnapImage>> ref = m_images.get(id);
			if (ref != null)
				images = ref.get();
			if (images == null)
			{
				try
				{
					long beg = System.currentTimeMillis();
					FileInputStream response = SDKHelper.openFileInput(m_context, backup);
					InputStream in = new GZIPInputStream(response);
					BufferedInputStream bufIn = new BufferedInputStream(in, 8192);
					byte[] buffer = new byte[1024];
					int inlen;
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					BufferedOutputStream bufOut = new BufferedOutputStream(out, 8192);
					while ((inlen = bufIn.read(buffer)) != -1)
						bufOut.write(buffer, 0, inlen);
					bufOut.flush();
					long end = System.currentTimeMillis()  ;
					String contents = out.toString();
					json = new JSONArray(contents);
					long done = System.currentTimeMillis();
					Log.i(Constants.LOG_TAG, "Image file loaded. " + (end-beg) + "ms to read file. " + (done-end) + "ms to parse it.  Total: " + (done-beg));
					try
					{
						bufIn.close();
						response.close();
						in.close();
						bufOut.close();
						out.close();
					}
					catch (FileNotFoundException fnf)
					{
					}
	
				}
				catch (java.io.FileNotFoundException fnf)
				{
				}
				catch (Throwable t)
				{
					SDKHelper.deleteFile(m_context, backup);
				}
			}
		}
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Fetches when online and either nothing was cached or refresh is set. Offline with
		// refresh set, the cache branch was skipped and nothing is fetched, so the method returns
		// null below.
		if (online && ((images == null && json == null) || refresh))
		{
			try
			{
				SnapBasicOperations.login(context, m_account);
				json = SnapImageOperations.getImages(context, this, album, 1);
			}
			catch (UserException e)
			{
				if (e.getResourceText() != R.string.error_invalidsession)
				{
					throw e;
				}
				SnapBasicOperations.login(m_context, m_account);
				json = SnapImageOperations.getImages(context, this, album, 1);
			}
			prefs = PreferenceManager
	 				.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = prefs.edit();
			// Records when this album was last fetched, under lastRefreshed<id>.
			e.putLong("lastRefreshed" + id, System.currentTimeMillis());
			SDKHelper.commit(e);
			
			//backup
			try
			{
				FileOutputStream response = SDKHelper.openFileOutput(m_context, backup, 0);
				OutputStream out = new GZIPOutputStream(response);
				BufferedOutputStream b = new BufferedOutputStream(out, 8192);
				byte[] buffer = json.toString().getBytes();
				b.write(buffer);
				b.flush();
				out.flush();
				response.flush();
				b.close();
				out.close();
				response.close();
			}
			catch (FileNotFoundException fnf)
			{
				Bravazo.log("FileNotFound while writing images file?", fnf);
			}
			catch (Throwable t)
			{
				Bravazo.log("Problem while writing images file?", t);
			}
		}
		
		// A new parse is needed when no list came from memory, or on refresh. It needs json from
		// the file or the network; without it there is nothing to show.
		if (images == null || refresh)
		{
			if (json != null)
			{
				images = SnapImageOperations.fromJSON(context, json);
				// On refresh, each image whose GMT-parsed modifiedDate is later than lastMod has
				// its cached thumbnail and full-size files deleted, and the whole bitmap cache is
				// cleared, so it is downloaded again. Example: with a backup written yesterday, an
				// image modified this morning loses both files. Unparseable dates are logged and
				// skipped.
				if (refresh && images != null)
				{
					for (SnapImage s : images)
					{
						String modified = (String)s.get("modifiedDate");
						if (modified != null)
						{
							try
							{
								java.util.Date d = sDateParser.parse(modified);
							 	long millis = d.getTime();
					
								if (millis > lastMod)
								{
									//remove this from the cache
									String filename = getImageFileURL(context, (String) album.get("id"), (String) s.get("id"), "album", true);
									File deldir = new File(filename);
									if (deldir.exists())
									{
										deldir.delete();
										getImageCache().clear();
									}
									filename = getImageFileURL(context, (String) album.get("id"), (String) s.get("id"), "image", false);
									File del = new File(filename);
									if (del.exists())
									{
										del.delete();
										getImageCache().clear();
									}
								}
							}
							catch (Throwable t)
							{
								Bravazo.log("", t);
							}
						}
					}
				}
			}
			else
				return null;
		}
		
		List<SnapImage> allimages = new ArrayList<SnapImage>();
		// Counts photos and videos for c_<id> and drops folders the user hid locally, using the
		// same a<id> preference and hideAlbums default as getAlbums.
		boolean hidden = prefs.getBoolean("hideAlbums", true);
		int files = 0;
		// only display albums that the owner has not locally hidden
		for (int i = 0; i < images.size(); i++)
		{
			SnapImage image = images.get(i);
			if (image != null)
			{
				if ("photo".equals(image.get("type")) || "video".equals(image.get("type")))
					files++;
			}
			if (image != null && "folder".equals(image.get("type")))
			{
				String folder = (String)image.get("id");
				boolean visible = !hidden ||  !prefs.getBoolean("a" + folder, false);
				if (visible)
					allimages.add(image);
			}
			else
				allimages.add(image);
		}
		// a_<id> stores the raw entry count of the json and c_<id> the number of photos and
		// videos. Both are updated only when json was read or fetched, not when the list came from
		// memory.
		if (json != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("a_" + id, json.length());
			e.putInt("c_" + id, files);
			SDKHelper.commit(e);
		}
		
		
		List<SnapImage> allfolders = new ArrayList<SnapImage>();
		List<SnapImage> allfiles = new ArrayList<SnapImage>();
		
		boolean alphasort = prefs.getBoolean("alphaSort", false);

		//jump through some hoops to get the files sorted...
		for (SnapImage i : allimages)
		{
			if (i != null)
			{
				i.setSortAlpha(alphasort);
				if ("folder".equals(i.get("type")))
				{
					allfolders.add(i);
				}
				else
				{
					allfiles.add(i);		
				}
			}
		}
		
		try
		{
			if (alphasort)
			{
				Collections.sort(allfiles);
			}
			else if (prefs.getBoolean("alwaysSort", false) == true)
			{
				Collections.sort(allfiles);
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}

		// reverseSort reverses the files only, whether or not they were sorted.
		if (prefs.getBoolean("reverseSort", false) == true)
		{
			Bravazo.log("Brian - applying reverse sort");
			Collections.reverse(allfiles);
		}
		
		allfolders.addAll(allfiles);

		// sortImages then reorders the combined list, folders included, when a thumbnail sort code
		// from 1 to 5 is active.
		sortImages(context,  album, allfolders);
		// The unfiltered parsed list is cached, so hide settings changed later still apply on the
		// next call.
		m_images.put(id, new SoftReference<List<SnapImage>> (images));
		m_lastUsed = images;
		return allfolders;
	}

	/**
	 * Picks a cover image path for an album id. The contacts and groups ids are delegated to their
	 * own methods. Otherwise the first entry of the album's cache directory (or the storage root
	 * under NEW_DIRECTORIES) is searched for the first file with -Ti after at least one character.
	 * Which entry is first depends on File.list, whose order is unspecified. Returns null when
	 * nothing matches.
	 */
	public String getRandomThumbnailFilename(Context context, String id)
	{
		if (FILE_CONTACTS.equals(id))
		{
			return getRandomContactIcon(context);
		}
		else if (FILE_GROUPS.equals(id))
		{
			return getRandomGroupIcon(context);
		}
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String base = SDKHelper.getDataDirectoryProperty(context);
		File cache = new File(base + SDKHelper.getStorageLocation(context) + "." + id);
		if (Constants.NEW_DIRECTORIES == true)
			cache = new File(base + SDKHelper.getStorageLocation(context));
		String filename = null;
		if (cache.exists())
		{
			String[] list = cache.list();
			if (list != null && list.length > 0)
			{
				File subdir = new File(cache, list[0]);
				
				String[] filelist = subdir.list();
				if (filelist != null)
				for (int i = 0; i < filelist.length; i++)
				{
					// An index above 0 is required, so a name that starts with -Ti does not count
					// as a thumbnail.
					int idx = filelist[i].indexOf("-Ti");
					if (idx > 0)
					{
						filename = "/" + list[0] + "/" + filelist[i];
						break;
					}
				}
			}
		}
		File f = null;
		String abspath = null;
		if (filename != null)
		{
			f = new File(cache, filename); 
			abspath = f.getAbsolutePath();
		}
		return abspath;
	}
	
	/**
	 * Chooses an entry from the .contacticons directory using a Random seeded with the listing
	 * array's hash code; with a single entry, index 0 is used. Returns null when the directory is
	 * missing or empty.
	 */
	public String getRandomContactIcon(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String base = SDKHelper.getDataDirectoryProperty(context);
		File cache = new File(base + SDKHelper.getStorageLocation(context) + ".contacticons");
		String filename = null;
		if (cache.exists())
		{
			String[] list = cache.list();
			if (list != null && list.length > 0)
			{
				Random r = new Random(list.hashCode());
				int idx = 0;
				if (list.length > 1)
					idx = r.nextInt(list.length-1);
				filename = list[idx];
			}
		}
		File f = null;
		String abspath = null;
		if (filename != null)
		{
			f = new File(cache, filename); 
			abspath = f.getAbsolutePath();
		}
		return abspath;
	}
	
	/**
	 * Looks for a group thumbnail in the first existing directory among .INTERESTINGNESS,
	 * .FAVORITES and .CONTACTS. It picks one subdirectory as getRandomContactIcon does and returns
	 * the first -Ti file in it, or null.
	 */
	public String getRandomGroupIcon(Context context)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String base = SDKHelper.getDataDirectoryProperty(context);
		File cache = new File(base + SDKHelper.getStorageLocation(context) + ".INTERESTINGNESS");
		// If none of the three exist, the .CONTACTS path is kept and the exists check below leads
		// to null.
		if (cache.exists() == false)
		{
			cache = new File(base + SDKHelper.getStorageLocation(context) + ".FAVORITES");
			if (cache.exists() == false)
			{
				cache = new File(base + SDKHelper.getStorageLocation(context) + ".CONTACTS");
			}
		}
		String filename = null;
		String group = null;
		if (cache.exists())
		{
			String[] list = cache.list();
			if (list != null && list.length > 0)
			{
				Random r = new Random(list.hashCode());
				int idx = 0;
				if (list.length > 1)
					idx = r.nextInt(list.length-1);
				group = list[idx];
				File subdir = new File(cache, group);
				String[] filelist = subdir.list();
				if (filelist != null)
				for (int i = 0; i < filelist.length; i++)
				{
					int tidx = filelist[i].indexOf("-Ti");
					if (tidx > 0)
					{
						filename = "/" + group + "/" + filelist[i];
						break;
					}
				}
			}
		}
		File f = null;
		String abspath = null;
		if (filename != null)
		{
			f = new File(cache, filename); 
			abspath = f.getAbsolutePath();
		}
		return abspath;
	}
	
	/**
	 * Finds the first thumbnail file in the album/title cache directory, matched as in
	 * getRandomThumbnailFilename. Returns null when the directory or a match is missing.
	 */
	public String getImageFilename(Context context, String album, String title)
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String base = SDKHelper.getDataDirectoryProperty(context);
		File cache = new File(base + SDKHelper.getStorageLocation(context) + "." + album + "/." + title + "/");
		if (Constants.NEW_DIRECTORIES == true)
			cache = new File(base + SDKHelper.getStorageLocation(context));
		String filename = null;
		if (cache.exists())
		{
			String[] list = cache.list();
			if (list != null)
			for (int i = 0; i < list.length; i++)
			{
				int idx = list[i].indexOf("-Ti");
				if (idx > 0)
				{
					filename = list[i];
					break;
				}
			}
		}
		File f = null;
		String abspath = null;
		if (filename != null)
		{
			f = new File(cache, filename); 
			abspath = f.getAbsolutePath();
			return abspath;
		}
		return null;
		
	}
	
	/**
	 * Builds the path where getImage stores a picture, without touching the disk. A .jpg suffix on
	 * title is dropped; thumbnails then get -Ti.jpg, and full images get .jpg unless the title
	 * ends in .gif. Example: beach.jpg gives beach-Ti.jpg or beach.jpg, and anim.gif gives
	 * anim.gif-Ti.jpg or anim.gif. The directory uses the unmodified title, and path is not read.
	 */
	public String getImageFileURL(Context context, String album, String title, String path, boolean thumbnail) 
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String file = title;
		boolean gif_suffix = title.endsWith(".gif");
		if (title.endsWith(".jpg"))
		{
			file = title.substring(0, title.lastIndexOf('.'));
		}
		if (thumbnail)
			file = file + "-Ti.jpg";
		else if (!gif_suffix)	
			file = file + ".jpg";
				
		String base = SDKHelper.getDataDirectoryProperty(context);
		File cache = new File(base + SDKHelper.getStorageLocation(context) + "." + album + "/." + title + "/");
		if (Constants.NEW_DIRECTORIES == true)
			cache = new File(base + SDKHelper.getStorageLocation(context));
		File f = new File(cache, file); 
		return f.getAbsolutePath();
	}
	
	/**
	 * Recycled bitmaps are treated as misses, since they can no longer be drawn.
	 */
	public Bitmap checkCache(String filename)
	{
		Bitmap bitmap = m_bitmaps.get(filename);
		if (bitmap != null && bitmap.isRecycled())
			bitmap = null;
		return bitmap;
	}

	public void putCache(String filename, Bitmap bm)
	{
		if (bm != null)
			m_bitmaps.put(filename, bm);
	}
	
	/**
	 * Returns one image's bitmap from, in order, the in-memory cache keyed by the file's absolute
	 * path, the cached file, or a download. A file that decodes to null is deleted and downloaded
	 * once more unless the decode ran out of memory. resize -1 keeps the decoded size; any other
	 * value gives a centre-cropped square. Returns null when the task is cancelled, and download
	 * failures propagate as UserException.
	 */
	public Bitmap getImage(final Context context, final Activity activity, final ICancelTask task, 
			final TextView view,
			String album, 
			String title, SnapImage image,
			String path, int resize, boolean thumbnail) throws UserException
	{
		String file = title;
		boolean gif_suffix = title.endsWith(".gif");
		if (title.endsWith(".jpg"))
		{
			file = title.substring(0, title.lastIndexOf('.'));
		}
		
		// Paths ending in album or /picture always use the thumbnail file name, even when
		// thumbnail is false.
		if (thumbnail || (path != null && (path.endsWith("album") || path.endsWith("/picture"))))
			file = file + "-Ti.jpg";
		else
    	{
    		if (!gif_suffix)
    			file = file + ".jpg";
    	}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		String base = SDKHelper.getDataDirectoryProperty(activity);
		// When the data directory is the default one, unmounted external storage stops the request
		// with error_nosdcard; other directories are not checked.
		if (base.equals(SDKHelper.getDefaultDataDirectory(activity)) && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new UserException(R.string.error_nosdcard);
		File cache = new File(base + SDKHelper.getStorageLocation(context) + "." + album + "/." + title + "/");
		if (Constants.NEW_DIRECTORIES == true)
			cache = new File(base + SDKHelper.getStorageLocation(context));
		cache.mkdirs();
		
		File f = new File(cache, file); 
		
		// Looked up before taking the lock, so a cached bitmap is returned without waiting on
		// other requests for the same image.
		Bitmap bitmap = m_bitmaps.get(f.getAbsolutePath());
		if (bitmap != null && bitmap.isRecycled())
			bitmap = null;
		
		if (bitmap != null)
		{
			return bitmap;
		}
		// Checked after the memory cache and before any locking or disk work.
		if (task != null && task.isCancelled())
		{
			return null;
		}
		
		// Locking on the image serialises requests for the same picture. A second caller waits,
		// then finds the file the first one downloaded instead of downloading it again.
		synchronized(image)
		{
			// The album and title directories are created one level at a time and then with mkdirs
			// for the whole path; under NEW_DIRECTORIES every step targets the storage root.
			cache = new File(base + SDKHelper.getStorageLocation(context) + "." + album + "/");
			if (Constants.NEW_DIRECTORIES == true)
				cache = new File(base + SDKHelper.getStorageLocation(context));
			cache.mkdir();

			cache = new File(cache, "." + title + "/");
			if (Constants.NEW_DIRECTORIES == true)
				cache = new File(base + SDKHelper.getStorageLocation(context));
			cache.mkdir();
			
			cache = new File(base + SDKHelper.getStorageLocation(context) + "." + album + "/." + title + "/");
			if (Constants.NEW_DIRECTORIES == true)
				cache = new File(base + SDKHelper.getStorageLocation(context));
			cache.mkdirs();
			
			f = new File(cache, file);
			// A zero length covers both a missing file and an empty one, so an empty leftover is
			// downloaded again.
			boolean exists = f.length() != 0;
			
			if (exists == false)
			{
				// In the gallery, the status view has its text cleared and is made visible on the
				// UI thread before the download runs.
				if (activity != null && view != null && activity instanceof GalleryActivity)
				{
					activity.runOnUiThread(new Runnable(){

						@Override
						public void run()
						{
							if (activity instanceof GalleryActivity)
								view.setText("");
							view.setVisibility(View.VISIBLE);
						}});
				}
			
				// Only gallery requests free space first; if too little can be freed, ensureSpace
				// throws error_freespace and nothing is downloaded.
				if (activity instanceof GalleryActivity)
					ensureSpace(activity, album);
				if (activity != null)
					SnapBasicOperations.login(activity, m_account);
				downloadBitmap(context, task, m_account, f, image, thumbnail, image.get("downsample") != null);
			}
			if (task != null && task.isCancelled())
			{
				return null;
			}
			// Reset before each decode so the check below reflects only this read.
			oom = false;
			bitmap = readBitmap(f, activity instanceof ThumbnailActivity);
			// A null decode that did not run out of memory is treated as a bad file: it is deleted
			// and downloaded once more. A second null is only logged and then returned.
			if (bitmap == null && oom == false)
			{
				log("Error reading bitmap from file on 1st try, retrying: " + f.getAbsolutePath() + " file.length: " + f.length() + " " + f.canRead());
				
				if (task != null && task.isCancelled())
					return null;
		
				boolean result = f.delete();
				Bravazo.log("Deleting file before redownloading: " + result);
				if (task != null && task.isCancelled())
					return null;
				if (activity != null)
					SnapBasicOperations.login(activity, m_account);
				downloadBitmap(context, task, m_account, f, image, thumbnail, image.get("downsample") != null);
				if (task != null && task.isCancelled())
				{
					return null;
				}
				bitmap = readBitmap(f, activity instanceof ThumbnailActivity);
				if (bitmap == null)
					log("Error reading bitmap from file on 2nd try: " + f.getAbsolutePath() + " file: " + f.length() + " " + f.canRead());
			}
			
			if (resize != -1)
			{
				bitmap = resizeBitmap(bitmap, resize);
			}
			if (bitmap != null)
			{
				// Stored under the same absolute-path key as the lookup above, so a resized bitmap
				// takes the place of the full one under that key.
				m_bitmaps.put(f.getAbsolutePath(), bitmap);
			}
			
			return bitmap;
		}
	}
	
	
	/**
	 * Writes one image to file f. fotoFolio builds fetch the item's thumbnail or url field
	 * directly. Other builds log in, read the Drive file's metadata, download from its thumbnail
	 * link sized to the screen (or its download URL for GIFs), and bake any EXIF orientation into
	 * the pixels. Failures other than UserException delete f and become error_nophoto for a 404,
	 * otherwise error_json.
	 */
	public static void downloadBitmap(Context context, ICancelTask task, Account account, File f, SnapImage image, boolean thumbnail, boolean downsample) throws UserException
	{
		try
		{
			if (Constants.fotoFolio)
			{
				if (thumbnail)
				{
					HttpHelpers.getImage(task, getInstance(context, account), f, (String)image.get("thumbnail"));
					// Video thumbnails are decoded again through loadResizedBitmap and re-encoded
					// over the same file as JPEG at quality 90.
					if ("video".equals(image.get("type")))
					{
						Bitmap bitmap = HttpHelpers.loadResizedBitmap(f, 400, 400, 400, true);
						try
				        {
				        	FileOutputStream os = new FileOutputStream(f.getAbsolutePath());
				        	FileOutputStream fos = new FileOutputStream(f.getAbsoluteFile());
				        	BufferedOutputStream bos = new BufferedOutputStream(os, 2048);
				        	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
							bos.flush();
							bos.close();
				        	fos.close();
				        	Bravazo.log("Brian - wrote new bitmap file.... " + f.length() + " bytes, " + bitmap.getWidth() + "x" + bitmap.getHeight());
				        }
				        catch (Exception e) 
				        {
				        	log("", e);
				        }
						bitmap.recycle();
					}
				}
				else
					HttpHelpers.getImage(task, getInstance(context, account), f, (String)image.get("url"));
				return;
			}
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			// The longer screen side chooses the download size, so rotating the device does not
			// change the size requested.
			int actualWidth = metrics.widthPixels;
			int actualHeight = metrics.heightPixels;
			if (actualHeight > actualWidth)
				actualWidth = actualHeight;

			SnapBasicOperations.login(context, account);

			// The image's id is looked up as a Drive file id; the metadata supplies the thumbnail
			// and download links used below.
			com.google.api.services.drive.model.File bigfile = Account.getDrive(context).files().get((String)image.get("id")).execute();
			// Thumbnails and all videos use the thumbnail link with its size token =s220 raised to
			// =s320. When there is no link, nothing is written and the gap is only logged.
			if (thumbnail || "video".equals(image.get("type")))
			{
				if (bigfile.getThumbnailLink() != null)
				{
					HttpHelpers.getImage(task, getInstance(context, account), f, bigfile.getThumbnailLink().replace("=s220", "=s320"));
	 			}
	 			else
	 			{
					log("thumbnail link was null for " + f.getAbsolutePath());
	 			}
			}
			else
			{
	 			if (image.get("url") != null)
	 			{
	 				// Size ladder for the longer screen side: up to 900 gives 800, up to 1100
	 				// gives 1024, up to 1400 gives 1280, up to 1800 gives 1600, and under 2000
	 				// gives 1800 unless a build flag selects 2048; anything larger gives 2048.
	 				// Example: a 1080x1920 screen gives 1920 and so 1800, and a 720x1280 screen
	 				// gives 1280.
	 				int imageSize = 2048;
	 				if (actualWidth <= 900)
	 					imageSize = 800;
	 				else if (actualWidth <= 1100)
	 					imageSize =  1024;
	 				else if (actualWidth <= 1400)
	 					imageSize = 1280;
	 				else if (actualWidth <= 1800)
	 					imageSize = 1600;
	 				else if (actualWidth < 2000 && !Constants.AMAZON_TV)
	 					imageSize = 1800;
	 				else
	 					imageSize = 2048; 

					// GIFs come from the file's download URL; other photos come from the thumbnail
					// link with =s220 replaced by the chosen size.
					boolean gif_suffix = f.getAbsolutePath().toLowerCase().endsWith(".gif");
					if (gif_suffix)
					{
	 					HttpHelpers.getImage(task, getInstance(context, account), f, bigfile.getDownloadUrl());
					}
					else
					{
						Bravazo.log("Brian - Going online to download url: " +  bigfile.getThumbnailLink().replace("=s220", "=s" + imageSize));
						HttpHelpers.getImage(task, getInstance(context, account), f, bigfile.getThumbnailLink().replace("=s220", "=s" + imageSize));
					}
					//f may not exist here if the task is cancelled.
					if (task != null && task.isCancelled())
						return;
					
					// Only photos are checked for an EXIF orientation. Values above 1 are redrawn
					// upright and written back as JPEG at quality 94, so later decodes need no
					// rotation.
					if ("photo".equals(image.get("type")))
					{
						String ori = SDKHelper.getPhotoOrientation(f.getAbsolutePath());
						if (ori != null)
						{
							try
							{
								Integer nori = Integer.valueOf(ori);
								if (nori > 1)
								{
									Bitmap bitmap = readBitmap(f, false);
									int degrees = 0;
									// EXIF orientation codes: 3 is 180 degrees, 6 is 90 and 8 is
									// 270; 2 is a horizontal mirror and 4 a vertical flip; 5 and 7
									// are a 90 or 270 degree turn followed by a horizontal mirror.
									if (nori == 3)
									{
										degrees = 180;
									}
									else if (nori == 8)
									{
										degrees = 270;
									}
									else if (nori == 6)
									{
										degrees = 90;
									}
									if (degrees != 0)
									{
									    Matrix matrix = new Matrix();
									    matrix.postRotate(degrees);

									    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
									}
									else if (nori == 2)
									{
										float px = bitmap.getWidth()/2;
										float py = bitmap.getHeight()/2;
									    Matrix matrix = new Matrix();
									    matrix.postScale(-1, 1, px, py);

									    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
									}
									else if (nori == 4)
									{
										float px = bitmap.getWidth()/2;
										float py = bitmap.getHeight()/2;
									    Matrix matrix = new Matrix();
									    matrix.postScale(1, -1, px, py);

									    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
									}
									else if (nori == 5)
									{
										float px = bitmap.getWidth()/2;
										float py = bitmap.getHeight()/2;
									    Matrix matrix = new Matrix();
									    matrix.postRotate(90);
									    matrix.postScale(-1, 1, px, py);

									    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
									}
									else if (nori == 7)
									{
										float px = bitmap.getWidth()/2;
										float py = bitmap.getHeight()/2;
									    Matrix matrix = new Matrix();
									    matrix.postRotate(270);
									    matrix.postScale(-1, 1, px, py);

									    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
									}
							        if (bitmap != null)
							        {
							        	try
								        {
						        			FileOutputStream os = new FileOutputStream(f.getAbsolutePath());
						        			FileOutputStream fos = new FileOutputStream(f.getAbsoluteFile());
								        	BufferedOutputStream bos = new BufferedOutputStream(os, 2048);
								        	bitmap.compress(Bitmap.CompressFormat.JPEG, 94, bos);
											bos.flush();
											bos.close();
								        	fos.close();
								        }
								        catch (Exception e) 
								        {
								        	log("", e);
								        }
										bitmap.recycle();
							        }
								}
							}
							catch (Throwable v)
							{
								v.printStackTrace();
							}
						}
					}
					
	 			}
			}
		}
		catch (UserException ux)
		{
			throw ux;
		}
		catch (Throwable t)
		{
			log("", t);
			f.delete();
			if (t.toString().toLowerCase().contains("404 not found"))
				throw new UserException(R.string.error_nophoto);
			throw new UserException(R.string.error_json, t);
		}		
	}
	
	/**
	 * Decodes f into a bitmap, using setHighQuality options for full images only. On
	 * OutOfMemoryError it runs the garbage collector and decodes once more with high-quality
	 * options; if that also fails, oom is set. Any other failure is logged and returns null with
	 * oom untouched.
	 */
	private static Bitmap readBitmap(File f, boolean thumbnail)
	{
		Bitmap bitmap = null;
		try
        {
			InputStream in = new FileInputStream(f.getAbsolutePath());
            BufferedInputStream bufIn = new BufferedInputStream(in, 8192);
            try
            {
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			if (thumbnail == false)
    				SDKHelper.setHighQuality(options);
    			bitmap = BitmapFactory.decodeStream(bufIn, null, options);
                bufIn.close();
                in.close();
            }
            catch (OutOfMemoryError ox)
            {
            	try
            	{
	            	System.gc();
					in = new FileInputStream(f.getAbsolutePath());
		            bufIn = new BufferedInputStream(in, 8192);
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    			SDKHelper.setHighQuality(options);
					bitmap = BitmapFactory.decodeStream(bufIn, null, options);
					bufIn.close();
					in.close();
            	}
            	catch (Throwable t)
            	{
            		oom = true;
            		log("Error reading bitmap: " + f.getAbsolutePath(), t);
            	}
            }
	        
        }
        catch (Throwable t)
        {
        	log("Error reading bitmap: " + f.getAbsolutePath(), t);
        }
		return bitmap;
	}
	
	
	/**
	 * Fetches comments for an album or image id without an initial login. On an invalid-session
	 * error it logs in and tries once more; any other error, or a second failure, propagates.
	 * lastUpdated is not read.
	 */
	public List<SnapComment> getComments(final Activity activity, boolean album, String id, int lastUpdated) throws UserException
	{
		boolean lastTry = false;
		
		JSONArray json = null;
		
		int numTries = 0;
		do
		{
			numTries++;
			try
			{
				json = SnapCommentOperations.getComments(activity.getBaseContext(), m_account, album, id);
				lastTry = true;
			}
			catch (UserException e)
			{
				if (numTries >= 2)
				{
					throw e;
				}
				else if (e.getResourceText() != R.string.error_invalidsession)
				{
					throw e;
				}
				else
				{
					SnapBasicOperations.login(activity.getBaseContext(), m_account);
				}
			}
		}
		while (!lastTry);

		return SnapCommentOperations.fromJSON(json);
	}

	public SnapStatistics getStats(final Activity activity, boolean album, String id) throws UserException
	{
		return SnapStatOperations.fromJSON(null);
	}
	
	/**
	 * Logs in and uploads. An invalid-session error triggers one re-login and a second upload
	 * attempt, and that attempt's failure propagates.
	 */
	public String uploadImage(Context context, final Activity activity, String id, String title, String description, 
			String tags, boolean isPrivate, boolean isFamily, boolean isFriends, String filename, String image) throws UserException
	{
		try
		{
			SnapBasicOperations.login(context, m_account);
			return SnapUploadOperations.upload(context, m_account, id, title, description, tags, isPrivate, filename, image);
		}
		catch (UserException e)
		{
			if (e.getResourceText() != R.string.error_invalidsession)
			{
				throw e;
			}
			SnapBasicOperations.login(activity.getBaseContext(), m_account);
			return SnapUploadOperations.upload(context, m_account, id, title, description, tags, isPrivate, filename, image);
		}
	}
	
	/**
	 * Keeps at least Constants.RESERVE_FREE_SPACE bytes free under the storage location. It
	 * deletes cached image files of the albums whose IMAGES_ listing files are oldest and never
	 * touches album itself. Throws error_freespace when less than 1 KB was freed and under 1 MB is
	 * free.
	 */
	public void ensureSpace(Context context, String album) throws UserException
	{
		//make sure we keep at least the reserved amount of space free
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

 		// Stays at Long.MAX_VALUE when the storage directory does not exist, so the final check
 		// cannot throw in that case.
 		long free = Long.MAX_VALUE;
		String base = SDKHelper.getDataDirectoryProperty(context);
		File file = new File(base + SDKHelper.getStorageLocation(context));
		long deficit = 0;
		
		int saved = 0;
		try
		{
			file.mkdirs();

			if (file.exists())
			{
		        StatFs stat = new StatFs(file.getPath());
		        long blockSize = stat.getBlockSize();
		        long availableBlocks = stat.getAvailableBlocks();
		        
		        // Free bytes are available blocks times block size.
		        free = availableBlocks*blockSize;
		        
		        // Example: with 30 MB free against a 50 MB reserve, the deficit is 20 MB. The
		        // deficit comes from this first measurement and is not recomputed after the
		        // recheck below.
		        if (free <= Constants.RESERVE_FREE_SPACE)
		        {
			        //need to free up space, remove oldest albums until enough space is free
		        	deficit = Math.abs(free - Constants.RESERVE_FREE_SPACE);
		        	Log.i(Constants.LOG_TAG, "Brian - EnsureSpace space, not enough left.  Deficit: " + deficit);

		        	// Rechecks under the instance lock, because another thread may already have
		        	// freed enough space while this one waited.
		        	synchronized(this)
		        	{
				        stat = new StatFs(file.getPath());
				        blockSize = stat.getBlockSize();
				        availableBlocks = stat.getAvailableBlocks();
				        
				        free = availableBlocks*blockSize;
		        	
				        
				        if (free > Constants.RESERVE_FREE_SPACE)
				        	return;
				        
				        //order albums by the modification date of their image list files, oldest first
				        //oddly, there is not a file in here corresponding to each album, only IMAGES_X for each album that exists
						SnapAlbum[] albums = getAlbums(context, 0, false);
				        HashMap<Long, String> sorted = new HashMap<Long, String>();
				        int notfound = 0;
				        // Album ids are keyed by their listing file's modification time. When
				        // getFileStreamPath returns null, the album's position in the list is used
				        // instead, which sorts ahead of any real timestamp.
				        if (albums != null)
				        {
							for (SnapAlbum a : albums)
							{
								notfound++;
								String id = (String)a.get("id");
								File f = SDKHelper.getFileStreamPath(m_context, "IMAGES_" + id);
								if (f != null)
								{
									long lmod = f.lastModified();
									sorted.put(lmod, id);
								}
								else
								{
									sorted.put((long)notfound, id);
								}
							}
					        
					        ArrayList<Long> keys = new ArrayList<Long>(sorted.keySet());
					        Collections.sort(keys);
					        String currentkey = album;
					        // Walks albums oldest first, deleting every file in each image
					        // subdirectory of .<id>, until saved reaches the deficit or no album
					        // is left.
					        while (true)
					        {
					        	String next = getNextKey(sorted, keys, album);
					        	if (next == null)
					        		break;
					        	if (saved < deficit)
					        	{
					        		currentkey = next;
					        		File dir = new File(file, "." + currentkey + "/");
									File[] images = dir.listFiles();
									if (images != null)
									{
										for (File image : images)
										{
											// The target is checked once per image directory, so
											// the last directory is emptied in full and saved may
											// overshoot the deficit.
											if (saved > deficit)
												break;
											File[] sizes = image.listFiles();
											if (sizes == null || sizes.length == 0)
												continue;
											for (File size : sizes)
											{
												
												saved += size.length();
												size.delete();
											}
										}
									}
					        		
					        	}
					        	else
					        	{
					        		break;
					        	}
					        }
					        
							Log.i(Constants.LOG_TAG, "Brian - EnsureSpace spaceSaved: " + saved + " deficit: " + deficit);

					        
				        }
			        	
		        	}
		        }
		        else
		        	return;
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("Brian -", t);
		}
		// Also reached after a cleanup pass and after caught errors; the returns in the block
		// above skip it.
		if (saved < 1024 && free < 1024*1024)
			throw new UserException(R.string.error_freespace);
	}
	
	/**
	 * Removes and returns the album id with the smallest remaining key, skipping albumToExclude
	 * once, so keys shrinks with each call. Returns null when keys is empty or only the excluded
	 * album was left. Example: keys [100, 200] mapping to A and B, with A excluded, returns B and
	 * leaves keys empty.
	 */
	public String getNextKey(HashMap<Long, String> sorted, List<Long> keys, String albumToExclude)
	{
		if (keys.size() > 0)
		{
			String albumId = sorted.get(keys.remove(0));
			if (albumId.equals(albumToExclude) && keys.size() > 0)
				albumId = sorted.get(keys.remove(0));
			else if (albumId.equals(albumToExclude))
				albumId = null;
			return albumId;
		}
		return null;
	}

	/**
	 * Returns the bitmap unchanged when both sides are within resize. Otherwise it crops the
	 * centred square of the shorter side and scales it to resize by resize, which can enlarge it.
	 * Example: 800x600 with resize 150 crops 600x600 from x 100 and scales by 0.25 to 150x150;
	 * 300x100 with resize 200 crops 100x100 and scales by 2.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int resize)
	{
		if (bitmap == null)
			return null;
		if (bitmap.getWidth() <= resize && bitmap.getHeight() <= resize)
			return bitmap;
		
		
		Bitmap scaledBitmap = null;
		Matrix matrix = new Matrix();
		
		if (bitmap != null)
		{
			if (bitmap.getWidth() >= bitmap.getHeight())
			{
				matrix.postScale((float)resize/bitmap.getHeight(), (float)resize/bitmap.getHeight());
				scaledBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth()-bitmap.getHeight())/2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
			}
			else
			{
				matrix.postScale((float)resize/bitmap.getWidth(), (float)resize/bitmap.getWidth());
				scaledBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight()-bitmap.getWidth())/2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
			}
		}
		return scaledBitmap;
	}
	
	/**
	 * Same recycled-as-miss rule as checkCache; a hit also moves the entry to the most recently
	 * used end of the LRU order.
	 */
	public Bitmap checkAlbumCache(String filename)
	{
		Bitmap bitmap = m_albumBitmaps.get(filename);
		if (bitmap != null && bitmap.isRecycled())
			bitmap = null;
		return bitmap;
	}

	public void putAlbumCache(String filename, Bitmap bm)
	{
		if (bm != null)
			m_albumBitmaps.put(filename, bm);
	}
	
	
	public ImageCache getImageCache()
	{
		return m_bitmaps;		
	}

	final static int color = 0xFF424242;
	final static Rect rect50 = new Rect(0, 0, 50, 50);
	final static RectF rectF50 = new RectF(rect50);
	
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input) 
	{
		return input;
	}

}
