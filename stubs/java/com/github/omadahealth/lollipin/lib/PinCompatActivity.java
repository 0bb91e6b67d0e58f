// Stands in for lollipin's PinCompatActivity (com.github.omadahealth.lollipin:library, not served here):
// an AppCompatActivity that, while the app lock is enabled, shows the PIN screen on resume when the app
// was away longer than the timeout, and records the last active time.
package com.github.omadahealth.lollipin.lib;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class PinCompatActivity extends AppCompatActivity
{
	@Override
	protected void onResume()
	{
		LockManager lockManager = LockManager.getInstance();
		if (lockManager.isAppLockEnabled())
			lockManager.getAppLock().onActivityResumed(this);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		LockManager lockManager = LockManager.getInstance();
		if (lockManager.isAppLockEnabled())
			lockManager.getAppLock().onActivityPaused(this);
		super.onPause();
	}
}
