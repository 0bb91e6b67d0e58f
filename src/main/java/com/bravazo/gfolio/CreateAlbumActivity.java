/*
 * Builds a title field and an OK button in code, then creates the album in a parent folder taken
 * from the intent or the preferences. Pressing OK with a non-blank title shows a progress dialog
 * and starts CreateAlbumAsyncTask with the account's Bravazo instance, the parent and the trimmed
 * title. The dialog is kept for stopProgress and dismissed on pause.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.CreateAlbumAsyncTask;

/**
 * Asks for a title and creates an album in "basePath" (or the starting location); CreateAlbumAsyncTask
 * returns RESULT_CREATED with the extras "id" and "title".
 */
public class CreateAlbumActivity extends SnapCompatLockActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.createalbum);

		Intent intent = getIntent();
		final Bravazo bravazo = Bravazo.getInstance(this, (Account)intent.getSerializableExtra("account"));
		final SnapAlbum parent = new SnapAlbum();
		// A "basePath" extra names the parent, with its "baseTitle". Without it, the parent is the
		// "startingLocation" preference, "/" by default, with no title.
		if (intent.getStringExtra("basePath") != null)
		{
			parent.put("id", intent.getStringExtra("basePath"));
			parent.put("title", intent.getStringExtra("baseTitle"));
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			parent.put("id", prefs.getString("startingLocation", "/"));
		}
		parent.put("type", "folder");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = SDKHelper.scaleToDPI(this, 16);
		layout.setPadding(pad, pad, pad, pad);
		final EditText title = new EditText(this);
		title.setHint(R.string.createalbum);
		title.setSingleLine(true);
		layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Button create = new Button(this);
		create.setText(R.string.dialog_ok);
		layout.addView(create, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		create.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = title.getText().toString().trim();
				// A title of only spaces trims to empty and is ignored, so no task starts.
				if (name.length() == 0)
					return;
				setProgress(MyProgressDialog.show(CreateAlbumActivity.this, getString(R.string.createalbum), getString(R.string.loading), true, false));
				new CreateAlbumAsyncTask(CreateAlbumActivity.this, bravazo, parent, name).execute();
			}
		});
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
			// A dismiss failure is logged and swallowed, and the field is cleared either way.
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
		// Pausing dismisses the dialog so it does not outlive the activity's window.
		stopProgress();
		super.onPause();
	}
}
