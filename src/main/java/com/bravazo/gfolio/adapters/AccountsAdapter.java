/*
 * Lists the saved user accounts as rows in AccountsActivity, with a built-in "Default" account
 * always first, followed by the names stored in the "userAccounts" preference. Each row marks
 * whether it is the current account, stored as "currentUser", where an absent value means
 * "Default". Its Select button switches the account: it stops syncing, rewrites "currentUser",
 * clears memory caches and opens SelectAlbumActivity. Its Login button opens AltLoginActivity with
 * the stored account file when that file can be read.
 */
package com.bravazo.gfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.AccountsActivity;
import com.bravazo.gfolio.AltLoginActivity;
import com.bravazo.gfolio.MyProgressDialog;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.AccountFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AccountsAdapter extends BaseAdapter
	{
	/**
	 * Owning activity; it supplies preferences, resources and services, and receives the progress
	 * dialog and launched activities.
	 */
	private AccountsActivity m_parent = null;
    /**
     * Row labels in display order; index 0 is always "Default", so the list is never empty.
     */
    private List<String> m_accounts = null;

	public AccountsAdapter(AccountsActivity parent)
		{
		m_parent = parent;
        m_accounts = new ArrayList<>();
        m_accounts.add("Default");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String value = prefs.getString("userAccounts", null);
        if (value != null)
            {
            // StringTokenizer splits on each of the characters '<', '&' and '>' separately, not on
            // the whole "<&&>" string, and skips empty tokens. So "a<&&>b" yields "a" and "b", but
            // a name containing '&' would also be split.
            StringTokenizer tokens = new StringTokenizer(value, "<&&>");
            while (tokens.hasMoreElements())
                m_accounts.add(tokens.nextToken());
            }
		}
	@Override
	public int getCount()
		{
		return m_accounts.size();
		}
	@Override
	public Object getItem(int position)
		{
		return m_accounts.get(position);
		}
	@Override
    public long getItemId(int position)
		{
		// Ids come from the name's hash, so two rows with the same name get the same id.
		return m_accounts.get(position).hashCode();
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String currentUser = prefs.getString("currentUser", null);
        final String user = m_accounts.get(position);
        LayoutInflater mInflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = mInflater.inflate(R.layout.account, null);
        rowView.setId(position);
        TextView tv = (TextView)rowView.findViewById(R.id.user);
        tv.setTextSize(20.f);
        tv.setText(user);
        // With no "currentUser" stored, the "Default" row counts as current. The current row gets
        // the selection icon and hides Delete, so the active account cannot be deleted from here.
        if (user.equals(currentUser) || (currentUser == null && user.equals("Default")))
            {
            ((ImageView)rowView.findViewById(R.id.image)).setImageResource(R.drawable.ic_select_all);
            rowView.findViewById(R.id.delete).setVisibility(View.GONE);
            }
        else
            {
            // Login is hidden on every non-current row, so only the current account can log in.
            rowView.findViewById(R.id.login).setVisibility(View.GONE);
            ((ImageView)rowView.findViewById(R.id.image)).setImageBitmap(null);
            // "Default" never shows Delete, whether or not it is current.
            if (user.equals("Default"))
                rowView.findViewById(R.id.delete).setVisibility(View.GONE);
            }
        final Button select = (Button)rowView.findViewById(R.id.select);
        select.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View view)
                {
                String app_name = m_parent.getResources().getString(R.string.app_name);
                String please_wait = m_parent.getResources().getString(R.string.loading);
                m_parent.setProgress(MyProgressDialog.show(m_parent, app_name, please_wait, true, false));

                // Posting the work to a Handler lets the progress dialog show before the account
                // switch runs later on the same thread.
                Handler handler = new Handler();
                handler.post(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        Intent intent = new Intent();
                        intent.setClass(m_parent, SyncService.class);
                        // The "forceoff" extra goes to SyncService before the account changes, so
                        // syncing is not left running for the previous user.
                        intent.putExtra("forceoff", true);
                        m_parent.startService(intent);

                        // The previous user is read before the edit, because the check below needs
                        // the value as it was before the switch.
                        String previousUser = prefs.getString("currentUser", null);
                        SharedPreferences.Editor edit = prefs.edit();
                        // "Default" is stored as an absent key, not as the literal name, matching
                        // the null check used when drawing rows.
                        if (user.equals("Default"))
                            edit.remove("currentUser");
                        else
                            edit.putString("currentUser", user);
                        SDKHelper.commit(edit);
                        Bravazo.clearMemoryCaches();
                        boolean autoupload = prefs.getBoolean("autoupload", false);
                        // A null previous user means the switch is away from "Default" while auto
                        // upload is on. The user must confirm the notice before the album screen
                        // opens. Any other switch goes straight to the album screen.
                        if (previousUser == null && autoupload)
                            {
                            MaterialDialog dialog = new MaterialDialog.Builder(m_parent)
                                    .content("Auto uploads will only occur while the account is the \"Default\" account.")
                                    .positiveText(R.string.dialog_ok)
                                    .positiveFocus(true)
                                    .onPositive(new MaterialDialog.SingleButtonCallback()
                                    {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which)
                                        {
                                        Intent intent = new Intent(m_parent, SelectAlbumActivity.class);
                                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing
                                        // SelectAlbumActivity in the task and removes the
                                        // activities above it.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        m_parent.startActivity(intent);
                                        }
                                    })
                                    .build();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                            dialog.show();
                            }
                        else
                            {
                            Intent albumIntent = new Intent(m_parent, SelectAlbumActivity.class);
                            albumIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            m_parent.startActivity(albumIntent);
                            }
                        }
                    });
                }
            });
        
        final Button login = (Button)rowView.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View view)
                {
                Intent intent = new Intent();
                intent.setClass(m_parent, AltLoginActivity.class);
                // If reading the account file fails, the error is logged and AltLoginActivity
                // still starts, just without the "account" extra.
                try
                    {
                    FileInputStream fis = SDKHelper.openFileInput(m_parent, AccountFile.FILENAME);
                    com.bravazo.gfolio.storage.Account acctFile = AccountFile.read(prefs, fis);
                    intent.putExtra("account", acctFile);
                    }
                catch (FileNotFoundException fnfe)
                    {
                    Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
                    }
                catch (Throwable t)
                    {
                    Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
                    }
                // Request code 201 tags the result that AltLoginActivity sends back to the parent
                // activity.
                m_parent.startActivityForResult(intent, 201);
                }
            });        
        return rowView;
        }
	}
