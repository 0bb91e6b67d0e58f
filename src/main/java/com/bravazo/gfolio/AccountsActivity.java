/*
 * Shows the list of stored accounts and lets the user add one through the login screen. The add
 * button opens AltLoginActivity with an "add" extra under request code 201. When no current user
 * is set and auto upload is on, it first shows a notice about auto uploads. A successful result
 * under that code opens album selection. The static ADDING flag is set when the login screen is
 * launched directly and cleared when this activity is destroyed, and a progress dialog handed in
 * through setProgress is dismissed on pause.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AccountsAdapter;

public class AccountsActivity extends AppCompatListActivity implements IProgress
{
	/**
	 * Static and public, so any code can read it without this activity; it is true from a direct
	 * add launch until onDestroy.
	 */
	public static boolean       ADDING                 = false;
	private MaterialDialog m_progressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);
		SDKHelper.homeUp(this);
		setTitle(R.string.settings_account);
    	SharedPreferences   prefs  = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	View mainLayout = findViewById(R.id.mainLayout);
    	// The saved "calibrate" value, default 0, pads all four sides equally; for example, 12
    	// pads each edge by 12 pixels.
    	int pad = prefs.getInt("calibrate", 0);
    	mainLayout.setPadding(pad, pad, pad, pad);
    	
	    ((Button)findViewById(R.id.add)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				SharedPreferences   prefs  = PreferenceManager.getDefaultSharedPreferences(AccountsActivity.this);
				String currentUser = prefs.getString("currentUser", null);
            	boolean doAutoUpload = prefs.getBoolean("autoupload", false);
            	// The notice appears only when no current user is stored and auto upload is on.
            	// Pressing OK starts the same login request as the other branch, but ADDING is set
            	// only in that other branch.
            	if (currentUser == null && doAutoUpload)
            	{
        			MaterialDialog alert = new MaterialDialog.Builder(AccountsActivity.this)
            			.content("Auto uploads will only occur while the account is set to the \"Default\" account.")
            			.positiveText(R.string.dialog_ok)
            			.positiveFocus(true)
            			.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
 						Intent addIntent = new Intent();
						addIntent.setClass(AccountsActivity.this, AltLoginActivity.class);
						addIntent.putExtra("add", true);
		               	// Request code 201 is the one onActivityResult checks for.
		               	startActivityForResult(addIntent, 201);
					}
            			}).build();
    					alert.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                	alert.show();
			}
            	else
            	{
		    		AccountsActivity.ADDING = true;
					Intent addIntent = new Intent();
					addIntent.setClass(AccountsActivity.this, AltLoginActivity.class);
					addIntent.putExtra("add", true);
	            	startActivityForResult(addIntent, 201);
            	}
			}
	    });
		getListView().setFastScrollEnabled(false);
		getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
		refresh();
		if (SDKHelper.isTV(this))
			findViewById(R.id.actionbar).requestFocus();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful return from the add flow moves on. CLEAR_TOP brings an existing
		// SelectAlbumActivity in the task to the top and drops the activities above it.
		if (resultCode == RESULT_OK && requestCode == 201)
		{
			Intent selectIntent = new Intent(this, SelectAlbumActivity.class);
			selectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(selectIntent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void refresh()
	{
		AccountsAdapter serviceAdapter = new AccountsAdapter(this);
		setListAdapter(serviceAdapter);
		// A count above 1 picks the normal header, while a count of 0 or 1 picks the empty header.
		if (getListAdapter().getCount() > 1)
			((TextView)findViewById(R.id.headertext)).setText(R.string.account_header);
		else
			((TextView)findViewById(R.id.headertext)).setText(R.string.account_headerempty);
	}

	@Override
	public void stopProgress()
	{
        // Exceptions from dismiss are only printed, so they do not stop the pause.
        if (m_progressDialog != null)
        {
    		try
			{
        		m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

    @Override
    protected void onPause()
    {
    	stopProgress();
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Clears the static flag so a later launch starts with ADDING false.
    	AccountsActivity.ADDING = false;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's home-up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
