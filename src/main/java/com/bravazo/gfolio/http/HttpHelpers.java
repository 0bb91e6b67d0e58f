/*
 * Wraps Apache HttpClient requests for the app and adds local helpers for storage paths, XML
 * escaping, bitmap loading and EXIF copying. The request methods each create their own
 * DefaultHttpClient, add an Authorization header built from the Account session, execute the
 * request, and turn error statuses into UserException. They do this by inspecting 401/403 bodies
 * and then calling processStatusCode, and return the body as a String. getImage instead saves the
 * body to a file or returns the open stream. getToken posts an OAuth form and can clear stored
 * grant keys in SharedPreferences when the server rejects the grant.
 */
package com.bravazo.gfolio.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.ICancelTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; nothing is shared between calls except the class lock taken
 * by the two synchronized bitmap loaders.
 */
public class HttpHelpers
{
	/**
	 * Posts parameters as a URL-encoded form with no account, using POST and with status checking
	 * enabled.
	 */
	public static String getHTTPPostData(String url, Map<String, String> parameters) throws UserException
	{
		return getHTTPPostData(url, parameters, null, null, false);
	}

	/**
	 * Same as the full form with put fixed to false, so the request is always a POST.
	 */
	public static String getHTTPPostData(String url, Map<String, String> parameters, Account account, String postData, boolean noError) throws UserException
	{
		return getHTTPPostData(url, parameters, account, postData, noError, false);
	}

