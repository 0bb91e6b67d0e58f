/*
 * Shows a contacts list loaded by GetContactsAsyncTask behind a progress dialog. setProgress
 * stores the dialog, and stopProgress or pausing dismisses it.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.GetContactsAsyncTask;

/**
 * The contacts list (extra "account"), filled by GetContactsAsyncTask; the star of a row keeps that
 * contact's photos offline (ContactListAdapter).
 */
public class ContactListActivity extends AppCompatListActivity implements IProgress
{
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		m_bravazo = Bravazo.getInstance(this, (Account)intent.getSerializableExtra("account"));
		// Attaches a list as the content, creating one since no layout has been set, before the
		// dialog and the task start.
		getListView();
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
		new GetContactsAsyncTask(this, false).execute();
	}

	public Bravazo getSmugMug()
	{
		return m_bravazo;
	}

	/**
	 * Explains the stars once, when the contacts are first shown.
	 */
	public void checkDialog()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is saved before the dialog is shown, so the explanation appears at most once
		// while the preference is kept, even if the dialog is closed early.
		if (!prefs.getBoolean("contactIntro", false))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("contactIntro", true);
			SDKHelper.commit(editor);
			Constants.showOKDialog(this, R.string.app_name, R.string.contact_intro);
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			// Dismissing can throw if the window is already gone. The error is logged and the
			// field is cleared anyway, so later calls do nothing.
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	protected void onPause()
	{
		stopProgress();
		super.onPause();
	}
}
