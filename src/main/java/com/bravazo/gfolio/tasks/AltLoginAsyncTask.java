/*
 * Completes an OAuth sign-in. On a background thread it exchanges the authorization code for
 * access and refresh tokens, updates the saved user list when an account is added or replaced,
 * writes the new account to the account file and probes the root photo album. Back on the UI
 * thread it reports errors or opens the album list. Failures are recorded in m_exception during
 * doInBackground and read by onPostExecute, and the hosting activity must implement IProgress. The
 * preference keys it touches include currentUser, userAccounts and the session flag rootPhotos.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class AltLoginAsyncTask extends AsyncTask<Object, Void, Object>
{
    private Activity m_activity = null;
    public UserException m_exception = null;
    private String m_code = null;
    private String  m_token = null;
    private String m_refreshToken = null;
    private String m_oldUser = null;
	private boolean m_addAccount = false;
    private boolean m_editAccount = false;
    private boolean m_deviceAuth = false;

    /**
     * Stays empty unless the userinfo request runs, which happens only when adding an account or
     * editing one with a known current user.
     */
    private String m_newUser = "";
    
    public AltLoginAsyncTask(Activity activity, String code, boolean addAccount, boolean editAccount, boolean deviceAuth)
    {
        m_activity = activity;
        m_code = code;
        m_addAccount = addAccount;
        m_editAccount = editAccount;
        m_deviceAuth = deviceAuth;
    }

    @Override
    public Object doInBackground(Object... params)
    {
        String data = null;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
            // The previous user is read before anything changes, so the edit branch can find it
            // and replace it.
            m_oldUser = prefs.getString("currentUser", null);
            Bravazo.log("LoginAsyncTask::currentuser=" + m_oldUser);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("2017oauth", true);
            editor.remove("deviceAuth");
            editor.remove("invalid_grant");
            // commit writes synchronously, so these flags are on disk before the token request
            // starts.
            editor.commit();
            SDKHelper.deleteSessionTime(m_activity);
        
           	// The response must be JSON holding both access_token and refresh_token; a missing
           	// field throws and ends up as error code 600.
           	data = HttpHelpers.getToken(null, m_code, null, false, m_deviceAuth, prefs.getBoolean("googleAuth", false));
        	JSONObject datao = new JSONObject(data);
        	m_token = datao.getString("access_token");
        	m_refreshToken = datao.getString("refresh_token");
        	
        	Account newAccount = new Account();
        	newAccount.setRefreshToken(m_refreshToken);
        	newAccount.setSession(m_token);

            // Background syncing is switched off before the account set changes. The new tokens
            // are then used at once to fetch the signed-in email, which becomes the stored user
            // name.
            if (m_addAccount || (m_editAccount && m_oldUser != null))
            {
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(m_activity, SyncService.class);
				serviceIntent.putExtra("forceoff", true);
				m_activity.startService(serviceIntent);

	            String resp = HttpHelpers.getHTTPGetData(null, "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", newAccount);
	        	JSONObject respo = new JSONObject(resp);
	        	m_newUser = respo.getString("email");
            }
            
            if (m_addAccount)
            {
				Bravazo.log("After login, add account: " + m_newUser);
                // Names are kept in one string joined by "<&&>"; the new name is appended and made
                // current, with no check for a name already present.
                String accounts = prefs.getString("userAccounts", null);
                if (accounts != null)
                {
                    accounts += "<&&>" + m_newUser;
                }
                else
                    accounts = m_newUser;
                editor = prefs.edit();
				Bravazo.log("userAccounts: " + accounts);
				editor.putString("userAccounts", accounts);
                editor.putString("currentUser", m_newUser);
                SDKHelper.commit(editor);
            }
            else if (m_editAccount && m_oldUser != null)
            {
                String accounts = prefs.getString("userAccounts", null);
				Bravazo.log("After login, edit accounts: " + accounts);
                // If no user list is stored, nothing is written and currentUser stays as it was.
                if (accounts != null)
                {
                    editor = prefs.edit();
                    // StringTokenizer treats each of '<', '&' and '>' as a delimiter and drops
                    // empty tokens. The list is split into names and rebuilt with the old user
                    // replaced in place, so "a<&&>b" with old "a" and new "c" becomes "c<&&>b".
                    StringTokenizer tok = new StringTokenizer(accounts, "<&&>");
                    accounts = "";
                    while (tok.hasMoreElements())
                    {
                        String account = tok.nextToken();
                        if (m_oldUser.equals(account))
                        {
                            if (accounts.equals(""))
                                accounts = m_newUser;
                            else
                                accounts += "<&&>" + m_newUser;
                        }
                        else
                        {
                            if (accounts.equals(""))
                            	accounts = account;
                            else
                            	accounts += "<&&>" + account;
                        }
                    }
					Bravazo.log("userAccounts: " + accounts);
					editor.putString("userAccounts", accounts);
					editor.putString("currentUser", m_newUser);
					SDKHelper.commit(editor);
                }
            }
            
        	// A second account object with the same tokens is saved as the only entry of the
        	// account file; a failure to save it or to register it with Bravazo is logged but does
        	// not fail the login.
        	List<Account> accountList = new ArrayList<Account>();
        	Account account = new Account();
        	account.setRefreshToken(m_refreshToken);
        	account.setSession(m_token);
        	accountList.add(account);
        	try
        	{
        		AccountFile.write(prefs, SDKHelper.openFileOutput(m_activity, AccountFile.FILENAME, Context.MODE_PRIVATE), accountList);
        		Bravazo.getInstance(m_activity, account);
        	}
        	catch (Throwable t)
        	{
        		Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
        	}
        	
        	try
        	{

            	// Loads the first page of the root photo album with the new account; errors here
            	// are only logged, so they cannot turn a successful sign-in into a failure.
            	SnapAlbum album = SnapAlbumOperations.getRootPhotos(m_activity);
            	Bravazo bravazo = Bravazo.getInstance(m_activity, account);
            	List<SnapImage> images = bravazo.getImages(m_activity, album, 0, false, null);
            	if (images != null && images.size() > 0)
            	{
                	SDKHelper.setSessionBoolean(m_activity, "rootPhotos", true);
            	}
            	SDKHelper.setSessionBoolean(m_activity, "rootPhotos", true);
        	}
        	catch (Throwable t)
        	{
        		Bravazo.log("", t);
        	}
        }
    	catch (UserException e)
    	{
    		// Failures that are already UserExceptions keep their own code and text.
    		m_exception = e;
    		Bravazo.log("", e);
    	}
    	catch (Throwable t)
    	{
    		// Code 600 marks an unexpected failure and keeps its cause, which the error dialog can
    		// email.
    		m_exception = new UserException(600, R.string.error_json, t);
    		Bravazo.log("Login token request failed", t);
    	}
        return null;
    }


    
    @Override
    public void onPostExecute(Object result)
    {
        ((IProgress)m_activity).stopProgress();
        if (m_exception != null)
        {
        	Bravazo.log("e", m_exception);
            // In debug builds the collected log is emailed instead of showing any dialog.
            if (Constants.FORCE_DEBUG)
            {
            	Constants.sendEmail(m_activity, Bravazo.m_logBuilder.toString());
            }
            else
            {
                if (m_exception.getCode() == 600)
                {
                	MaterialDialog dialog = new MaterialDialog.Builder(m_activity).title("Error")
                			.content("An unexpected error happened during the login.  Sending the error to the developer can help get this fixed.  Do you want to send this now?")
                			.positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback() {
                				@Override
                				public void onClick(MaterialDialog dialog, DialogAction which) {
									StringWriter sw = new StringWriter();
									PrintWriter pw = new PrintWriter(sw);
									// For the code 600 error built in doInBackground, the cause is
									// the original failure, and its stack trace becomes the email
									// body.
									AltLoginAsyncTask.this.m_exception.getCause().printStackTrace(pw);
									Constants.sendEmail(m_activity, sw.toString());
                				}
                			}).negativeText(R.string.dialog_no)
                			.build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();
                }
                else
                {
                	Constants.showOKDialog(m_activity,  R.string.dialog_error, m_exception.getResourceText());
                }
            }
        }
        else
        {
            // CLEAR_TOP drops any activities above an existing album list, and forceRefresh is set
            // only when the user list was changed.
            Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (m_addAccount || (m_editAccount && m_oldUser != null))
            	intent.putExtra("forceRefresh", true);
            m_activity.startActivity(intent);
            m_activity.finish();
        }
    }

}
