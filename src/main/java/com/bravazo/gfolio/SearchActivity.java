/*
 * Lets the user type tags and opens ThumbnailActivity with a synthetic album that describes the
 * search. onCreate gets the Bravazo instance for the account passed in the launching intent,
 * restores the last search scope from default shared preferences, and wires three radio buttons
 * that only set m_scope. The search button saves that scope back and builds the album. A progress
 * dialog handed in through setProgress is held until stopProgress dismisses it, and onPause also
 * calls stopProgress.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

public class SearchActivity extends SnapCompatLockActivity implements IProgress
{
	private Bravazo m_bravazo = null;
	private MaterialDialog	m_progressDialog = null;
	/**
	 * Search scope: 0 for all, 1 for me, 2 for contacts, matching the radio buttons below and
	 * persisted under searchScope.
	 */
	private int	m_scope = 0;

	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		setContentView(R.layout.search);
		// The account read from the intent is later passed on to the thumbnail screen through
		// getAccount.
		m_bravazo = Bravazo.getInstance(SearchActivity.this, (Account)getIntent().getSerializableExtra("account"));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final RadioButton radioAll = (RadioButton)findViewById(R.id.radio_all);
		// All three buttons are set to GONE, so m_scope keeps the value restored from preferences
		// unless a click listener fires.
		radioAll.setVisibility(View.GONE);
		radioAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_scope = 0;
			}
		});
		final RadioButton radioMe = (RadioButton)findViewById(R.id.radio_me);
		radioMe.setVisibility(View.GONE);
		radioMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_scope = 1;
			}
		});
		RadioButton radioContacts = (RadioButton)findViewById(R.id.radio_contacts);
		radioContacts.setVisibility(View.GONE);
		radioContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_scope = 2;
			}
		});
		
		// A stored value outside 0..2 checks no button but is still kept in m_scope and sent with
		// the search.
		m_scope = prefs.getInt("searchScope", 0);
		if (m_scope == 0)
			radioAll.setChecked(true);
		else if (m_scope == 1)
			radioMe.setChecked(true);
		else if (m_scope == 2)
			radioContacts.setChecked(true);
		
		Button b = (Button)findViewById(R.id.searchButton);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				// The scope is saved on every tap, even when the query is blank and nothing is
				// launched.
				editor.putInt("searchScope", m_scope);
				SDKHelper.commit(editor);
				
				EditText et = (EditText)findViewById(R.id.search);
				// Whitespace-only input is ignored, but the untrimmed text is what goes into the
				// album.
				if (!et.getText().toString().trim().equals("")) {
					SnapAlbum a = new SnapAlbum();
					a.put("tags", et.getText().toString());
					a.put("search", true);
					a.put("scope", m_scope);
					// The id is the query with a SEARCH prefix, e.g. SEARCHcats, so each distinct
					// query yields its own album id.
					a.put("id", "SEARCH" + et.getText().toString());
					
					Intent i = new Intent();
					i.setClass(SearchActivity.this, ThumbnailActivity.class);
					i.putExtra("account", m_bravazo.getAccount());
					i.putExtra("album", (java.io.Serializable)a);
					SearchActivity.this.startActivityForResult(i, 202);					
				}
			}
		});
	}
		
	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Cleared even when dismiss throws, so a repeated call does nothing.
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) {
		m_progressDialog = dialog;
	}
	
	@Override
	protected void onPause() {
		// Any pending progress dialog is dropped whenever the screen leaves the foreground.
		stopProgress();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
	    super.onResume();
	}
}
