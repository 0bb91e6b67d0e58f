package com.bravazo.gfolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.facebook.FacebookPhone;
import stubs.facebook.GraphServer;

/** The app's host for a test: Facebook's servers on a picture folder, the phone's start, the launcher started and signed in. */
public class AppHost
{
	/**
	 * 86,400,000 ms.
	 */
	public static final long DAY = 24 * 3600 * 1000L;

	public GraphServer m_server;

	public AppHost(File folder) throws IOException
	{
		// Serves the folder's sub-folders as the albums of this app id.
		m_server = GraphServer.start(folder, RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id));
		FacebookPhone.start(RuntimeEnvironment.getApplication());
		// a fresh process: no albums held in memory from an earlier test of this sandbox
		Bravazo.clearMemoryCaches();
	}

	public void stop()
	{
		m_server.stop();
	}

	public SelectAlbumActivity launch()
	{
		SelectAlbumActivity activity = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
		// Runs what the launch posted, so the login dialog is there before signIn looks for it.
		idle();
		return activity;
	}

	/** Launches, taps the login dialog's button and "Continue" on Facebook's page, and waits for the album list */
	public SelectAlbumActivity signIn() throws IOException
	{
		SelectAlbumActivity activity = launch();
		shownDialog().findViewById(R.id.login).performClick();
		FacebookPhone.login(activity);
		waitFor(() -> activity.getListAdapter() != null);
		return activity;
	}

	/** Runs the main looper (and its frames) until condition holds, while the app's background tasks work (at most 30 s) */
	public static void waitFor(BooleanSupplier condition)
	{
		// Wall-clock deadline, since the background tasks run on real threads and ignore the
		// looper's clock.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// Each round moves the looper's clock on 50 ms so delayed posts run; the sleep gives
			// the background threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test rather than leaving the wait half done.
				throw new AssertionError(e);
			}
		}
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on top */
	public static Dialog shownDialog()
	{
		Dialog shown = null;
		// The last of the shown dialogs still showing is taken as the one on top; null when none
		// shows.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing())
				shown = dialog;
		}
		return shown;
	}

	/** The texts of a view tree's visible views, one a line */
	public static String texts(View view)
	{
		StringBuilder texts = new StringBuilder();
		// INVISIBLE and GONE views are skipped together with all their children.
		if (view.getVisibility() == View.VISIBLE)
		{
			if (view instanceof TextView)
				texts.append(((TextView) view).getText()).append('\n');
			if (view instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** The titles the album list holds, in its order */
	public static List<String> titles(SelectAlbumActivity activity)
	{
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = activity.getListAdapter();
		// Before the first load the adapter is null and the list comes back empty.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			titles.add((String) ((SnapAlbum) adapter.getItem(i)).get("title"));
		return titles;
	}

	/** Adds an album to a picture folder: a sub-folder with a copy of a sample photo for each of days (its date, days after 2026-01-01) */
	public static File album(File folder, String name, int... days) throws IOException
	{
		File album = new File(folder, name);
		album.mkdirs();
		long first = Long.MAX_VALUE;
		for (int day : days)
		{
			File photo = new File(album, "Photo" + day + ".jpg");
			// Files.copy fails on an existing target, so each day may appear only once per album.
			Files.copy(new File("stubs/sample/Mountains/Summit.jpg").toPath(), photo.toPath());
			// Day 9 gives the base plus 777,600,000 ms.
			long time = 1767225600000L + day * DAY;
			photo.setLastModified(time);
			first = Math.min(first, time);
		}
		// The folder's time is its earliest photo's, which the list takes as the album's creation.
		album.setLastModified(first);
		return album;
	}
}
