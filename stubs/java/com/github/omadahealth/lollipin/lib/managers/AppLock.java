// Stands in for lollipin's AppLock/AppLockImpl (com.github.omadahealth.lollipin:library, not served here):
// keeps the PIN (salted SHA-256, in the default SharedPreferences), the last active time and the timeout,
// and starts the PIN screen when a Pin(Compat)Activity resumes after the app was away longer than the timeout.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class AppLock
{
	public static final String EXTRA_TYPE = "type";
	public static final int ENABLE_PINLOCK = 0;
	public static final int DISABLE_PINLOCK = 1;
	public static final int CHANGE_PIN = 2;
	public static final int CONFIRM_PIN = 3;
	public static final int UNLOCK_PIN = 4;
	public static final long DEFAULT_TIMEOUT = 1000 * 10;

	private static final String PASSCODE_KEY = "PASSCODE";
	private static final String SALT_KEY = "PASSCODE_SALT";
	private static final String LAST_ACTIVE_MILLIS_KEY = "LAST_ACTIVE_MILLIS";
	private static final String TIMEOUT_MILLIS_KEY = "TIMEOUT_MILLIS";

	private final SharedPreferences m_prefs;
	private Class<? extends AppLockActivity> m_activityClass;
	private boolean m_enabled = false;

	AppLock(Context context, Class<? extends AppLockActivity> activityClass)
	{
		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m_activityClass = activityClass;
	}

	void setActivityClass(Class<? extends AppLockActivity> activityClass)
	{
		m_activityClass = activityClass;
	}

	void enable()
	{
		m_enabled = true;
	}

	boolean isEnabled()
	{
		return m_enabled;
	}

	public void setTimeout(long timeout)
	{
		m_prefs.edit().putLong(TIMEOUT_MILLIS_KEY, timeout).apply();
	}

	public long getTimeout()
	{
		return m_prefs.getLong(TIMEOUT_MILLIS_KEY, DEFAULT_TIMEOUT);
	}

	public void setLastActiveMillis()
	{
		m_prefs.edit().putLong(LAST_ACTIVE_MILLIS_KEY, System.currentTimeMillis()).apply();
	}

	public long getLastActiveMillis()
	{
		return m_prefs.getLong(LAST_ACTIVE_MILLIS_KEY, 0);
	}

	public boolean isPasscodeSet()
	{
		return m_prefs.contains(PASSCODE_KEY);
	}

	public boolean checkPasscode(String passcode)
	{
		return hash(passcode).equals(m_prefs.getString(PASSCODE_KEY, null));
	}

	/** Stores the PIN and enables the lock; null removes it and disables the lock. */
	public void setPasscode(String passcode)
	{
		if (passcode == null)
		{
			m_prefs.edit().remove(PASSCODE_KEY).apply();
			m_enabled = false;
		}
		else
		{
			m_prefs.edit().putString(PASSCODE_KEY, hash(passcode)).apply();
			m_enabled = true;
		}
	}

	public void disableAndRemoveConfiguration()
	{
		m_enabled = false;
		m_prefs.edit().remove(PASSCODE_KEY).remove(LAST_ACTIVE_MILLIS_KEY).remove(TIMEOUT_MILLIS_KEY).apply();
	}

	public boolean shouldLockScreen(Activity activity)
	{
		if (activity instanceof AppLockActivity || !isPasscodeSet())
			return false;
		long lastActive = getLastActiveMillis();
		return lastActive <= 0 || System.currentTimeMillis() - lastActive > getTimeout();
	}

	public void onActivityResumed(Activity activity)
	{
		if (shouldLockScreen(activity))
		{
			Intent intent = new Intent(activity, m_activityClass);
			intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
			activity.startActivity(intent);
		}
		else if (!(activity instanceof AppLockActivity))
			setLastActiveMillis();
	}

	public void onActivityPaused(Activity activity)
	{
		if (!(activity instanceof AppLockActivity) && !shouldLockScreen(activity))
			setLastActiveMillis();
	}

	private String hash(String passcode)
	{
		String salt = m_prefs.getString(SALT_KEY, null);
		if (salt == null)
		{
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
			m_prefs.edit().putString(SALT_KEY, salt).apply();
		}
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return Base64.encodeToString(digest.digest((salt + passcode + salt).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
