package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The album list: sort sheet (also over the ALBUMS cache), hidden albums, filter, paging, refresh, settings, errors. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest
{
	@Rule
	public TemporaryFolder m_temp = new TemporaryFolder();
	private File m_folder;
	private AppHost m_host;

	@Before
	public void setUp() throws Exception
	{
		// name order, creation order (first photo) and update order (last photo) all differ
		m_folder = m_temp.newFolder("Pat");
		// Created on days 1, 2 and 3, last updated on days 9, 2 and 5: by name Alpha, Bravo,
		// Charlie; by update, newest first, Alpha, Charlie, Bravo; by creation, newest first,
		// Charlie, Bravo, Alpha.
		AppHost.album(m_folder, "Alpha", 1, 9);
		AppHost.album(m_folder, "Bravo", 2);
		AppHost.album(m_folder, "Charlie", 3, 5);
		m_host = new AppHost(m_folder);
	}

	@After
	public void tearDown()
	{
		m_host.stop();
	}

	private static List<String> list(String... albums)
	{
		// The list always opens with these two fixed entries, and they count in the adapter: 3
		// albums give 5 rows, 208 albums give 210.
		List<String> list = new ArrayList<>(Arrays.asList("All photos", "All videos"));
		list.addAll(Arrays.asList(albums));
		return list;
	}

	/** Opens the sort sheet of the header and taps one of its items; waits for the list in that order */
	private static void sort(SelectAlbumActivity activity, int item, List<String> expected)
	{
		activity.findViewById(R.id.sort_button).performClick();
		AppHost.shownDialog().findViewById(item).performClick();
		AppHost.waitFor(() -> expected.equals(AppHost.titles(activity)));
	}

	@Test
	public void sortSheetOrdersByNameAndDateReversedAlsoFromTheCache() throws Exception
	{
		SelectAlbumActivity activity = m_host.signIn();
		// The first order is by last update, newest first: Alpha (day 9), Charlie (day 5), Bravo
		// (day 2).
		assertEquals(list("Alpha", "Charlie", "Bravo"), AppHost.titles(activity));
		sort(activity, R.id.sort_name, list("Alpha", "Bravo", "Charlie"));
		// A second tap on the same item reverses the order.
		sort(activity, R.id.sort_name, list("Charlie", "Bravo", "Alpha"));
		// A new item starts newest first (days 3, 2, 1); tapping it again gives oldest first,
		// which is the order saved for the next start.
		sort(activity, R.id.sort_datecreated, list("Charlie", "Bravo", "Alpha"));
		sort(activity, R.id.sort_datecreated, list("Alpha", "Bravo", "Charlie"));
		assertEquals(activity.getString(R.string.date_created), ((android.widget.TextView) activity.findViewById(R.id.sort_title)).getText().toString());

		// the next start reads the albums from the ALBUMS file (Facebook is not asked) in the saved order
		m_host.stop();
		// Without this the next launch would get the albums from memory, and the file would go
		// untested.
		Bravazo.clearMemoryCaches();
		SelectAlbumActivity next = m_host.launch();
		AppHost.waitFor(() -> next.getListAdapter() != null);
		assertEquals(list("Alpha", "Bravo", "Charlie"), AppHost.titles(next));
	}

	@Test
	public void hiddenAlbumsLeaveTheListUntilShown() throws Exception
	{
		SelectAlbumActivity activity = m_host.signIn();
		// Row 4 is Bravo: the two fixed entries, then Alpha and Charlie.
		SnapAlbum bravo = (SnapAlbum) activity.getListAdapter().getItem(4);
		// the album's screen hides it (a<id>) and returns
		activity.onItemClick(activity.getListView(), activity.getListView(), 4, 0);
		ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ThumbnailActivity.class.getName(), album.intent.getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("a" + bravo.get("id"), true).commit();
		// The returned result makes the list reload, and the reload drops the album marked hidden.
		shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, null);
		AppHost.waitFor(() -> list("Alpha", "Charlie").equals(AppHost.titles(activity)));

		// More > Show hidden albums
		shadowOf(activity).clickMenuItem(R.id.overflow);
		AppHost.shownDialog().findViewById(R.id.action_showhidden).performClick();
		AppHost.waitFor(() -> list("Alpha", "Charlie", "Bravo").equals(AppHost.titles(activity)));
	}

	@Test
	public void searchFiltersTheTitles() throws Exception
	{
		SelectAlbumActivity activity = m_host.signIn();
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
		// Taken before the search bar changes the header, to compare once it is closed again.
		int below = swipe.getProgressViewEndOffset();
		shadowOf(activity).clickMenuItem(R.id.search);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_layout).getVisibility());
		((EditText) activity.findViewById(R.id.searchField)).setText("AR");
		// The filter ignores case and needs no waiting: "AR" matches only "Charlie", and the fixed
		// entries are filtered out as well.
		assertEquals(Arrays.asList("Charlie"), AppHost.titles(activity));
		activity.findViewById(R.id.clearsearch).performClick();
		// Clearing brings back all five rows, the fixed entries included.
		assertEquals(5, activity.getListAdapter().getCount());
		// closed again, the header is measured again: the pull-to-refresh spinner stays where it was
		shadowOf(activity).clickMenuItem(R.id.search);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(below, swipe.getProgressViewEndOffset());
	}

	@Test
	public void listViewShowsDatesAndPhotoCounts() throws Exception
	{
		SelectAlbumActivity activity = m_host.signIn();
		activity.findViewById(R.id.layout_button).performClick();
		// list rows: Alpha's last update (Facebook's time format), and its photos once its cover task has counted them
		String updated = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(1767225600000L + 9 * AppHost.DAY));
		// A row's texts come out one a line: title, date, count.
		AppHost.waitFor(() -> AppHost.texts(activity.getListView()).contains("Alpha\n" + updated + "\n2 photos\n"));
	}

	@Test
	public void albumsPastOnePageAreAllListed() throws Exception
	{
		// the app asks 200 albums a page
		for (int i = 0; i < 205; i++)
			AppHost.album(m_folder, String.format("Trip %03d", i), 20 + i);
		SelectAlbumActivity activity = m_host.signIn();
		assertEquals(210, activity.getListAdapter().getCount());
	}

	@Test
	public void refreshShowsNewAlbumsAndTheMenuOpensSettings() throws Exception
	{
		SelectAlbumActivity activity = m_host.signIn();
		// Day 30 is newer than every other photo, so Delta heads the list after the refresh.
		AppHost.album(m_folder, "Delta", 30);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> list("Delta", "Alpha", "Charlie", "Bravo").equals(AppHost.titles(activity)));

		// on a phone the settings are under More
		shadowOf(activity).clickMenuItem(R.id.overflow);
		AppHost.shownDialog().findViewById(R.id.action_settings).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void graphErrorIsShownToTheUser() throws Exception
	{
		SelectAlbumActivity activity = m_host.signIn();
		// Facebook no longer takes the token (another user's server answers)
		m_host.stop();
		// A server on another folder answers for another user, so the token the app still holds is
		// refused.
		m_host = new AppHost(m_temp.newFolder("Sam"));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> AppHost.shownDialog() != null && AppHost.texts(AppHost.shownDialog().getWindow().getDecorView()).contains("Invalid OAuth access token."));
		// The error comes as a dialog; the activity stays open.
		assertTrue(!activity.isFinishing());
	}
}
