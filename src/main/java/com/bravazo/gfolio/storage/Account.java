/*
 * Holds one set of credentials, either a user/password pair or an OAuth session with its refresh
 * token, and turns it into a single line of text and back for AccountFile. restore reads that line
 * from the app's private file. getDrive builds a Drive client whose requests carry the stored
 * session as a bearer token. DRIVE and ACCOUNT are static state that reloadDrive, getDrive and
 * restore share under the class lock, so callers should go through getDrive rather than keep their
 * own client.
 */
package com.bravazo.gfolio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Account implements Comparable, Serializable
{
	private String m_user = null;
	private String m_password = null;
	private boolean m_oauth = false;
	private boolean m_expired = false;
	private String m_refreshToken = null;
	private String m_session = null;
	private String m_accountType = null;
	private String m_fileSizeLimit = null;
	
	/**
	 * The no-argument form marks the account as OAuth, which makes toString write the
	 * session/refresh-token format instead of user/password.
	 */
	public Account()
	{
		m_oauth = true;
	}
	public Account(String user, String password)
	{
		m_user = user;
		m_password = password;
	}
	
	/**
	 * The cached client and the account it was built for; both are read and written only inside
	 * the synchronized static methods.
	 */
	private static Drive DRIVE = null;
	private static Account ACCOUNT = null;
	
	/**
	 * Clearing both statics makes getDrive build a new client from whatever account file is on
	 * disk now.
	 */
	public static synchronized void reloadDrive(Context context)
	{
		DRIVE = null;
		ACCOUNT = null;
		getDrive(context);
	}
	
	public static synchronized Drive getDrive(Context context)
	{
		// The file is read again on every call, so a newly saved account is picked up; restore may
		// return null, and then the client sends no Authorization header.
		Account acctRead = Account.restore(context);
		if (ACCOUNT != null && ACCOUNT.equals(acctRead))
		{
			Bravazo.log("returning existing DRIVE");
			return DRIVE;
		}
		ACCOUNT = acctRead;
		HttpTransport transport = new NetHttpTransport();
		JsonFactory jsonFactory = new GsonFactory();
		final Account account = ACCOUNT;

		// The initializer runs for each request and replaces its headers with a new set, reading
		// the session from the captured account at request time.
		DRIVE = new Drive.Builder(transport, jsonFactory, new HttpRequestInitializer()
		{
			@Override
			public void initialize(HttpRequest request) throws IOException
			{
				HttpHeaders headers = new HttpHeaders();

				if (account != null && account.getSession() != null)
				{
					List<String> authToken = new ArrayList<>();
					authToken.add("Bearer " + account.getSession());
					headers.put("Authorization", authToken);
				}
				request.setHeaders(headers);
			}
		}).build();
		return DRIVE;
	}

	/**
	 * Returns null when the file is missing or cannot be read or parsed; both cases are only
	 * logged.
	 */
	public synchronized static Account restore(Context context)
	{
		Account ret = null;
		FileInputStream fis = null;
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			fis = SDKHelper.openFileInput(context, AccountFile.FILENAME);
			ret = AccountFile.read(prefs, fis);
		}
		catch (FileNotFoundException fnfe)
		{
			Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
		}
		catch (Throwable t)
		{
			Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
		}
		return ret;
	}
	
	public boolean isOAuth()
	{
		return m_oauth;
	}
	
	public boolean isExpired()
	{
		return m_expired;
	}
	public void setExpired(boolean expired)
	{
		m_expired = expired;
	}

	public void setUser(String user)
	{
		m_user = user;
	}
	
	public String getUser()
	{
		return m_user;
	}
	
	public String getRefreshToken()
	{
		return m_refreshToken;
	}
	
	public void setRefreshToken(String token)
	{
		m_refreshToken = token;
	}
	
	/**
	 * Cuts everything from the first '@' onward, so "abc@d" gives "abc"; a name without '@' comes
	 * back unchanged. The user must be non-null.
	 */
	public String getBaseUser()
	{
		String ret = getUser();
		int at = ret.indexOf('@');
		if (at != -1)
			ret = ret.substring(0, at);
		return ret;
	}

	public String getPassword()
	{
		return m_password;
	}

	public void setPassword(String password)
	{
		m_password = password;
	}
	
	public void setSession(String session)
	{
		m_session = session;
	}
	
	public String getSession()
	{
		return m_session;
	}

	public void setFileSizeLimit(String limit)
	{
		m_fileSizeLimit = limit;
	}
	
	public String getFileSizeLimit()
	{
		return m_fileSizeLimit;
	}

	public void setAccountType(String acctType)
	{
		m_accountType = acctType;
	}
	
	public String getAccountType()
	{
		return m_accountType;
	}

	/**
	 * Parses the line written by toString, and the presence of "::RT::" selects the OAuth form.
	 * For "::T::abc::RT::xyz", begin is 0+5=5 and end is 8+6=14, so the session is characters 5 to
	 * 7, "abc", and the token is "xyz". Otherwise the same slicing between "::U::" and "::PW::"
	 * gives the user and password.
	 */
	public static Account fromData(String name)
	{
	    if (name.indexOf("::RT::") != -1)
        {
            int begin = name.indexOf("::T::")+"::T::".length();
            int end = name.indexOf("::RT::")+"::RT::".length();
            String session = name.substring(begin, end-"::RT::".length());
            String token = name.substring(end, name.length());
            Account act = new Account();
            act.setSession(session);
            act.setRefreshToken(token);
            return act;
        }

	    
		int begin = name.indexOf("::U::")+"::U::".length();
		int end = name.indexOf("::PW::")+"::PW::".length();
		String user = name.substring(begin, end-"::PW::".length());
		String password = name.substring(end, name.length());
		return new Account(user, password);
	}

	public String toString()
	{
		if (isOAuth())
			return "::T::" + m_session + "::RT::" + m_refreshToken;
		return "::U::" + m_user + "::PW::" + m_password;
	}
	
	/**
	 * Orders accounts by their serialized text, so OAuth accounts compare by session and then by
	 * token; a null argument counts as equal.
	 */
	@Override
	public int compareTo(Object another)
	{
		if (another == null)
			return 0;
		return this.toString().compareTo(another.toString());
	}
}
