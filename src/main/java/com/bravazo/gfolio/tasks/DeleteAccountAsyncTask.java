/*
 * Removes local account data on a background thread, then sends the user back to
 * SelectAlbumActivity. It first asks SyncService to stop by starting it with a "forceoff" extra.
 * With a null user it clears the autoupload preference, starts DeleteDownloadsAsyncTask, and
 * deletes the session time and the account file. With a named user it deletes that user's folder,
 * removes the name from the "userAccounts" list, clears "currentUser" and reloads the drive.
 * mForceRefresh carries the outcome of that last step to onPostExecute.
 */
package com.bravazo.gfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;

import java.io.File;
import java.util.StringTokenizer;

public class DeleteAccountAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private SelectAlbumActivity		m_activity	= null;
	private String					m_user		= null;
	private boolean					mForceRefresh	= false;
	
	public DeleteAccountAsyncTask(SelectAlbumActivity activity, String user) 
	{
		m_activity = activity;
		m_user = user;
	}

	protected Object doInBackground(Object... argument) 
	{
		try
		{
			// This is in its own try block, so a failure to reach the sync service is only logged
			// and deletion still goes ahead.
			Intent sync = new Intent();
			sync.setClass(m_activity, SyncService.class);
			sync.putExtra("forceoff", true);
			m_activity.startService(sync);
		}
        catch (Throwable ourEx)
        {
        	Bravazo.log("", ourEx);
        }
		try {
            if (m_user == null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("autoupload");
                editor.commit();

                // The download wipe runs as a separate task. Its onPostExecute does UI work only
                // when the activity is a SyncStatsActivity.
                new DeleteDownloadsAsyncTask(m_activity).execute();

                SDKHelper.deleteSessionTime(m_activity);
                SDKHelper.deleteFile(m_activity, AccountFile.FILENAME);
                return null;
            }
            SDKHelper.deleteSessionTime(m_activity);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
            String sdcard = SDKHelper.getDataDirectoryProperty(m_activity);
            // The user name is Uri-encoded, so a name such as "a/b" maps to one folder,
            // "USER_a%2Fb", rather than to nested ones.
            delete(new File(sdcard+ Constants.LOG_TAG+"/files/USER_" + Uri.encode(m_user) + "/"));
            String names = sharedPreferences.getString("userAccounts", null);
            if (names != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // StringTokenizer treats each of the characters <, & and > as a delimiter and
                // skips empty tokens. For example, "alice<&&>bob" with m_user "alice" rebuilds
                // newNames as "bob".
                StringTokenizer st = new StringTokenizer(names, "<&&>");
                String newNames = "";
                while (st.hasMoreElements()) {
                    String username = st.nextToken();
                    if (!m_user.equals(username)) {
                        if (newNames.equals(""))
                            newNames = username;
                        else
                            newNames = newNames + "<&&>" + username;
                    }
                }
                editor.remove("currentUser");
                editor.putString("userAccounts", newNames);

                SDKHelper.commit(editor);

                Account.reloadDrive(m_activity);
                // This is set only when a stored account list existed, and it makes onPostExecute
                // add the "forceRefresh" extra.
                mForceRefresh = true;
            }
        } catch (Throwable e) {
            Bravazo.log("", e);

        }
		return null;
	}

	protected void onPostExecute(Object result) 
	{
		m_activity.stopProgress();	
		Intent selectAlbumIntent = new Intent(m_activity, SelectAlbumActivity.class);
		// CLEAR_TOP returns to an existing SelectAlbumActivity in the task stack, closing the
		// activities above it.
		selectAlbumIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (mForceRefresh)
			selectAlbumIntent.putExtra("forceRefresh", true);
		m_activity.startActivity(selectAlbumIntent);
		m_activity.stopProgress();
		m_activity.refresh();
	}

	/**
	 * Deletes depth-first, because File.delete removes a directory only once it is empty. When
	 * cancelled it returns at once, leaving the rest in place and not deleting the directory
	 * itself.
	 */
	private void delete (File dir)
	{
		if (dir != null)
		{
			File files[] = dir.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (isCancelled())
						return;
					if (file.isDirectory())
						delete(file);
					else
					{
						Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + file.getAbsolutePath());
						file.delete();
					}
				}
			}
			dir.delete();
		}
	}

}
