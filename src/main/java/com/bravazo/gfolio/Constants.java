/*
 * Holds the app-wide build switches, result codes, limits and OAuth client values, plus small
 * helpers. These are a table lookup for background download intervals, OK dialogs built with
 * MaterialDialog, and an intent that hands a log to a mail app. DEBUG and DEBUG_EMAIL are the only
 * fields that can change at run time.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class Constants
{
	// flavour switches: this build is fotoFolio (BuildConfig.FLAVOR fotofolio2), the Play build
	public static final boolean fotoFolio = "fotofolio2".equals(BuildConfig.FLAVOR);
	/**
	 * Exactly one of fotoFolio and gFolio is true in any build.
	 */
	public static final boolean gFolio = !fotoFolio;
	/**
	 * The flavour name doubles as the log tag.
	 */
	public static final String LOG_TAG = BuildConfig.FLAVOR;
	public static final boolean AMAZON = false;
	public static final boolean AMAZON_STORE = false;
	public static final boolean AMAZON_DEVICE = false;
	public static final boolean AMAZON_DEVICE_FIREOS5 = false;
	public static final boolean AMAZON_TV = false;
	public static final boolean AMAZON_FIRE_PHONE = false;
	public static final boolean AMAZON_NO_GIF = false;
	// uploads are a Drive feature; the Facebook flavour hides them
	public static final boolean ALLOW_UPLOADS = false;

	// logging: SelectAlbumActivity.checkLogging sets DEBUG and DEBUG_EMAIL from the "enableDebug" setting
	public static boolean DEBUG = BuildConfig.DEBUG;
	public static boolean DEBUG_EMAIL = false;
	public static final boolean FORCE_DEBUG = false;
	public static final boolean DEBUG_HTTP = false;
	public static final boolean FORCE_CAPTHA = false;
	public static final boolean TEST_SLIDESHOW = false;

	/**
	 * These are offset from RESULT_FIRST_USER (1), so the codes run 2 to 6 and never clash with
	 * RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_REFRESH = Activity.RESULT_FIRST_USER + 1;
	public static final int RESULT_NEWACCOUNT = Activity.RESULT_FIRST_USER + 2;
	public static final int RESULT_CREATED = Activity.RESULT_FIRST_USER + 3;
	public static final int RESULT_UPLOADED = Activity.RESULT_FIRST_USER + 4;
	public static final int RESULT_LIGHT_REFRESH = Activity.RESULT_FIRST_USER + 5;

	public static final int DURATION_ERROR = Toast.LENGTH_LONG;
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	public static final long EXPIRE_SESSION = 24L * 60 * 60 * 1000;
	/**
	 * 100 MiB in bytes: 104,857,600.
	 */
	public static final long RESERVE_FREE_SPACE = 100L * 1024 * 1024;
	public static final boolean NEW_DIRECTORIES = true;
	public static final int WHATS_NEW_VERSION = BuildConfig.VERSION_CODE;

	// OAuth values of the Drive flavour (placeholders: Google sign-in is not offered by fotoFolio)
	public static final String OAUTH_CLIENTID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
	public static final String OAUTH_SECRET = "YOUR_CLIENT_SECRET";
	public static final String OAUTH_REDIRECT = "com.bravazo.fotofolio2:/oauth2redirect";
	public static final String OAUTH_CLIENTID_OLD = "YOUR_OLD_CLIENT_ID.apps.googleusercontent.com";
	public static final String OAUTH_REDIRECT_OLD = "urn:ietf:wg:oauth:2.0:oob";
	public static final String OAUTH_CLIENTID_TV = "YOUR_TV_CLIENT_ID.apps.googleusercontent.com";
	public static final String OAUTH_SECRET_TV = "YOUR_TV_CLIENT_SECRET";
	public static final String OAUTH_GOOGLE_CLIENTID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
	public static final String OAUTH_GOOGLE_SECRET = "YOUR_WEB_CLIENT_SECRET";

	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Values are in milliseconds, indexed 0 to 3; index 3 is 7 × 86,400,000 = 604,800,000.
	 */
	private static final long[] FREQUENCIES = { DAY, 2 * DAY, 3 * DAY, 7 * DAY };

	// the "downloadFrequency" choices less the Connect Power / Always Powered offset: daily, 2 days, 3 days, weekly
	public static long getFrequency(int index)
	{
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return FREQUENCIES[index];
	}

	public static void showError(Context context, int text, int duration)
	{
		Toast.makeText(context, text, duration).show();
	}

	public static void showOKDialog(Context context, int title, int message)
	{
		// Each shorter overload passes null for the missing listener or detail to the
		// five-argument form.
		showOKDialog(context, title, message, null, null);
	}

	public static void showOKDialog(Context context, int title, int message, String detail)
	{
		showOKDialog(context, title, message, null, detail);
	}

	public static void showOKDialog(Context context, int title, int message, DialogInterface.OnClickListener listener)
	{
		showOKDialog(context, title, message, listener, null);
	}

	// the message, with the cause's text below it when there is one; OK calls the listener
	public static void showOKDialog(Context context, int title, int message, final DialogInterface.OnClickListener listener, String detail)
	{
		String content = context.getString(message);
		if (detail != null)
			content += "\n\n" + detail;
		show(new MaterialDialog.Builder(context).title(title).content(content).positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
			{
				// The listener is optional; when present it gets the dialog and BUTTON_POSITIVE,
				// as with a framework dialog.
				if (listener != null)
					listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
		}).build());
	}

	private static void show(MaterialDialog dialog)
	{
		// The rounded corners come from the window's background, which is set before the dialog is
		// shown.
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	// hands the debug log to the user's mail app
	public static void sendEmail(Activity activity, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@app.example"});
		// The subject is the app name followed by " log", and the chooser lets the user pick the
		// mail app each time.
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " log");
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
	}
}
