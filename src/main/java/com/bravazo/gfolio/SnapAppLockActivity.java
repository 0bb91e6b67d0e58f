/*
 * PIN lock screen built on the lollipin AppLockActivity and restyled for this app: the forgot-PIN
 * text is hidden and the app icon is shown as the logo. On TV each digit key and the clear key get
 * a focus background and become focusable so a remote can move between them. The PIN success,
 * failure and forgot callbacks are left empty. On pause it records the last active time with the
 * lock manager when the "lock" preference is on, as SnapCompatLockActivity does.
 */
package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum;
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class SnapAppLockActivity extends AppLockActivity
{
	@Override
	protected void onResume()
	{
		// Any Throwable from the library's onResume is caught and the fingerprint icon and text
		// are hidden, so the screen stays open showing only the PIN pad instead of crashing.
		try
		{
			super.onResume();
		}
		catch (Throwable t)
		{
            mFingerprintImageView.setVisibility(View.GONE);
            mFingerprintTextView.setVisibility(View.GONE);
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mForgotTextView.setVisibility(View.INVISIBLE);
        // The pin-pad view ids are taken from the com.bravazo.fotofolio2 R class, not from this
        // package's R, while the logo image comes from this package's drawables.
        ImageView imageView = (ImageView)findViewById(com.bravazo.fotofolio2.R.id.pin_code_logo_imageview);
    	imageView.setImageResource(R.drawable.icon);
    	imageView.setVisibility(View.VISIBLE);
    	// Only on TV do the keys become focusable with a focus background; on other devices the
    	// pad keeps the library's look.
    	if (SDKHelper.isTV(this))
    	{
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_0).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_0).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_1).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_1).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_2).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_2).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_3).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_3).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_4).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_4).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_5).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_5).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_6).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_6).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_7).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_7).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_8).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_8).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_9).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_9).setFocusable(true);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_clear).setBackgroundResource(R.drawable.focused);
    		findViewById(com.bravazo.fotofolio2.R.id.pin_code_button_clear).setFocusable(true);
    	}
    }

    @Override
    public void onPinFailure(int attempts) 
    {
    }

    @Override
    public void onPinSuccess(int attempts) {
    }

    @Override
    public void showForgotDialog() {
    }

	@Override
	public void onKeyboardClick(KeyboardButtonEnum kbe)
	{
		super.onKeyboardClick(kbe);
		// On TV the library's ripple-end handler is called straight after the key press rather
		// than being left to the animation.
		if (SDKHelper.isTV(this))
			onRippleAnimationEnd();
	}

	
	@Override
    protected void onPause()
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      
		// The last active time is stamped only when the "lock" preference is on; the null checks
		// cover a lock manager with no app lock configured.
		if (prefs.getBoolean("lock", false))
		{
			LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
			{
				lockManager.getAppLock().setLastActiveMillis();
			}
		}
        // The stamp is taken before super.onPause runs.
        super.onPause();	
    }
}
