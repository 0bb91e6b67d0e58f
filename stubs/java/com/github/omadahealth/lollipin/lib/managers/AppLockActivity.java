// Stands in for lollipin's AppLockActivity (com.github.omadahealth.lollipin:library, not served here):
// the PIN pad screen (layout stubs/res/layout/activity_pin_code.xml). By the extra AppLock.EXTRA_TYPE it
// creates and confirms a PIN (ENABLE_PINLOCK, then CONFIRM_PIN), changes it (CHANGE_PIN), removes it
// (DISABLE_PINLOCK) or unlocks the app (UNLOCK_PIN); subclasses get onPinSuccess/onPinFailure.
// There is no fingerprint reader here: its views stay hidden.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.fotofolio2.R;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum;

public abstract class AppLockActivity extends PinCompatActivity implements View.OnClickListener
{
	private static final int[] BUTTON_IDS = {
		R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3,
		R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
		R.id.pin_code_button_8, R.id.pin_code_button_9, R.id.pin_code_button_clear };
	private static final KeyboardButtonEnum[] BUTTONS = {
		KeyboardButtonEnum.BUTTON_0, KeyboardButtonEnum.BUTTON_1, KeyboardButtonEnum.BUTTON_2, KeyboardButtonEnum.BUTTON_3,
		KeyboardButtonEnum.BUTTON_4, KeyboardButtonEnum.BUTTON_5, KeyboardButtonEnum.BUTTON_6, KeyboardButtonEnum.BUTTON_7,
		KeyboardButtonEnum.BUTTON_8, KeyboardButtonEnum.BUTTON_9, KeyboardButtonEnum.BUTTON_CLEAR };

