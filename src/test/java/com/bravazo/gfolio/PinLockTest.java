package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravazo.gfolio.data.SnapImage;
import com.github.omadahealth.lollipin.lib.managers.AppLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

// The "pin" setting creates a PIN on SnapAppLockActivity; from then on a lock screen asks for it after the timeout.
// lollipin (its stand-in) times the lock with System.currentTimeMillis: instrumented, it follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.github.omadahealth.lollipin")
public class PinLockTest
{
	/**
	 * Indexed by digit: PAD[7] is button 7.
	 */
	private static final int[] PAD = {
		com.bravazo.fotofolio2.R.id.pin_code_button_0, com.bravazo.fotofolio2.R.id.pin_code_button_1,
		com.bravazo.fotofolio2.R.id.pin_code_button_2, com.bravazo.fotofolio2.R.id.pin_code_button_3,
		com.bravazo.fotofolio2.R.id.pin_code_button_4, com.bravazo.fotofolio2.R.id.pin_code_button_5,
		com.bravazo.fotofolio2.R.id.pin_code_button_6, com.bravazo.fotofolio2.R.id.pin_code_button_7,
		com.bravazo.fotofolio2.R.id.pin_code_button_8, com.bravazo.fotofolio2.R.id.pin_code_button_9 };

	private static void type(Activity pad, String pin)
	{
		for (char c : pin.toCharArray())
			pad.findViewById(PAD[c - '0']).performClick();
	}

	/** Opens the PIN screen the activity started (by its own class from the intent), as Android would. */
	private static Activity startedPinScreen(Activity from, int type)
	{
		// Robolectric only records the start; the screen is built here from the recorded intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(SnapAppLockActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra(AppLock.EXTRA_TYPE, -1));
		return Robolectric.buildActivity(SnapAppLockActivity.class, intent).setup().get();
	}

	@Test
	public void pinSettingLocksScreensUntilTheRightPin()
	{
		// the "pin" switch, clicked in the settings list
		ActivityController<SettingsDisplayActivity> settings = Robolectric.buildActivity(SettingsDisplayActivity.class).setup();
		ListView list = settings.get().getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == settings.get().findPreference("pin"))
				list.performItemClick(null, i, adapter.getItemId(i));
		// Only peeked, so that startedPinScreen can still take the same intent.
		ShadowActivity.IntentForResult request = shadowOf(settings.get()).peekNextStartedActivityForResult();

		// create the PIN and confirm it
		Activity create = startedPinScreen(settings.get(), AppLock.ENABLE_PINLOCK);
		type(create, "2580");
		// The first entry only asks for a confirmation; the screen stays open.
		assertFalse(create.isFinishing());
		type(create, "2580");
		assertTrue(create.isFinishing());
		// Hands the PIN screen's result back as Android would; this is what turns on "lock".
		shadowOf(settings.get()).receiveResult(request.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("lock", false));
		settings.pause().stop().destroy();

		// after the timeout a lock screen asks for the PIN: a wrong one is refused, the right one lets the user in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// An empty SnapImage only so the screen has its extra.
		Intent details = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("image", new SnapImage());
		ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, details).setup();
		Activity unlock = startedPinScreen(info.get(), AppLock.UNLOCK_PIN);
		type(unlock, "1234");
		assertFalse(unlock.isFinishing());
		type(unlock, "2580");
		assertTrue(unlock.isFinishing());
		// Once unlocked, pausing and resuming must not ask for the PIN again.
		info.pause().resume();
		assertNull(shadowOf(info.get()).getNextStartedActivity());
	}
}
