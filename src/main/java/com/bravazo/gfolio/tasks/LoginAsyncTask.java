/*
 * Logs an account in on a worker thread, then on the UI thread either sends a captcha challenge to
 * CaptchaActivity, reports the failure, or saves the account and finishes the calling activity
 * with its session details. doInBackground only records a failure in m_exception, and
 * onPostExecute branches on that shared field. All UI work, including stopping progress and saving
 * the account, happens only when reportErrors was true. With reporting on, the activity must
 * implement IProgress.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.CaptchaActivity;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.exceptions.CaptchaRequiredException;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class LoginAsyncTask extends AsyncTask<Object, Void, Object>
{
	private Activity			m_activity		= null;
	private boolean				m_reportErrors	= false;
	/**
	 * Failure recorded by doInBackground; null after it runs means the login succeeded.
	 */
	private UserException		m_exception		= null;
	private Account				m_account		= null;
	private CaptchaRequiredException		m_ce	= null;

	public LoginAsyncTask(Activity activity, Account account, boolean reportErrors, CaptchaRequiredException ce)
	{
		m_activity = activity;
		m_account = account;
		m_reportErrors = reportErrors;
		m_ce = ce;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			// Runs before the login, so the stored session time is gone even if the login then
			// fails.
			SDKHelper.deleteSessionTime(m_activity);
			SnapBasicOperations.login(m_activity.getBaseContext(), m_account);
		}
		catch (UserException ex)
		{
			m_exception = ex;
		}
		catch (Throwable t)
		{
			// Any failure that is not a UserException is wrapped with code 600, which
			// onPostExecute uses to offer mailing this cause's stack trace.
			m_exception = new UserException(600, R.string.error_json, t);
			Bravazo.log("", t);
		}
		// The result is always null; the outcome travels only through m_exception.
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// Stopping progress assumes the activity implements IProgress, so it only happens when
		// reporting is on.
		if (m_reportErrors)
			((IProgress) m_activity).stopProgress();
		if (m_exception != null && m_reportErrors)
		{
			Bravazo.log("e", m_exception);
			// A captcha challenge opens CaptchaActivity with the account and the exception, and
			// the answer comes back to the activity's onActivityResult under request code 201; the
			// return skips every other report.
			if (m_exception instanceof CaptchaRequiredException)
			{
				Intent intent = new Intent();
				intent.setClass(m_activity, CaptchaActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("fromlogin", true);
				intent.putExtra("account", m_account);
				intent.putExtra("captcha", m_exception);
				m_activity.startActivityForResult(intent, 201);
				return;
			}
			// With FORCE_DEBUG the whole accumulated log is mailed instead of showing any dialog.
			if (Constants.FORCE_DEBUG)
			{
				Constants.sendEmail(m_activity, Bravazo.m_logBuilder.toString());
			}
			else if (m_exception.getCode() == 600)
			{
				MaterialDialog dialog = new MaterialDialog.Builder(m_activity).title("Error").content("An unexpected error happened during the login.  Sending the error to the developer can help get this fixed.  Do you want to send this now?").positiveText(R.string.dialog_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								StringWriter sw = new StringWriter();
								PrintWriter pw = new PrintWriter(sw);
								m_exception.getCause().printStackTrace(pw);
								Constants.sendEmail(m_activity, sw.toString());
							}
						}).negativeText(R.string.dialog_no).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else
			{
				// Other UserExceptions show their own resource text in a plain OK dialog.
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		}
		else
		{
			if (m_reportErrors)
			{
				// Only the logged-in account is passed to AccountFile.write.
				List<Account> list = new ArrayList<Account>();
				list.add(m_account);
				try
				{
					AccountFile.write(PreferenceManager.getDefaultSharedPreferences(m_activity), SDKHelper.openFileOutput(m_activity,
							AccountFile.FILENAME, Context.MODE_PRIVATE), list);
					Bravazo.getInstance(m_activity, m_account);
				}
				catch (Throwable e1)
				{
					// A save failure is only logged, and the login is still returned as successful
					// below.
					Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", e1);
				}
				// The caller receives the user, password, session id, account type and file size
				// limit; RESULT_OK plus finish returns control to it.
				Intent intent = new Intent();
				intent.putExtra("user", m_account.getUser());
				intent.putExtra("password", m_account.getPassword());
				intent.putExtra("Session.Id", m_account.getSession());
				intent.putExtra("AccountType", m_account.getAccountType());
				intent.putExtra("FileSizeLimit", m_account.getFileSizeLimit());
				m_activity.setResult(Activity.RESULT_OK, intent);
				m_activity.finish();
			}
		}
	}
}