	protected TextView mStepTextView;
	/**
	 * The filled and empty dots are characters in a plain TextView here, where lollipin draws them
	 * with its own PinCodeRoundView.
	 */
	protected TextView mPinCodeRoundView;
	protected TextView mForgotTextView;
	protected ImageView mFingerprintImageView;
	protected TextView mFingerprintTextView;
	protected LockManager mLockManager;
	protected int mType = AppLock.UNLOCK_PIN;
	protected int mAttempts = 1;
	protected String mPinCode = "";
	protected String mOldPinCode = "";
	private boolean m_codeSuccessful = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getContentView());
		initLayout(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		initLayout(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mFingerprintImageView = (ImageView)findViewById(R.id.pin_code_fingerprint_imageview);
		mFingerprintTextView = (TextView)findViewById(R.id.pin_code_fingerprint_textview);
		mFingerprintImageView.setVisibility(View.GONE);
		mFingerprintTextView.setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
	private void initLayout(Intent intent)
	{
		mType = intent.getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
		mLockManager = LockManager.getInstance();
		if (mLockManager.getAppLock() == null)
			mLockManager.enableAppLock(this, getClass());

		mStepTextView = (TextView)findViewById(R.id.pin_code_step_textview);
		mPinCodeRoundView = (TextView)findViewById(R.id.pin_code_round_view);
		mForgotTextView = (TextView)findViewById(R.id.pin_code_forgot_textview);
		mForgotTextView.setOnClickListener(this);
		for (int i = 0; i < BUTTON_IDS.length; i++)
		{
			final KeyboardButtonEnum button = BUTTONS[i];
			findViewById(BUTTON_IDS[i]).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onKeyboardClick(button);
				}
			});
		}
		mOldPinCode = "";
		setPinCode("");
		mStepTextView.setText(getStepText(mType));
	}

	public int getContentView()
	{
		return R.layout.activity_pin_code;
	}

	public String getStepText(int reason)
	{
		switch (reason)
		{
			case AppLock.DISABLE_PINLOCK:
				return getString(R.string.pin_code_step_disable, getPinLength());
			case AppLock.ENABLE_PINLOCK:
				return getString(R.string.pin_code_step_create, getPinLength());
			case AppLock.CHANGE_PIN:
				return getString(R.string.pin_code_step_change, getPinLength());
			case AppLock.CONFIRM_PIN:
				return getString(R.string.pin_code_step_enable_confirm, getPinLength());
			default:
				return getString(R.string.pin_code_step_unlock, getPinLength());
		}
	}

	public int getPinLength()
	{
		return 4;
	}

	public int getType()
	{
		return mType;
	}

	public void onKeyboardClick(KeyboardButtonEnum keyboardButtonEnum)
	{
		if (mPinCode.length() < getPinLength())
		{
			if (keyboardButtonEnum == KeyboardButtonEnum.BUTTON_CLEAR)
			{
				if (mPinCode.length() > 0)
					setPinCode(mPinCode.substring(0, mPinCode.length() - 1));
			}
			else
				setPinCode(mPinCode + keyboardButtonEnum.getButtonValue());
		}
		if (mPinCode.length() == getPinLength())
			onPinCodeInputed();
	}

	/** The buttons have no ripple animation: onKeyboardClick already acts on a complete PIN. */
	public void onRippleAnimationEnd()
	{
	}

	protected void onPinCodeInputed()
	{
		AppLock appLock = mLockManager.getAppLock();
		switch (mType)
		{
			case AppLock.DISABLE_PINLOCK:
				if (appLock.checkPasscode(mPinCode))
				{
					setResult(RESULT_OK);
					appLock.setPasscode(null);
					onPinCodeSuccess();
					finish();
				}
				else
					onPinCodeError();
				break;
			case AppLock.ENABLE_PINLOCK:
				mOldPinCode = mPinCode;
				setPinCode("");
				setType(AppLock.CONFIRM_PIN);
				break;
			case AppLock.CONFIRM_PIN:
				if (mPinCode.equals(mOldPinCode))
				{
					setResult(RESULT_OK);
					appLock.setPasscode(mPinCode);
					onPinCodeSuccess();
					finish();
				}
				else
				{
					mOldPinCode = "";
					setType(AppLock.ENABLE_PINLOCK);
					onPinCodeError();
				}
				break;
			case AppLock.CHANGE_PIN:
				if (appLock.checkPasscode(mPinCode))
				{
					setPinCode("");
					setType(AppLock.ENABLE_PINLOCK);
					onPinCodeSuccess();
				}
				else
					onPinCodeError();
				break;
			default:
				if (appLock.checkPasscode(mPinCode))
				{
					setResult(RESULT_OK);
					onPinCodeSuccess();
					finish();
				}
				else
					onPinCodeError();
				break;
		}
	}

	private void setType(int type)
	{
		mType = type;
		mStepTextView.setText(getStepText(mType));
	}

	protected void onPinCodeError()
	{
		onPinFailure(mAttempts++);
		// A wrong PIN only clears the dots here, while lollipin also plays a shake animation on
		// the keyboard.
		setPinCode("");
	}

	protected void onPinCodeSuccess()
	{
		m_codeSuccessful = true;
		onPinSuccess(mAttempts);
		mAttempts = 1;
	}

	public void setPinCode(String pinCode)
	{
		mPinCode = pinCode;
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < getPinLength(); i++)
			dots.append(i < mPinCode.length() ? '\u25CF' : '\u25CB');
		mPinCodeRoundView.setText(dots);
	}

	/** A successful PIN restarts the timeout. */
	@Override
	public void finish()
	{
		super.finish();
		if (m_codeSuccessful && mLockManager != null && mLockManager.getAppLock() != null)
			mLockManager.getAppLock().setLastActiveMillis();
	}

	/** Only changing or removing the PIN can be left with back; creating it or unlocking cannot. */
	@Override
	public void onBackPressed()
	{
		if (mType == AppLock.CHANGE_PIN || mType == AppLock.DISABLE_PINLOCK)
			super.onBackPressed();
	}

	/** The "forgot PIN" text. */
	@Override
	public void onClick(View view)
	{
		showForgotDialog();
	}

	public abstract void showForgotDialog();

	public abstract void onPinFailure(int attempts);

	public abstract void onPinSuccess(int attempts);
}