	/**
	 * Sends a PUT with postData as an Atom XML body when put is true. Otherwise it sends a POST
	 * that carries parameters as a form or, when parameters is null, postData as the body. With
	 * noError true the status is never examined, so an error page is returned exactly like a
	 * success body.
	 */
	public static String getHTTPPostData(String url, Map<String, String> parameters, Account account, String postData, boolean noError, boolean put) throws UserException
	{
		HttpClient httpClient = null;
		HttpRequestBase get = null;
		ByteArrayOutputStream output = null;
		
		try
		{
			// These settings take effect because httpParams is passed to the client constructor
			// below. With redirects disabled, a 3xx reply comes back as is and, being below 400,
			// is returned as the body.
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, false);
			HttpProtocolParams.setUserAgent(httpParams, "com.bravazo.fotofolio2/1.0 (gzip)"); 
			httpClient = new DefaultHttpClient(httpParams);
			// Starts as a POST; the put branch replaces it. The casts to HttpPost further down
			// therefore hold only in the two non-put branches.
			get = new HttpPost(url);
			if (put)
			{
				get = new HttpPut(url);
				StringEntity entity = new StringEntity(postData, "UTF-8");
				((HttpPut)get).setEntity(entity);
				get.setHeader("Content-Type", "application/atom+xml; charset=UTF-8");
				get.setHeader("If-Match", "*");
			}
			else if (parameters != null)
			{
				// One pair per map entry, in the map's key iteration order; a null value is passed
				// through as the pair's value.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(parameters.size());

				Set<String> set = parameters.keySet();
				for (String key: set)
					nameValuePairs.add(new BasicNameValuePair(key, parameters.get(key)));

				((HttpPost)get).setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			else
			{
				StringEntity entity = new StringEntity(postData, "UTF-8");
				((HttpPost)get).setEntity(entity);
				get.setHeader("Content-Type", "application/atom+xml; charset=UTF-8");
			}
			// Common headers are set after the request object is final, so none of them are lost
			// by the PUT replacement above.
			get.setHeader("User-Agent", "com.bravazo.fotofolio2/1.0 (gzip)"); 
			get.setHeader("GData-Version", "2");
			// A Bearer token is used for OAuth accounts; any other session goes into the
			// GoogleLogin scheme. With no account or no session the request goes out
			// unauthenticated.
			if (account != null && account.getSession() != null)
			{ 
				if (account.isOAuth())
					get.setHeader("Authorization", "Bearer " + account.getSession());
				else
					get.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());

			}

			HttpResponse response = httpClient.execute(get);
			StatusLine status = response.getStatusLine();
			Bravazo.log("HTTP: " + status);

			// Skipping this block also skips processStatusCode, so no status from the server
			// raises an exception in noError mode.
			if (noError == false)
			{
				// A 404 is reported as a missing photo here, so processStatusCode's own 404
				// mapping is never reached from this method.
				if (status.getStatusCode() == 404)
				{
					throw new UserException(404, R.string.error_nophoto, null);
				}
				else if (status.getStatusCode() == 401 || status.getStatusCode() == 403)
				{
					// The body is lowercased before matching, so the captcha and second-factor
					// markers match in any letter case. If checkCaptcha returns without throwing,
					// control goes on to processStatusCode, which throws for 401 but lets 403
					// through.
					Bravazo.log("Experienced bad status code=" + status.getStatusCode());
					HttpEntity resultEntity = response.getEntity();	
					// Read the contents of an entity and return it as a String.
					InputStream in = resultEntity.getContent();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int count;
					while ((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
					in.close();
					// Dropping the entity after reading it keeps the response from holding the
					// drained stream.
					response.setEntity(null);
					String stuff = new String(out.toByteArray());
					Bravazo.log("error response: " + stuff);
					if (stuff.toLowerCase().contains("captcharequired"))
					{
						SnapBasicOperations.checkCaptcha(stuff);
					}
					else if (stuff.toLowerCase().contains("invalidsecondfactor"))
					{
						throw new UserException(403, R.string.error_twofactor, null);
					}
					else
					{
						// Marking the account expired lets later callers know the session must be
						// renewed.
						account.setExpired(true);
						throw new UserException(403, R.string.error_invalidsession, null);
					}
				}
				else if (status.getStatusCode() >= 400)
				{
					HttpEntity resultEntity = response.getEntity();	
					// Read the contents of an entity and return it as a String.
					InputStream in = resultEntity.getContent();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int count;
					while ((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
					in.close();
					response.setEntity(null);
					String error = new String(out.toByteArray());
					Bravazo.log("error response: " + error);
				}

				processStatusCode(account, status.getStatusCode());
			}

			// The success body is copied into memory in 512-byte reads until the stream reports
			// -1.
			HttpEntity entity = response.getEntity();	
			// Read the contents of an entity and return it as a String.
			InputStream in = entity.getContent();
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = in.read(buffer)) != -1)
				output.write(buffer, 0, count);
			in.close();
			// consumeContent lets the client release the underlying connection once the body is
			// fully read.
			entity.consumeContent();
			response.setEntity(null);
		}
		catch (ClientProtocolException e)
		{
			Bravazo.log("ClientProtocolException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (IllegalStateException e)
		{
			Bravazo.log("IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (UserException e)
		{
			Bravazo.log(" http helpers throwable", e);
			throw e;
		}
		catch (Throwable e)
		{
			Bravazo.log(" http helpers throwable", e);
			throw new UserException(R.string.error_json, e);
		}
		// The body is decoded with the platform default charset, unlike the UTF-8 decoding in
		// getHTTPGetData.
		if (Constants.DEBUG_HTTP)
			Bravazo.log("HTTP response data: " + new String(output.toByteArray()));
		return new String(output.toByteArray());
	}

	/**
	 * Plain GET, with no DELETE and no PATCH body.
	 */
	public static String getHTTPGetData(Bravazo bravazo, String url, Account account) throws UserException
	{
		return getHTTPGetData(bravazo, url, account, false);
	}

	/**
	 * Joins the lines read from the stream with their terminators dropped, so "a\nb" becomes "ab".
	 * On IOException the trace is printed and the text read so far is returned.
	 */
	private static StringBuilder inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Return full string
		return total;
	}

	/**
	 * A GET, or a DELETE when delete is true, with no PATCH body.
	 */
	public static String getHTTPGetData(Bravazo bravazo, String url, Account account, boolean delete) throws UserException
	{
		return getHTTPGetData(bravazo, url, account, delete,  null);
	}

	/**
	 * Issues a DELETE when delete is true, a PATCH carrying patch as XML when patch is non-null,
	 * and otherwise a GET. Unlike the POST helper, every status check here always runs, and the
	 * body is decoded as UTF-8.
	 */
	public static String getHTTPGetData(Bravazo bravazo, final String url, Account account, boolean delete, String patch) throws UserException
	{
		HttpClient httpClient = null;
		HttpRequestBase get = null;
		ByteArrayOutputStream output = null;
		try
		{
			// When bravazo is given, its account replaces the account argument and a login is
			// attempted first whenever it has a context.
			if (bravazo != null) {
				account = bravazo.getAccount();
				Context context = bravazo.getContext();
				if (context != null) {
					SnapBasicOperations.login(context, account);
				}
			}
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, false);
			HttpProtocolParams.setUserAgent(httpParams, "com.bravazo.fotofolio2/1.0 (gzip)"); 
			httpClient = new DefaultHttpClient();
			get = new HttpGet(url);
			// This header sits on the initial GET only; the DELETE and PATCH branches build new
			// request objects, so DELETE carries no Content-Type and PATCH sets its own.
			get.setHeader("Content-Type", "text/plain; charset=UTF-8");
			if (delete)
			{
				get = new HttpDelete(url);
				// If-Match "*" makes the delete apply whatever the resource's current version is.
				get.setHeader("If-Match", "*");
			}
			else if (patch != null) {
				// An anonymous subclass supplies the method name and the URI. This lets a request
				// body be sent with the PATCH verb through the same execute call.
				get = new HttpEntityEnclosingRequestBase() {
					@Override
					public URI getURI() {
						return URI.create(url);
					}
					@Override
					public String getMethod() {
						return "PATCH";
					}
				};
				StringEntity entity = new StringEntity(patch, "UTF-8");
				((HttpEntityEnclosingRequestBase) get).setEntity(entity);
				get.setHeader("If-Match", "*");
				get.setHeader("Content-Type", "application/xml; charset=UTF-8");
			}
			get.setHeader("User-Agent", "com.bravazo.fotofolio2/1.0 (gzip)"); 
			get.setHeader("GData-Version", "2");
			// The same header rule as the POST helper; when bravazo was given, it uses the session
			// of bravazo's account rather than the argument.
			if (account != null && account.getSession() != null)
			{ 
				if (account.isOAuth())
					get.setHeader("Authorization", "Bearer " + account.getSession());
				else
					get.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
			}

			Bravazo.log("Before request to: " + url);
			HttpResponse response = httpClient.execute(get);
			StatusLine status = response.getStatusLine();

			Bravazo.log("HTTP: " + status);
			// 404 is turned into a missing-photo error before processStatusCode can map it to an
			// unknown user.
			if (status.getStatusCode() == 404)
			{
				throw new UserException(404, R.string.error_nophoto, null);
			}
			else if (status.getStatusCode() == 401 || status.getStatusCode() == 403)
			{
				Bravazo.log("Experienced bad status code=" + status.getStatusCode());
				Bravazo.log("HTTP Status: " + status);
				HttpEntity resultEntity = response.getEntity();	
				// Read the contents of an entity and return it as a String.
				InputStream in = resultEntity.getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				in.close();
				response.setEntity(null);
				String stuff = new String(out.toByteArray());
				if (stuff.toLowerCase().contains("captcharequired"))
				{
					SnapBasicOperations.checkCaptcha(stuff);
				}
				else if (stuff.toLowerCase().contains("invalidsecondfactor"))
				{
					throw new UserException(403, R.string.error_twofactor, null);
				}
				else
				{
					account.setExpired(true);
					throw new UserException(403, R.string.error_invalidsession, null);
				}
			}
			else if (status.getStatusCode() > 400)
			{
				Bravazo.log("Experienced bad status code=" + status.getStatusCode());
				Bravazo.log("HTTP Status: " + status);
				HttpEntity resultEntity = response.getEntity();	
				// Read the contents of an entity and return it as a String.
				InputStream in = resultEntity.getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				in.close();
				response.setEntity(null);
				Bravazo.log(new String(out.toByteArray()));
			}

			// For statuses that got past the checks above, this throws on 400 and on anything
			// above 404; 2xx, 3xx and 402 continue to the body read.
			processStatusCode(account, status.getStatusCode());
	
	
			HttpEntity entity = response.getEntity();	
			// Read the contents of an entity and return it as a String.
			InputStream in = entity.getContent();
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = in.read(buffer)) != -1)
				output.write(buffer, 0, count);
			in.close();
			entity.consumeContent();
			response.setEntity(null);
		}
		catch (ClientProtocolException e)
		{
			Bravazo.log("ClientProtocolException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (IllegalStateException e)
		{
			Bravazo.log("IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (UserException e)
		{
			Bravazo.log(" http helpers throwable", e);
			throw e;
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception while making http call: " + e, e);
			throw new UserException(R.string.error_json, e);
		}
		// Decoding happens outside the network try so that an encoding failure returns null
		// instead of raising a UserException.
		try
		{
			if (Constants.DEBUG_HTTP)
				Bravazo.log("HTTP response data: " + new String(output.toByteArray(), "UTF-8"));
			return new String(output.toByteArray(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Bravazo.log("", e);
			return null;
		}
	}

	/**
	 * Downloads url into outfile and discards any stream.
	 */
	public static void getImage(ICancelTask task, Bravazo bravazo, File outfile, String url) throws UserException
	{
		getImage(task, bravazo, outfile, url, false);
	}

	/**
	 * Returns the still-open body stream only when justStream is true and a request was made, and
	 * the caller must then close it. In every other case it returns null: when cancelled, when the
	 * body was written to outfile, or when outfile already existed and no request was sent.
	 * bravazo must be non-null because its account and context are read first.
	 */
	public static InputStream getImage(ICancelTask task, Bravazo bravazo, File outfile, String url, boolean justStream) throws UserException
	{
		InputStream returnValue = null;
		Account account = bravazo.getAccount();
		Context context = bravazo.getContext();
		if (context != null) {
			SnapBasicOperations.login(context, account);
		}
		HttpClient httpClient = null;
		HttpRequestBase get = null;

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, false);
		HttpProtocolParams.setUserAgent(httpParams, "com.bravazo.fotofolio2/1.0 (gzip)"); 
		httpClient = new DefaultHttpClient();
		get = new HttpGet(url);
		get.setHeader("User-Agent", "com.bravazo.fotofolio2/1.0 (gzip)"); 
		// The version and authorization headers are added only when Constants.gFolio is set;
		// otherwise the request carries just the user agent.
		if (Constants.gFolio)
		{
			get.setHeader("GData-Version", "2");
			if (account != null && account.getSession() != null)
			{ 
				if (account.isOAuth())
					get.setHeader("Authorization", "Bearer " + account.getSession());
				else
					get.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());

			}
		}
		// Cancellation is checked before any network or disk work, and again after the response
		// and after opening the body.
		if (task != null && task.isCancelled())
			return null;

		try
		{
			// The parent directory is cut at the last '/', so "/data/x/a.jpg" gives "/data/x/",
			// and it is created before any download.
			String outPath = outfile.getAbsolutePath();
			String outDir = outPath.substring(0, outPath.lastIndexOf('/')+1);
			File outDirFile = new File(outDir);
			outDirFile.mkdirs();

			// outfile acts as a cache: the request is sent only when the file does not exist. An
			// existing file, even an empty one, skips the download and the method returns null.
			if (outfile.length() <= 0 && !outfile.exists())
			{
				
				HttpResponse response = httpClient.execute(get);
				if (task != null && task.isCancelled())
					return null;
				StatusLine status = response.getStatusLine();
				if (Constants.DEBUG_HTTP)
					Bravazo.log("HTTP call status: " + status + " for url: " + url);
	
				// A 503 is retried once after a two-second pause; the retry must return exactly
				// 200, and any other code is thrown with that code. The "=small" substitution
				// affects only the logged text, not the URL requested.
				if (status.getStatusCode() == 503)
				{
					try
					{
						Thread.sleep(2000);
					}
					catch (Throwable e) {}
					response = httpClient.execute(get);
					status = response.getStatusLine();
					Bravazo.log("HTTP call status: " + status + " for url: " + url.replace("=normal", "=small"));
					if (status.getStatusCode() != 200)
					{
						throw new UserException(status.getStatusCode(), R.string.error_nophoto, null);
					}
				}
				else if (status.getStatusCode() == 401 || status.getStatusCode() == 403)
				{
					Bravazo.log("Experienced bad status code=" + status.getStatusCode());
					HttpEntity resultEntity = response.getEntity();	
					// Read the contents of an entity and return it as a String.
					InputStream in = resultEntity.getContent();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int count;
					while ((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
					in.close();
					response.setEntity(null);
					String stuff = new String(out.toByteArray());
					if (stuff.toLowerCase().contains("captcharequired"))
					{
						SnapBasicOperations.checkCaptcha(stuff);
					}
					else if (stuff.toLowerCase().contains("invalidsecondfactor"))
					{
						throw new UserException(403, R.string.error_twofactor, null);
					}
					else
					{
						account.setExpired(true);
						throw new UserException(403, R.string.error_invalidsession, null);
					}
				}
				else if (status.getStatusCode() == 404)
				{
					throw new UserException(status.getStatusCode(), R.string.error_nophoto, null);
				}
	
				// Catches what the branches above let through, that is 400 and codes above 404
				// other than 503.
				processStatusCode(account, status.getStatusCode());
	
				HttpEntity entity = response.getEntity();	
				InputStream in = entity.getContent();

				// A cancel noticed here still closes and consumes the body so the connection is
				// released.
				if (task != null && task.isCancelled())
				{
					in.close();
					entity.consumeContent();
					response.setEntity(null);
					return null;
				}
			
				// In stream mode nothing is written to disk and the entity is left open for the
				// caller.
				if (justStream) {
					returnValue = in;
				}
				else if (outfile.length() <= 0 && !outfile.exists())
				{
					FileOutputStream out = new FileOutputStream(outfile);
					BufferedOutputStream boutput = new BufferedOutputStream(out, 1024);
					byte[] buffer = new byte[1024];
					int count;
					try
					{
						while ((count = in.read(buffer)) != -1)
							boutput.write(buffer, 0, count);
						boutput.flush();
						out.flush();
						boutput.close();
						out.close();
					}
					catch (IOException e)
					{
						try { out.close(); } catch (IOException e2) {}
						// A partial file is deleted so a later call does not take the truncated
						// download as a cached copy.
						outfile.delete();
						throw e;
					}
					in.close();
					entity.consumeContent();
					response.setEntity(null);
				}
				else
				{
					in.close();
					entity.consumeContent();
					response.setEntity(null);
				}
			}
		}
		catch (ClientProtocolException e)
		{
			Bravazo.log("ClientProtocolException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (IllegalStateException e)
		{
			Bravazo.log("IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (IOException e)
		{
			// An unwritable parent directory is reported as a storage error; other I/O failures
			// become error_json.
			if (!new File(outfile.getParent()).canWrite())
			{
				Bravazo.log("Alex - cannot write to " + outfile.getParent());
				throw new UserException(R.string.error_nostorage);
			}
			Bravazo.log("IOException", e);
			throw new UserException(R.string.error_json, e);
		}
		return returnValue;
	}

	/**
	 * When path is missing, this logs the state of a fixed mount point and of the path's prefix up
	 * to "/files". It then creates every path component in turn from the root, so "/a/b/c" tries
	 * "/a/", "/a/b/" and "/a/b/c/". Each mkdir result is logged, and failures are not raised.
	 */
	public static void mkdirs(String path)
	{
		//  See if I can write anywhere
		File file = new File(path);
		Bravazo.log("Does path exist? " + file.exists() + " readable: " + file.canRead() + " writable: " + file.canWrite() + " isDirectory: " + file.isDirectory());
		if (!file.exists())
		{
			file = new File("/mnt/emmc");
			Bravazo.log("For /mnt/emmc, exists: " + file.exists() + " readable: " + file.canRead() + " writable: " + file.canWrite() + " isDirectory: " + file.isDirectory());
			String filesPath = path.substring(0, path.indexOf("/files")+6);
			file = new File(filesPath);
			Bravazo.log("For " + filesPath + ", exists: " + file.exists() + " readable: " + file.canRead() + " writable: " + file.canWrite() + " isDirectory: " + file.isDirectory());

			StringTokenizer st = new StringTokenizer(path, "/");
			path = "/";
			while (st.hasMoreTokens())
			{
				path += st.nextToken() + "/";
				file = new File(path);
				boolean result = file.mkdir();
				Bravazo.log(" mkdir: " + path + " result: " + result);
			}
		}
	}


	// Escapes the XML special characters < > " ' and &.
	// Returns an empty String if the input is null.
	public static String forXML(String aText) 
	{
		if (aText == null)
			return "";
		// Walks the text one char at a time and appends either the entity or the char unchanged,
		// so "a<b & 'c'" becomes "a&lt;b &amp; &#039;c&#039;".
		final StringBuilder result = new StringBuilder();
		final StringCharacterIterator iterator = new StringCharacterIterator(aText);
		char character =  iterator.current();
		while (character != CharacterIterator.DONE )
		{
			switch(character)
			{
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '\"':
					result.append("&quot;");
					break;
				case '\'':
					result.append("&#039;");
					break;
				case '&':
					result.append("&amp;");
					break;
				default:
					result.append(character);
			}
			character = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Maps a status to UserException: 400 and anything above 404 give error_json, 401 expires the
	 * account and gives an invalid session, and 404 gives an unknown user. Any other code returns
	 * normally, for example 200, 302, 402 or 403. A 401 requires a non-null account.
	 */
	public static void processStatusCode(Account account, int rc) throws UserException
	{
		Bravazo.log("rc: " + rc);
		if (rc == 400)
		{
			throw new UserException(rc, R.string.error_json, null);
		}
		else if (rc == 401)
		{
			account.setExpired(true);
			throw new UserException(rc, R.string.error_invalidsession, null);
		}
		else if (rc == 404)
		{
			throw new UserException(rc, R.string.error_userunknown, null);
		}
		else if (rc > 404)
		{
			throw new UserException(rc, R.string.error_json, null);
		}
	}
	
	/**
	 * Exchanges an authorization code, or a refresh token when refresh is non-null, for a token
	 * response and returns its raw body. The client id, secret and redirect are chosen by the
	 * boolean flags in order, so later flags override earlier ones: tv replaces the first flag's
	 * values, and google replaces both and also switches the endpoint.
	 */
	public static String getToken(SharedPreferences prefs, String code, String refresh, boolean obfuscated, boolean tv, boolean google) throws UserException
	{
		Bravazo.log("getToken: refresh: " + (refresh != null));
		ByteArrayOutputStream output = null;
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpRequestBase get = new HttpPost("https://accounts.google.com/o/oauth2/token");
			String client_id = Constants.OAUTH_CLIENTID;
			String secret = "";
			String redirect = "&redirect_uri=" + Constants.OAUTH_REDIRECT;
			if (obfuscated) {
				secret = "&client_secret=" + Constants.OAUTH_SECRET;
				redirect = "&redirect_uri=" + Constants.OAUTH_REDIRECT_OLD;
				client_id = Constants.OAUTH_CLIENTID_OLD;
			}
			if (tv) {
				client_id = Constants.OAUTH_CLIENTID_TV;
				secret = "&client_secret=" + Constants.OAUTH_SECRET_TV;
				redirect = "";
			}
			if (google) {
				get = new HttpPost("https://www.googleapis.com/oauth2/v4/token");
				client_id = Constants.OAUTH_GOOGLE_CLIENTID;
				secret = "&client_secret=" + Constants.OAUTH_GOOGLE_SECRET;
				redirect = "";
			}
			// A refresh request carries only the client id, the optional secret and the refresh
			// token; redirect and the device grant type apply only to code exchange.
			if (refresh != null)
			{
				String body = "client_id=" + client_id 
						+ secret
						+ "&refresh_token=" + Uri.encode(refresh)
						+ "&grant_type=refresh_token";

				StringEntity entity = new StringEntity(body, "UTF-8");
				((HttpPost)get).setEntity(entity);
			}
			else
			{
				String grant_type = "authorization_code";
				if (tv)
					grant_type = "http://oauth.net/grant_type/device/1.0";
				// Only code and refresh are URI-encoded; the client id, secret and redirect are
				// inserted into the form body exactly as stored in Constants.
				String body = "code=" + Uri.encode(code)
						+ "&client_id=" + client_id 
						+ secret
						+ redirect 
						+ "&grant_type=" + grant_type;
				
				StringEntity entity = new StringEntity(body, "UTF-8");
				((HttpPost)get).setEntity(entity);
			}

			get.setHeader("Content-Type", "application/x-www-form-urlencoded");
			get.setHeader("User-Agent", "com.bravazo.fotofolio2/1.0 (gzip)"); 
			get.setHeader("Accept", "*/*");
			HttpResponse response = httpClient.execute(get);
			StatusLine status = response.getStatusLine();

			
			// A non-200 reply is read and, when it parses as JSON with error invalid_grant or
			// deleted_client, the invalid_grant flag is set and the deviceAuth, googleAuth and
			// 2017oauth keys are removed. Any JSON problem is ignored.
			if (status.getStatusCode() != 200) {
				// Read the contents of an entity and return it as a String.
				Bravazo.log("HTTP call status: " + status);
				InputStream in = response.getEntity().getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				in.close();
				String stuff = new String(out.toByteArray());
				Bravazo.log("Alex - response: " + stuff);
				if (prefs != null) {
					try {
						JSONObject jo = new JSONObject(stuff);
						String error = jo.getString("error");
						if (error.equals("invalid_grant") || error.equals("deleted_client")) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("invalid_grant", true).remove("deviceAuth").remove("googleAuth").remove("2017oauth");
							editor.apply();
						}
					}
					catch (Throwable t) {}
				}

				// A fresh Account is passed, so a 401 expires only that temporary object. Codes
				// that processStatusCode lets through, such as 403, go on to the body read.
				processStatusCode(new Account(), status.getStatusCode());
			}

			HttpEntity entity = response.getEntity();	
			// Read the contents of an entity and return it as a String.
			InputStream in = entity.getContent();
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = in.read(buffer)) != -1)
				output.write(buffer, 0, count);
			in.close();
			entity.consumeContent();
			response.setEntity(null);
		}
		catch (ClientProtocolException e)
		{
			Bravazo.log("ClientProtocolException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (IllegalStateException e)
		{
			Bravazo.log("IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (Throwable e)
		{
			Bravazo.log(" http helpers throwable", e);
			// This single Throwable catch passes UserException through unchanged and wraps
			// everything else as error_json.
			if (e instanceof UserException)
				throw (UserException)e;
			throw new UserException(R.string.error_json, e);
		}
		if (Constants.DEBUG_HTTP)
			Bravazo.log("HTTP response data: " + new String(output.toByteArray()));
		return new String(output.toByteArray(), Charset.forName("UTF-8"));
	}
	
	/**
	 * Decodes the whole file, then scales the image down when its larger side exceeds the target.
	 * The target is max(w, h) for the test, while the longer side is scaled to w. For example, a
	 * 2000x1000 image with w=500, h=300 tests against 500 and becomes 500x250; a 1000x2000 image
	 * becomes 250x500. The original bitmap is recycled after scaling, and a file that fails to
	 * decode returns null.
	 */
	public static synchronized Bitmap loadResizedBitmap(File path, int size, int w, int h, boolean recycleOk)
	{
        BitmapFactory.Options options = new BitmapFactory.Options();
        SDKHelper.setHighQuality(options);
		Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		if (bitmap != null)
		{
			if (w > h)
				h = w;
			if (h < bitmap.getWidth() || h < bitmap.getHeight())
			{
				float scale = (float)bitmap.getHeight() * (float)w / (float)bitmap.getWidth();
				int height = (int)scale;
				int width = w;
				if (bitmap.getWidth() < bitmap.getHeight())
				{
					scale = (float)bitmap.getWidth() * (float)w / (float)bitmap.getHeight();
					width = (int)scale;
					height = w;
				}
				Bitmap savebitmap = bitmap;
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				savebitmap.recycle();
			}
		}
		return bitmap;
	}

	/**
	 * Returns 1 unless a side exceeds reqSize; otherwise it returns the larger side divided by
	 * reqSize, plus 1, rounded. For example, 4000x3000 with reqSize 1000 gives round(4.0 + 1) = 5,
	 * and 1000x800 with reqSize 1000 gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width  = options.outWidth;
		int inSampleSize = 1;

		if (height > reqSize || width > reqSize) {

			if (width > height)
				inSampleSize = Math.round((float)width/(float)reqSize + 1.0f);
			else
				inSampleSize = Math.round((float)height/(float)reqSize + 1.0f);
		}
		return inSampleSize;
	}


	/**
	 * A two-pass decode. The first pass with inJustDecodeBounds fills only outWidth and outHeight,
	 * and the second decodes with the sample size worked out from max(w, h). The result is then
	 * scaled so its shorter side equals the smaller requested dimension. Like loadResizedBitmap it
	 * is static synchronized, so the two loaders never decode at the same time.
	 */
	public static synchronized Bitmap loadDownsampledBitmap(File path, int size, int w, int h, boolean recycleOk)
	{
		int reqSize = w;
		if (h > w)
			reqSize = h;
		// Decode dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		options.inSampleSize = calculateInSampleSize(options, reqSize);
		options.inJustDecodeBounds = false;
        SDKHelper.setHighQuality(options);
		Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		if (bitmap == null)
			return null;

		int reqWidth = w, reqHeight = h;
		// When w >= h both targets collapse to h. For example, w=800, h=600 makes the shorter side
		// target 600.
		if (w >= h)
		{
			reqWidth = h;
			reqHeight = h;
		}
		int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
		// A portrait bitmap keeps reqWidth and derives the height, so 750x1000 with reqWidth 600
		// gives 600x800. A landscape bitmap takes reqWidth as its height and derives the width, so
		// 1000x750 gives 800x600.
		if (bitmapWidth < bitmapHeight)
		{
			reqHeight = (int)(bitmapHeight * ((float)reqWidth/(float)bitmapWidth));
		}
		else
		{
			reqHeight = reqWidth;
			reqWidth = (int)(bitmapWidth * ((float)reqWidth/(float)bitmapHeight));
		}
		// Scaling happens only to shrink; a decoded bitmap already at or below the target is
		// returned as decoded.
		if (reqWidth < bitmap.getWidth() || reqHeight < bitmap.getHeight())
		{
			Bitmap savebitmap = bitmap;
			bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
			savebitmap.recycle();
		}
		return bitmap;
	}

	/**
	 * Reads a fixed set of tags into a map. A tag absent from the file is stored with a null
	 * value, so every listed tag appears as a key. Any failure is logged and whatever was read so
	 * far is returned.
	 */
	static public Map<String, String> readExif(String path) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();
		try
		{
			ExifInterface exif = new ExifInterface(path);
			String[] tags = {
					"FNumber",
					"Copyright",
					ExifInterface.TAG_DATETIME,
					ExifInterface.TAG_EXPOSURE_TIME,
					ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
					ExifInterface.TAG_FLASH,
					ExifInterface.TAG_FOCAL_LENGTH,
					ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
					ExifInterface.TAG_GPS_LATITUDE,
					ExifInterface.TAG_GPS_LONGITUDE,
					ExifInterface.TAG_IMAGE_DESCRIPTION,
					ExifInterface.TAG_ISO_SPEED_RATINGS,
					ExifInterface.TAG_MAKE,
					ExifInterface.TAG_METERING_MODE,
					ExifInterface.TAG_MODEL,
					ExifInterface.TAG_SATURATION,
					ExifInterface.TAG_SOFTWARE,
					ExifInterface.TAG_COLOR_SPACE,
					ExifInterface.TAG_WHITE_BALANCE
			};
			for (String tag : tags)
			{
				result.put(tag, exif.getAttribute(tag));
			}
		} catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		return result;
	}

	/**
	 * Copies non-null values onto the file's EXIF data and rewrites the file with saveAttributes.
	 * Null values are skipped, so they never clear an existing tag. Failures are only logged, and
	 * the caller gets no signal.
	 */
	static public void writeExif(String path, Map<String, String> map)
	{
		try
		{
			ExifInterface exif = new ExifInterface(path);
			Set<String> tags = map.keySet();
			for (String tag : tags)
			{
				String value = map.get(tag);
				if (value != null)
					exif.setAttribute(tag, value);
			}
			exif.saveAttributes();
		} catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}
}
