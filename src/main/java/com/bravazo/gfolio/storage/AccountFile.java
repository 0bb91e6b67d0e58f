/*
 * Stores one account as a single text line in a private file and reads it back. Preferences record
 * whether the file was written as UTF-8, so read can pick the matching decoder.
 */
package com.bravazo.gfolio.storage;

import android.content.SharedPreferences;

import com.bravazo.gfolio.SDKHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

public final class AccountFile
{
	public static String FILENAME = "ACCOUNTS";
	

	/**
	 * Every line is parsed but only the last non-null one is kept; an empty file yields null. Both
	 * the reader and the passed stream are closed.
	 */
	public static final Account read(SharedPreferences prefs, FileInputStream fs) throws Throwable
	{
		Account ret = null;
		boolean utf8 = prefs.getBoolean("utf8Account", false);
		
		InputStreamReader fr = utf8 ? new InputStreamReader(fs, "UTF-8") : new InputStreamReader(fs);
		BufferedReader bufferedReader = new BufferedReader(fr, 8192);
		while (bufferedReader.ready())
		{
			String line = bufferedReader.readLine();
			if (line != null)
				ret = Account.fromData(line);
		}
		bufferedReader.close();
		fs.close();
		return ret;
	}
	/**
	 * Only the first account is saved, and an empty list throws.
	 */
	public static final void write(SharedPreferences prefs, FileOutputStream fs, List<Account> accounts) throws Throwable
	{
		Account account = accounts.get(0);
		write(prefs, fs, account);

	}

	public static final void write(SharedPreferences prefs, FileOutputStream fs, Account account) throws Throwable
	{
		// The UTF-8 flag is committed before the line is written.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("utf8Account", true);
		SDKHelper.commit(editor);

		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fs));
		bufferedWriter.write(account + "\n");
		bufferedWriter.flush();
		bufferedWriter.close();

	}
}
