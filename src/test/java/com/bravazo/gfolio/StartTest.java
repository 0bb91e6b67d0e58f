/*
 * Each test builds a fresh AppHost over the sample folder, launches SelectAlbumActivity through it
 * and checks what that start shows: the login dialog, the What's New dialog or the review prompt.
 * Where a test needs an account already in place, signIn supplies the context whose preferences it
 * primes before launch. FacebookPhone answers the login screen, with login or cancel handing the
 * activity its result. AppHost.waitFor then polls until the background work has filled the list
 * adapter.
 */
package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.facebook.AccessToken;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.facebook.FacebookPhone;

/** The first start asks to sign in with Facebook; signing in fills the album list; a refusal is told; older installs migrate; the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * One host per test: setUp creates it, the test drives it and tearDown stops it.
	 */
	private AppHost m_host;

	@Before
	public void setUp() throws Exception
	{
		m_host = new AppHost(new File("stubs/sample"));
	}

	@After
	public void tearDown()
	{
		// Runs after every test, failed ones too, so no host outlives its test.
		m_host.stop();
	}

	@Test
	public void firstStartAsksToSignInThenSigningInFillsTheList() throws Throwable
	{
		SelectAlbumActivity activity = m_host.launch();
		Dialog login = AppHost.shownDialog();
		// A visible login button with tvlogin gone means the dialog is offering sign-in rather
		// than showing a message.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.tvlogin).getVisibility());

		login.findViewById(R.id.login).performClick();
		FacebookPhone.login(activity);
		AppHost.waitFor(() -> activity.getListAdapter() != null);
		// The login dialog must be closed by the time the list has an adapter.
		assertFalse(login.isShowing());
		// the account file holds the token, the first-run defaults are written
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Account account = AccountFile.read(prefs, activity.openFileInput(AccountFile.FILENAME));
		assertEquals(AccessToken.getCurrentAccessToken().getToken(), account.getRefreshToken());
		assertFalse(prefs.getBoolean("introDialog", true));
		assertTrue(prefs.getString("permissions", "").contains("user_photos"));
		// the folder's albums (sub-folders, photo counts) after the virtual ones
		assertEquals(Arrays.asList("All photos", "All videos", "Beach", "Garden", "Mountains"), AppHost.titles(activity));
		// Index 2 is Beach, after the two virtual albums, and it holds 2 photos; index 4 is
		// Mountains, with 1.
		assertEquals(2, ((SnapAlbum) activity.getListAdapter().getItem(2)).get("count"));
		assertEquals(1, ((SnapAlbum) activity.getListAdapter().getItem(4)).get("count"));
	}

	@Test
	public void anEarlierInstallIsMigratedAndToldWhatsNew() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_host.signIn());
		// settings as a 2020 version left them: an album sort under its old key
		prefs.edit().putBoolean("migrated2021", false).putInt("whatsnew", 0).putInt("123.sort", 4).putBoolean("123.sort.reverse", true).commit();
		// With migrated2021 false the launch migrates the old keys, and with whatsnew at 0 it
		// shows the What's New dialog.
		SelectAlbumActivity activity = m_host.launch();
		// The value 4 under "123.sort" must now sit under "sortThumbnails123", and the old key
		// must be gone.
		assertEquals(4, prefs.getInt("sortThumbnails123", 0));
		assertFalse(prefs.contains("123.sort"));
		assertTrue(AppHost.texts(AppHost.shownDialog().getWindow().getDecorView()).startsWith("What's New\n"));
		AppHost.waitFor(() -> activity.getListAdapter() != null);
	}

	@Test
	public void theTwentiethStartAsksForAReviewAndFallsBackToThePlayStorePage() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_host.signIn());
		// A use count of 19 makes this launch the twentieth, which is the one that shows the
		// prompt.
		prefs.edit().putInt("usecount", 19).commit();
		SelectAlbumActivity activity = m_host.launch();
		MaterialDialog prompt = (MaterialDialog) AppHost.shownDialog();
		assertEquals(activity.getString(R.string.reviewprompt), prompt.getContentView().getText().toString());
		prompt.getActionButton(DialogAction.POSITIVE).performClick();
		MaterialDialog rate = (MaterialDialog) AppHost.shownDialog();
		assertEquals(activity.getString(R.string.pleasereview), rate.getTitleView().getText().toString());
		// Play's in-app review is not there (no Play Store): the store page opens instead
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		// The loop above drains the activities started so far, so the next started activity can
		// only come from this click.
		rate.getActionButton(DialogAction.POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Opening the store page is the fallback when the in-app review can't run.
		assertEquals("market://details?id=com.bravazo.fotofolio2", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelledLoginSaysThePhotosMustBeAllowedAndLogInSignsInAgain() throws Exception
	{
		SelectAlbumActivity activity = m_host.launch();
		AppHost.shownDialog().findViewById(R.id.login).performClick();
		FacebookPhone.cancel(activity);
		MaterialDialog mustAllow = (MaterialDialog) AppHost.shownDialog();
		assertTrue(AppHost.texts(mustAllow.getWindow().getDecorView()).contains(activity.getString(R.string.must_allow)));
		// A cancelled login leaves the list without an adapter, so no albums are loaded.
		assertEquals(null, activity.getListAdapter());
		// "Log in" opens Facebook's login page again: continuing there fills the list
		mustAllow.getActionButton(DialogAction.POSITIVE).performClick();
		// This second login goes through the same flow as a first sign-in and fills the same five
		// titles.
		FacebookPhone.login(activity);
		AppHost.waitFor(() -> activity.getListAdapter() != null);
		assertEquals(Arrays.asList("All photos", "All videos", "Beach", "Garden", "Mountains"), AppHost.titles(activity));
	}
}
