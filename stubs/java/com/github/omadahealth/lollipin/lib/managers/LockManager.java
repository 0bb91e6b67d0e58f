// Stands in for lollipin's LockManager (com.github.omadahealth.lollipin:library, not served here):
// the app-wide holder of the AppLock; enableAppLock names the PIN screen shown when the app is locked.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity>
{
	private static LockManager s_instance;

	private AppLock m_appLock;

	public static synchronized LockManager getInstance()
	{
		if (s_instance == null)
			s_instance = new LockManager();
		return s_instance;
	}

	public void enableAppLock(Context context, Class<T> activityClass)
	{
		if (m_appLock == null)
			m_appLock = new AppLock(context.getApplicationContext(), activityClass);
		else
			m_appLock.setActivityClass(activityClass);
		m_appLock.enable();
	}

	public boolean isAppLockEnabled()
	{
		return m_appLock != null && m_appLock.isEnabled();
	}

	public AppLock getAppLock()
	{
		return m_appLock;
	}
}
