/*
 * Signs an account in before remote calls and reads the plain-text replies of a password-based
 * sign-in service. login takes one of two paths. OAuth accounts whose stored session time has run
 * out get a new access token through HttpHelpers, which is saved to the account file before
 * Bravazo.getInstance and Account.reloadDrive are called. Other accounts reuse a cached session
 * key or post their credentials and take the Auth value from the reply. checkCaptcha and
 * processError inspect that reply in that order, and lineEnd finds where a key=value field ends.
 * login is synchronized on the class, so concurrent callers sign in one at a time.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.exceptions.CaptchaRequiredException;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapBasicOperations 
{
	public static String getURL()
	{
		return "http://api.smugmug.com/services/api/json/1.2.2/";	
	}
	
	
	public static synchronized void login(
		Context				context,
		Account				account) 
		throws UserException
	{
		// With Constants.fotoFolio set, login does nothing; in that mode the image code calls the
		// Facebook Graph API with its current access token instead.
		if (Constants.fotoFolio)
			return;
		
		if (account != null && account.isOAuth())
		{
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Any throwable raised while comparing, for example from a null Bravazo.INSTANCE or a
            // null session account, is swallowed, and login goes on to the expiry check.
            try
            {
                String accountName = account.getUser();
                String sessionName = Bravazo.INSTANCE.getAccount().getUser();
                // Continues only when both user names are equal or both are null; pairs such as
                // "a" and null, null and "a", or "a" and "b" return early without refreshing.
                if (accountName != null && sessionName == null || accountName == null && sessionName != null || accountName != null && !accountName.equals(sessionName))
                {
                    Bravazo.log("login returning, accounts do not match");
                    return;
                }
            }
            catch (Throwable t){}
	    	// A session saved at time T counts as expired once T + EXPIRE_SESSION has passed; an
	    	// account already flagged expired is refreshed either way.
	    	if (SDKHelper.getSessionTime(context) + Constants.EXPIRE_SESSION < System.currentTimeMillis())
	        	account.setExpired(true);
	        if (account.isExpired())
	        {
	        	// old is true unless the "2017oauth" preference is set; the deviceAuth and
	        	// googleAuth preferences are passed through as stored, and together these flags
	        	// choose how the token request is made.
	        	boolean old = !prefs.getBoolean("2017oauth", false);
	            String json = HttpHelpers.getToken(prefs, null, account.getRefreshToken(), old, prefs.getBoolean("deviceAuth", false), prefs.getBoolean("googleAuth", false));
	            try
	            {
	                JSONObject jobj = new JSONObject(json);
	                // A second parse of the reply has the three token fields removed so their
	                // values stay out of the log, while jobj keeps them for reading access_token.
	                JSONObject logged = new JSONObject(json);
	                logged.remove("access_token");
	                logged.remove("refresh_token");
	                logged.remove("id_token");
                    Bravazo.log("login json: " + logged.toString(3));
	                // If the reply has no access_token, getString throws JSONException, so none of
	                // the updates below run and the account stays flagged expired.
	                json = jobj.getString("access_token");
	                account.setExpired(false);
	                account.setSession(json);
	                // Storing the current time starts a new EXPIRE_SESSION window, so the next
	                // login skips the refresh until that window ends.
	                SDKHelper.setSessionTime(context);
	                Bravazo.log("writing new token which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));
		            SharedPreferences.Editor ed = prefs.edit();
		            ed.remove("invalid_grant");
		            ed.apply();
	                try
		            {
		                // The account file is written with a list holding only this account; a
		                // failed write is logged and the rest of the refresh still runs.
		                FileOutputStream fos = SDKHelper.openFileOutput(context, AccountFile.FILENAME, Context.MODE_PRIVATE);
		                List<Account> la = new ArrayList<Account>();
		                la.add(account);
		               	AccountFile.write(prefs, fos, la);
		            }
		            catch (Throwable t)
		            {
		            	Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
		            }
		            Bravazo.getInstance(context, account);
		            Account.reloadDrive(context);
	            }
	            catch (JSONException je)
	            {
	                Bravazo.log("", je);
	            }
	        }
		}
		else
		{
			// Non-OAuth path: the session key saved under "sessionkey" is reused while its session
			// time is within EXPIRE_SESSION, unless Constants.FORCE_CAPTHA forces a fresh sign-in.
			if (!Constants.FORCE_CAPTHA && context != null && SDKHelper.getSessionTime(context) + Constants.EXPIRE_SESSION > System.currentTimeMillis())
			{
				account.setSession(SDKHelper.getSessionString(context, "sessionkey"));
				return;
			}
			Bravazo.log("auth email: " + account.getUser().trim());
			
			Map args = new HashMap();
			// Without a context there are no preferences to read, so login returns without setting
			// a session.
			if (context == null)
				return;
			SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The altLogin preference narrows accountType to GOOGLE; otherwise HOSTED_OR_GOOGLE is
			// sent.
			if (sharedprefs.getBoolean("altLogin", false))
				args.put("accountType", "GOOGLE");
			else
				args.put("accountType", "HOSTED_OR_GOOGLE");
			args.put("Email", account.getUser().trim());
			args.put("Passwd", account.getPassword());
			args.put("service", "lh2");
			args.put("source", "snapwoodapps-gfolio-2");
			String output = HttpHelpers.getHTTPPostData("https://www.google.com/accounts/ClientLogin", args, null, null, true);
			// The regex masks each SID, LSID and Auth value up to its line end before logging, so
			// "Auth=abc" is logged as "Auth=***".
			Bravazo.log("auth response: " + (output == null ? null : output.replaceAll("(SID|LSID|Auth)=[^\\n]*", "$1=***")));
			// A reply that contains "invalidsecondfactor" in any letter case becomes a 403
			// UserException carrying the two-factor message.
			if (output != null && output.toLowerCase().contains("invalidsecondfactor"))
				throw new UserException(403, R.string.error_twofactor, null);
	
			if (output == null)
				throw new UserException(R.string.error_unexpected);
			// checkCaptcha runs first, so a reply containing CaptchaRequired raises
			// CaptchaRequiredException before processError can turn a reply that starts with
			// "Error" into a general UserException.
			checkCaptcha(output);
			processError(output);
			// the session token follows "Auth=" up to the end of its line
			int index = output.indexOf("Auth=");
			String session = null;
			if (index != -1)
			{
				// The search starts after "Auth=" and the substring skips its five characters, so
				// "SID=x\nAuth=abc\n" gives "abc"; without a trailing newline the rest of the
				// reply is taken.
				int index2 = output.indexOf('\n', index+1);
				if (index2 != -1)
					session = output.substring(index+5, index2);
				else
					session = output.substring(index+5);
			}
			// When no Auth field is found, login returns without error and the account keeps its
			// previous session.
			if (session != null)
			{
				account.setSession(session);
				PreferenceManager.getDefaultSharedPreferences(context);
				SDKHelper.setSessionTime(context);
				// The key and its time are stored together so that the cached-session check above
				// can reuse them on a later call.
				SDKHelper.setSessionString(context, "sessionkey", session);
	            Bravazo.log("writing new session which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));
			}
		}
	}
	
	public static void logout(
		String				session) 
		throws UserException
	{
		
	}
	
    /**
     * Only replies that start with "Error" count as failures. BadAuthentication, NotVerified and
     * TermsNotAgreed are checked in that order and the first found picks the message; any other
     * error maps to error_unexpected, and a reply not starting with "Error" passes without effect.
     */
    public static void processError(String output) throws UserException
	{
		if (output.startsWith("Error"))
		{
			if (output.indexOf("BadAuthentication") != -1)
				throw new UserException(R.string.error_login);
			if (output.indexOf("NotVerified") != -1)
				throw new UserException(R.string.error_verify);
			if (output.indexOf("TermsNotAgreed") != -1)
				throw new UserException(R.string.error_terms);
			throw new UserException(R.string.error_unexpected);
		}
	}
    
    /**
     * Returns quietly when the reply has no CaptchaRequired marker. Otherwise it reads the values
     * after "CaptchaToken=" and "CaptchaUrl=", each up to its line end, and throws them inside a
     * CaptchaRequiredException; 13 and 11 are the lengths of those two keys.
     */
    public static void checkCaptcha(String output) throws CaptchaRequiredException
    {
		int start = output.indexOf("CaptchaRequired");
		if (start == -1)
			return;
		
		String captchaToken = null;
		String captchaURL = null;
		int tokenidx = output.indexOf("CaptchaToken=");
		int captchidx = output.indexOf("CaptchaUrl=");
		captchaToken = output.substring(tokenidx+13, lineEnd(output, tokenidx));
		captchaURL = output.substring(captchidx+11, lineEnd(output, captchidx));
		Bravazo.log("CaptchaToken: " + captchaToken);
		Bravazo.log("Captcha Url: " + captchaURL);
		throw new CaptchaRequiredException(captchaToken, captchaURL);
    }
    
    /**
     * Gives the index of the first newline at or after from, or the string length when there is
     * none; for "a=b" read from 0 the result is 3.
     */
    private static int lineEnd(String s, int from)
    {
    	int end = s.indexOf('\n', from);
    	return end == -1 ? s.length() : end;
    }
    
    public static boolean ping()
    {
    	return false;
    }
}
